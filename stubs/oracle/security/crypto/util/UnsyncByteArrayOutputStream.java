/* Stand-in for the outside library's oracle.security.crypto.util.UnsyncByteArrayOutputStream,
   written from its callers in the cms code: collects written bytes in memory. */
package oracle.security.crypto.util;

import java.io.ByteArrayOutputStream;

public class UnsyncByteArrayOutputStream extends ByteArrayOutputStream
{
  public UnsyncByteArrayOutputStream()
  {
  }

  public UnsyncByteArrayOutputStream(int initialSize)
  {
    super(initialSize);
  }
}
