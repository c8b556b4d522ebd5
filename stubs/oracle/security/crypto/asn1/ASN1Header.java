/* Stand-in for the outside library's oracle.security.crypto.asn1.ASN1Header, written from its
   callers in the cms code: the identifier and length octets of one BER element (X.690). Only
   tag numbers below 31 occur in CMS, so only the one-octet identifier form is read and written. */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ASN1Header implements ASN1Object
{
  private int tag;
  private int tagClass;
  private int encodingMethod;
  private int bodyLength;

  /**
   * Reads a header; an indefinite length is kept as -1.
   */
  public ASN1Header(InputStream in)
    throws IOException
  {
    int id = readByte(in);
    if ((id & 0x1f) == 0x1f)
      throw new ASN1FormatException("Tag numbers above 30 are not supported");
    tag = id & 0x1f;
    tagClass = id & 0xc0;
    encodingMethod = (id >> 5) & 1;
    int len = readByte(in);
    if (len == 0x80)
    {
      if (encodingMethod == 0)
        throw new ASN1FormatException("Indefinite length on a primitive element");
      bodyLength = -1;
    }
    else if (len < 0x80)
      bodyLength = len;
    else
    {
      if (len > 0x84)
        throw new ASN1FormatException("Length too large");
      bodyLength = 0;
      for (int i = len & 0x7f; i > 0; i--)
        bodyLength = (bodyLength << 8) | readByte(in);
      if (bodyLength < 0)
        throw new ASN1FormatException("Length too large");
    }
  }

  /**
   * @param encodingMethod 0 for primitive, 1 for constructed
   * @param bodyLength the length of the contents, or -1 for the indefinite form
   */
  public ASN1Header(int tag, int tagClass, int encodingMethod, int bodyLength)
  {
    this.tag = tag;
    this.tagClass = tagClass;
    this.encodingMethod = encodingMethod;
    this.bodyLength = bodyLength;
  }

  public void output(OutputStream out)
    throws IOException
  {
    out.write(identifier());
    if (bodyLength < 0)
      out.write(0x80);
    else if (bodyLength < 0x80)
      out.write(bodyLength);
    else
    {
      int n = (39 - Integer.numberOfLeadingZeros(bodyLength)) / 8;
      out.write(0x80 | n);
      for (int i = n - 1; i >= 0; i--)
        out.write(bodyLength >> (8 * i));
    }
  }

  /**
   * Returns the number of octets of the header itself.
   */
  public int length()
  {
    if (bodyLength < 0x80)
      return 2;
    return 2 + (39 - Integer.numberOfLeadingZeros(bodyLength)) / 8;
  }

  public int totalLength()
  {
    return length() + bodyLength;
  }

  public void checkTag(int tag)
    throws ASN1FormatException
  {
    if (this.tag != tag)
      throw new ASN1FormatException("Tag " + tag + " expected, found " + this.tag);
  }

  public void checkTagClass(int tagClass)
    throws ASN1FormatException
  {
    if (this.tagClass != tagClass)
      throw new ASN1FormatException("Tag class " + tagClass + " expected, found " + this.tagClass);
  }

  public int getEncodingMethod()
  {
    return encodingMethod;
  }

  public int getBodyLength()
  {
    return bodyLength;
  }

  int identifier()
  {
    return tagClass | (encodingMethod == 0 ? 0 : 0x20) | tag;
  }

  static int readByte(InputStream in)
    throws IOException
  {
    int b = in.read();
    if (b < 0)
      throw new ASN1FormatException("Unexpected end of input");
    return b;
  }
}
