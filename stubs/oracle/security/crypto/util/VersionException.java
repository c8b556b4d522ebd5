/* Stand-in for the outside library's oracle.security.crypto.util.VersionException, written from
   its callers in the cms code: an unexpected version number was read. */
package oracle.security.crypto.util;

import java.math.BigInteger;

public class VersionException extends InvalidInputException
{
  public VersionException(String s)
  {
    super(s);
  }

  public VersionException(BigInteger found, int expected)
  {
    super("Unexpected version " + found + ", expected " + expected);
  }
}
