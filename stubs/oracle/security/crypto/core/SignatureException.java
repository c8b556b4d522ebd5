/* Stand-in for the outside library's oracle.security.crypto.core.SignatureException, written from
   the callers in the cms code: a checked exception for a signature that cannot be made. */
package oracle.security.crypto.core;

public class SignatureException extends Exception
{
  public SignatureException(String s)
  {
    super(s);
  }
}
