/* Stand-in for the outside library's oracle.security.crypto.util.UnsyncByteArrayInputStream,
   written from its callers in the cms code: reads from a byte array. */
package oracle.security.crypto.util;

import java.io.ByteArrayInputStream;

public class UnsyncByteArrayInputStream extends ByteArrayInputStream
{
  public UnsyncByteArrayInputStream(byte[] buf)
  {
    super(buf);
  }
}
