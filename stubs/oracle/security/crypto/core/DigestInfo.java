/* Stand-in for the outside library's oracle.security.crypto.core.DigestInfo, written from the
   callers in the cms code: DigestInfo ::= SEQUENCE { digestAlgorithm, digest OCTET STRING }, the
   value that PKCS#1 v1.5 signs (RFC 8017, 9.2). */
package oracle.security.crypto.core;

import java.io.IOException;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;

public class DigestInfo implements ASN1Object
{
  private AlgorithmIdentifier digestAlg;
  private byte[] digest;

  /** Absent parameters of digestAlg are written as NULL, as RFC 8017 (A.2.4) has them. */
  public DigestInfo(AlgorithmIdentifier digestAlg, byte[] digest)
  {
    if (digestAlg.getParams() == null)
      digestAlg = new AlgorithmIdentifier(digestAlg.getOID(), AlgorithmIdentifier.asn1Null());
    this.digestAlg = digestAlg;
    this.digest = digest;
  }

  public void output(OutputStream out)
    throws IOException
  {
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(digestAlg);
    seq.addElement(new ASN1OctetString(digest));
    seq.output(out);
  }
}
