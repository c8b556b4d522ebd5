/* Stand-in for the outside library's oracle.security.crypto.asn1.ASN1OctetString, written from
   its callers in the cms code: an OCTET STRING, read in the primitive or the constructed form. */
package oracle.security.crypto.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ASN1OctetString implements ASN1Object
{
  private byte[] value;

  public ASN1OctetString(byte[] value)
  {
    this.value = value;
  }

  public ASN1OctetString(InputStream in)
    throws IOException
  {
    ASN1Header h = new ASN1Header(in);
    h.checkTag(4);
    if (h.getEncodingMethod() == 0)
    {
      value = ASN1Utils.readFully(in, h.getBodyLength());
      return;
    }
    ASN1ConstructedInputStream segments = new ASN1ConstructedInputStream(in, h);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    while (segments.hasMoreData())
      out.write(new ASN1OctetString(segments).value);
    segments.terminate();
    value = out.toByteArray();
  }

  public byte[] getValue()
  {
    return value;
  }

  public void output(OutputStream out)
    throws IOException
  {
    outputValue(out, value);
  }

  public static ASN1Header makeHeader(int valueLength)
  {
    return new ASN1Header(4, 0, 0, valueLength);
  }

  public static void outputValue(OutputStream out, byte[] b, int off, int len)
    throws IOException
  {
    makeHeader(len).output(out);
    out.write(b, off, len);
  }

  public static void outputValue(OutputStream out, byte[] b)
    throws IOException
  {
    outputValue(out, b, 0, b.length);
  }

  public static byte[] inputValue(InputStream in)
    throws IOException
  {
    return new ASN1OctetString(in).getValue();
  }

  /** The value in hex. */
  public String toString()
  {
    return java.util.HexFormat.of().formatHex(value);
  }
}
