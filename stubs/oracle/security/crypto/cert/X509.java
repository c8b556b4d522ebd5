/* Stand-in for the outside library's oracle.security.crypto.cert.X509: written from the callers in
   the cms code, handing on to java.security.cert.X509Certificate. */
package oracle.security.crypto.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.core.PublicKey;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;

/**
 * An X.509 certificate (RFC 5280), kept as its DER encoding.
 */
public class X509 extends Certificate implements ASN1Object
{
  private byte[] encoding;
  private X509Certificate cert;
  private X500Name issuer;

  /**
   * Reads one DER certificate and leaves the stream just after it.
   */
  public X509(InputStream in) throws IOException
  {
    ASN1Object obj = ASN1Utils.inputASN1Object(in);
    encoding = Utils.toBytes(obj);
    try
    {
      cert = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(encoding));
      // Certificate ::= SEQUENCE { tbsCertificate, ... }; TBSCertificate ::= SEQUENCE {
      // [0] version OPTIONAL, serialNumber, signature, issuer, ... }
      ASN1Sequence tbs = (ASN1Sequence) ((ASN1Sequence) obj).elementAt(0);
      int i = (tbs.elementAt(0) instanceof ASN1Integer) ? 0 : 1;
      issuer = new X500Name(Utils.toBytes(tbs.elementAt(i + 2)));
    }
    catch (CertificateException e)
    {
      throw new InvalidInputException(e);
    }
    catch (ClassCastException e)
    {
      throw new InvalidInputException("Bad certificate encoding");
    }
  }

  /** The subject public key. */
  public PublicKey getPublicKey()
  {
    return new PublicKey(cert.getPublicKey());
  }

  /** The DER encoding of the certificate. */
  public byte[] getEncoded()
  {
    return (byte[]) encoding.clone();
  }

  public X500Name getIssuer()
  {
    return issuer;
  }

  public BigInteger getSerialNo()
  {
    return cert.getSerialNumber();
  }

  /** Writes the DER certificate. */
  public void output(OutputStream out) throws IOException
  {
    out.write(encoding);
  }

  public boolean equals(Object obj)
  {
    return (obj instanceof X509) && Arrays.equals(encoding, ((X509) obj).encoding);
  }

  public int hashCode()
  {
    return Arrays.hashCode(encoding);
  }

  /** The JDK certificate, for path validation. */
  X509Certificate getX509Certificate()
  {
    return cert;
  }
}
