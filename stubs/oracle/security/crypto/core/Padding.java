/* Stand-in for the outside library's oracle.security.crypto.core.Padding, written from the callers
   in the cms code: the padding selector handed to Cipher.getInstance. */
package oracle.security.crypto.core;

public class Padding
{
  /** PKCS#5 padding (RFC 5652, 6.3), applied by the one-shot Cipher.encrypt/decrypt. */
  public static final Padding PKCS5 = new Padding();

  private Padding()
  {
  }
}
