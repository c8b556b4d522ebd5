/* Stand-in for the outside library's oracle.security.crypto.core.AlgID, written from the callers
   in the cms code: the two algorithm identifier constants they use. */
package oracle.security.crypto.core;

import oracle.security.crypto.asn1.ASN1ObjectID;

public class AlgID
{
  /** SHA-1, parameters absent (RFC 3370, 2.1). */
  public static final AlgorithmIdentifier sha_1 =
    new AlgorithmIdentifier(new ASN1ObjectID("1.3.14.3.2.26"), null);

  /** rsaEncryption with NULL parameters (RFC 8017, A.1). */
  public static final AlgorithmIdentifier rsaEncryption =
    new AlgorithmIdentifier(new ASN1ObjectID("1.2.840.113549.1.1.1"),
                            AlgorithmIdentifier.asn1Null());

  private AlgID()
  {
  }
}
