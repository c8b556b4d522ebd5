/* Stand-in for the outside library's oracle.security.crypto.core.CBCAlgorithmIdentifier, written
   from the callers in the cms code: a CBC cipher identifier carrying its IV (RFC 3370, 5). */
package oracle.security.crypto.core;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;

public class CBCAlgorithmIdentifier extends AlgorithmIdentifier
{
  /**
   * The algorithm of cipherAlg with the IV as parameters: an OCTET STRING, or for RC2
   * SEQUENCE { rc2ParameterVersion 58 (128 effective key bits), iv }.
   */
  public CBCAlgorithmIdentifier(AlgorithmIdentifier cipherAlg, byte[] iv)
  {
    super(cipherAlg.getOID(), ivParams(cipherAlg, iv));
  }

  static ASN1Object ivParams(AlgorithmIdentifier alg, byte[] iv)
  {
    if (!alg.getOID().toString().equals(Cipher.RC2_CBC))
      return new ASN1OctetString(iv);
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(new ASN1Integer(58));
    seq.addElement(new ASN1OctetString(iv));
    return seq;
  }
}
