/* Stand-in for the outside library's oracle.security.crypto.core.InvalidKeyException, written from
   the callers in the cms code: a checked exception for a key that does not fit the algorithm. */
package oracle.security.crypto.core;

public class InvalidKeyException extends Exception
{
  public InvalidKeyException(String s)
  {
    super(s);
  }
}
