/* Stand-in for the outside library's oracle.security.crypto.core.RandomBitsSource, written from
   the callers in the cms code: random bytes from java.security.SecureRandom. */
package oracle.security.crypto.core;

import java.security.SecureRandom;

public class RandomBitsSource
{
  private static final RandomBitsSource DEFAULT = new RandomBitsSource();
  private SecureRandom random = new SecureRandom();

  private RandomBitsSource()
  {
  }

  public static RandomBitsSource getDefault()
  {
    return DEFAULT;
  }

  /** Fills b with random bytes. */
  public void randomBytes(byte[] b)
  {
    random.nextBytes(b);
  }
}
