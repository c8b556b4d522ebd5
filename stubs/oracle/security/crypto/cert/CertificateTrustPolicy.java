/* Stand-in for the outside library's oracle.security.crypto.cert.CertificateTrustPolicy: written
   from the callers in the cms code; trusts a given set of (CA) certificates. */
package oracle.security.crypto.cert;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import java.security.cert.TrustAnchor;

import oracle.security.crypto.core.AuthenticationException;

/**
 * A trust policy: the certificates trusted as anchors of certification paths.
 */
public class CertificateTrustPolicy
{
  private Vector trusted;

  /** Trusts the given certificates (a Vector of X509). */
  public CertificateTrustPolicy(Vector trustedCertificates)
  {
    trusted = trustedCertificates;
  }

  /**
   * A verifier for certificates from the given pool (Vectors of X509 and CRL; either may be null).
   */
  public CertificateVerifier makeCertificateVerifier(Vector certificates, Vector crls)
    throws AuthenticationException
  {
    Set anchors = new HashSet();
    for (int i = 0; trusted != null && i < trusted.size(); i++)
    {
      anchors.add(new TrustAnchor(((X509) trusted.elementAt(i)).getX509Certificate(), null));
    }
    if (anchors.isEmpty())
    {
      throw new AuthenticationException("The trust policy has no trusted certificates");
    }
    return new CertificateVerifier(anchors, certificates, crls);
  }
}
