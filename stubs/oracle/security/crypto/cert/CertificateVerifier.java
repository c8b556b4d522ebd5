/* Stand-in for the outside library's oracle.security.crypto.cert.CertificateVerifier: written
   from the callers in the cms code, handing on to the JDK's PKIX path building and validation. */
package oracle.security.crypto.cert;

import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import oracle.security.crypto.core.AuthenticationException;

/**
 * Finds certificates in a pool and validates their paths to the policy's trust anchors.
 */
public class CertificateVerifier
{
  private Set anchors;
  private Vector certificates;
  private List pool = new ArrayList();
  private boolean revocation;

  /** anchors: a Set of TrustAnchor; certificates / crls: Vectors of X509 / CRL, or null. */
  CertificateVerifier(Set anchors, Vector certificates, Vector crls)
  {
    this.anchors = anchors;
    this.certificates = certificates;
    for (int i = 0; certificates != null && i < certificates.size(); i++)
    {
      if (certificates.elementAt(i) instanceof X509)
      {
        pool.add(((X509) certificates.elementAt(i)).getX509Certificate());
      }
    }
    for (int i = 0; crls != null && i < crls.size(); i++)
    {
      pool.add(((CRL) crls.elementAt(i)).getX509CRL());
    }
    revocation = (crls != null && crls.size() > 0);
  }

  /**
   * The pool's certificate with that issuer and serial number, or null when there is none.
   *
   * @throws AuthenticationException when it has no valid path to a trust anchor.
   */
  public X509 getValidCertificate(IssuerAndSerialNo iasn) throws AuthenticationException
  {
    X509 cert = null;
    for (int i = 0; cert == null && certificates != null && i < certificates.size(); i++)
    {
      Object c = certificates.elementAt(i);
      if (c instanceof X509 && new IssuerAndSerialNo((X509) c).equals(iasn))
      {
        cert = (X509) c;
      }
    }
    if (cert == null)
    {
      return null;
    }
    try
    {
      X509CertSelector target = new X509CertSelector();
      target.setCertificate(cert.getX509Certificate());
      PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
      params.addCertStore(CertStore.getInstance("Collection",
                                                new CollectionCertStoreParameters(pool)));
      // build the path without revocation checks, then validate it with them so that a revoked
      // certificate is reported as such
      params.setRevocationEnabled(false);
      CertPath path = CertPathBuilder.getInstance("PKIX").build(params).getCertPath();
      params.setRevocationEnabled(revocation);
      CertPathValidator.getInstance("PKIX").validate(path, params);
    }
    catch (GeneralSecurityException e)
    {
      throw new AuthenticationException("No valid certification path for " + iasn + ": "
                                        + e.getMessage());
    }
    return cert;
  }
}
