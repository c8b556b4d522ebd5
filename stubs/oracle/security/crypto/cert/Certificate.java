/* Stand-in for the outside library's oracle.security.crypto.cert.Certificate: written from the
   callers in the cms code, which only use it as the supertype of X509. */
package oracle.security.crypto.cert;

/**
 * A certificate of any kind; X509 is the only kind here.
 */
public abstract class Certificate
{
}
