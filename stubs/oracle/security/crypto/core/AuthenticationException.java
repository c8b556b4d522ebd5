/* Stand-in for the outside library's oracle.security.crypto.core.AuthenticationException, written
   from the callers in the cms code: a checked exception for a signature, digest or MAC that does
   not verify. */
package oracle.security.crypto.core;

public class AuthenticationException extends Exception
{
  public AuthenticationException(String s)
  {
    super(s);
  }
}
