/* Stand-in for the outside library's oracle.security.crypto.cert.CRL: written from the callers in
   the cms code, handing on to java.security.cert.X509CRL. */
package oracle.security.crypto.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;

/**
 * An X.509 certificate revocation list (RFC 5280), kept as its DER encoding.
 */
public class CRL implements ASN1Object
{
  private byte[] encoding;
  private X509CRL crl;

  /**
   * Reads one DER CRL and leaves the stream just after it.
   */
  public CRL(InputStream in) throws IOException
  {
    encoding = Utils.toBytes(ASN1Utils.inputASN1Object(in));
    try
    {
      crl = (X509CRL) CertificateFactory.getInstance("X.509")
        .generateCRL(new ByteArrayInputStream(encoding));
    }
    catch (CertificateException e)
    {
      throw new InvalidInputException(e);
    }
    catch (CRLException e)
    {
      throw new InvalidInputException(e);
    }
  }

  /** Writes the DER CRL. */
  public void output(OutputStream out) throws IOException
  {
    out.write(encoding);
  }

  /** The JDK CRL, for path validation. */
  X509CRL getX509CRL()
  {
    return crl;
  }
}
