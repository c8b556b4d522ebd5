/* Stand-in for the outside library's oracle.security.crypto.cert.IssuerAndSerialNo: written from
   the callers in the cms code (RFC 5652 IssuerAndSerialNumber). */
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.util.Utils;

/**
 * IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber CertificateSerialNumber }.
 * Compared and hashed by value (it is a Hashtable key in the cms code).
 */
public class IssuerAndSerialNo implements ASN1Object
{
  private X500Name issuer;
  private BigInteger serialNo;

  /** The issuer and serial number of a certificate. */
  public IssuerAndSerialNo(X509 cert)
  {
    this(cert.getIssuer(), cert.getSerialNo());
  }

  public IssuerAndSerialNo(X500Name issuer, BigInteger serialNo)
  {
    this.issuer = issuer;
    this.serialNo = serialNo;
  }

  /** Reads an IssuerAndSerialNumber SEQUENCE. */
  public IssuerAndSerialNo(InputStream in) throws IOException
  {
    ASN1SequenceInputStream seq = new ASN1SequenceInputStream(in);
    issuer = new X500Name(Utils.toBytes(ASN1Utils.inputASN1Object(seq)));
    serialNo = ASN1Integer.inputValue(seq);
    seq.terminate();
  }

  public X500Name getIssuer()
  {
    return issuer;
  }

  public BigInteger getSerialNo()
  {
    return serialNo;
  }

  /** The DER encoding. */
  public byte[] getEncoded()
  {
    return Utils.toBytes(this);
  }

  public void output(OutputStream out) throws IOException
  {
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(issuer);
    seq.addElement(new ASN1Integer(serialNo));
    seq.output(out);
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof IssuerAndSerialNo))
    {
      return false;
    }
    IssuerAndSerialNo o = (IssuerAndSerialNo) obj;
    return issuer.equals(o.issuer) && serialNo.equals(o.serialNo);
  }

  public int hashCode()
  {
    return 31 * issuer.hashCode() + serialNo.hashCode();
  }

  public String toString()
  {
    return "issuer: " + issuer + ", serial number: " + serialNo;
  }
}
