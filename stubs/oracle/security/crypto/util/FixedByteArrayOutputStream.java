/* Stand-in for the outside library's oracle.security.crypto.util.FixedByteArrayOutputStream,
   written from its callers in the cms code: an output buffer of exactly the given size. */
package oracle.security.crypto.util;

import java.io.IOException;
import java.io.OutputStream;

public class FixedByteArrayOutputStream extends OutputStream
{
  private byte[] buf;
  private int count;

  public FixedByteArrayOutputStream(int size)
  {
    buf = new byte[size];
  }

  public void write(int b)
    throws IOException
  {
    write(new byte[] { (byte)b }, 0, 1);
  }

  public void write(byte[] b, int off, int len)
    throws IOException
  {
    if (len > buf.length - count)
      throw new IOException("Buffer of " + buf.length + " bytes is full");
    System.arraycopy(b, off, buf, count, len);
    count += len;
  }

  public byte[] toByteArray()
  {
    return buf;
  }
}
