/* Stand-in for the outside library's oracle.security.crypto.core.CipherException, written from the
   callers in the cms code: a checked exception for a failed encryption or decryption. */
package oracle.security.crypto.core;

public class CipherException extends Exception
{
  public CipherException(String s)
  {
    super(s);
  }
}
