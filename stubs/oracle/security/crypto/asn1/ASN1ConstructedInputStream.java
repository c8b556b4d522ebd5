/* Stand-in for the outside library's oracle.security.crypto.asn1.ASN1ConstructedInputStream,
   written from its callers in the cms code: reads the contents of one constructed element, of
   definite or indefinite length, from the stream that holds it. */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;

public class ASN1ConstructedInputStream extends InputStream
{
  private InputStream in;
  // Octets of the contents not yet taken from in; -1 while an indefinite length is open.
  private int remaining;
  // Octets already taken from in but not yet read (peeked for hasMoreData and the tag methods).
  private int[] ahead = new int[2];
  private int aheadCount;

  /**
   * Reads the header of a context-specific constructed element [tag] and reads inside it.
   */
  public ASN1ConstructedInputStream(InputStream in, int tag)
    throws IOException
  {
    this(in, checkedHeader(in, tag, 128));
  }

  public ASN1ConstructedInputStream(InputStream in, ASN1Header header)
    throws IOException
  {
    this.in = in;
    remaining = header.getBodyLength();
  }

  static ASN1Header checkedHeader(InputStream in, int tag, int tagClass)
    throws IOException
  {
    ASN1Header header = new ASN1Header(in);
    header.checkTag(tag);
    header.checkTagClass(tagClass);
    if (header.getEncodingMethod() == 0)
      throw new ASN1FormatException("Constructed element expected");
    return header;
  }

  public int read()
    throws IOException
  {
    if (aheadCount == 0)
      return take();
    int b = ahead[0];
    ahead[0] = ahead[1];
    aheadCount--;
    return b;
  }

  public int read(byte[] b, int off, int len)
    throws IOException
  {
    if (len == 0)
      return 0;
    if (aheadCount > 0 || remaining == 0)
    {
      int c = read();
      if (c < 0)
        return -1;
      b[off] = (byte)c;
      return 1;
    }
    int n = in.read(b, off, remaining > 0 ? Math.min(len, remaining) : len);
    if (n < 0)
      throw new ASN1FormatException("Unexpected end of input");
    if (remaining > 0)
      remaining -= n;
    return n;
  }

  /**
   * Returns true while another element remains before the end of this element.
   */
  public boolean hasMoreData()
    throws IOException
  {
    if (remaining >= 0)
      return aheadCount > 0 || remaining > 0;
    peek(2);
    return ahead[0] != 0 || ahead[1] != 0;
  }

  /**
   * Returns the tag number of the next element without reading it, or -1 at the end.
   */
  public int getCurrentTag()
    throws IOException
  {
    if (!hasMoreData())
      return -1;
    peek(1);
    return ahead[0] & 0x1f;
  }

  /**
   * Replaces the tag of the next element by the universal tag given, keeping its form: the way
   * an IMPLICIT tag is read as the type it stands for.
   */
  public void setCurrentTag(int tag)
    throws IOException
  {
    peek(1);
    ahead[0] = (ahead[0] & 0x20) | tag;
  }

  /**
   * Skips what is left of the contents and reads the end of the element, so that the stream it
   * was read from stands after it.
   */
  public void terminate()
    throws IOException
  {
    if (remaining >= 0)
    {
      while (read() >= 0)
        ;
      return;
    }
    while (hasMoreData())
      ASN1Utils.inputASN1Object(this);
    aheadCount = 0;
    remaining = 0;
  }

  private void peek(int n)
    throws IOException
  {
    while (aheadCount < n)
    {
      int b = take();
      if (b < 0)
        throw new ASN1FormatException("Unexpected end of input");
      ahead[aheadCount++] = b;
    }
  }

  private int take()
    throws IOException
  {
    if (remaining == 0)
      return -1;
    int b = ASN1Header.readByte(in);
    if (remaining > 0)
      remaining--;
    return b;
  }
}
