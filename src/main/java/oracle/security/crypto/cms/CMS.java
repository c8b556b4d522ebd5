/*
 * Holds the shared CMS constants: object identifiers for content types and attributes, and
 * algorithm identifiers that are built once at class load through algorithm. Only the two key-wrap
 * identifiers carry a parameters object; every other AlgorithmIdentifier here is built with null.
 * Callers compare parsed values with these constants, as the tests do with assertEquals on
 * getMACAlgID, getCompressionAlgID and getDigestAlgID.
 */
package oracle.security.crypto.cms;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.core.AlgorithmIdentifier;

/**
 * The object identifiers of the CMS content types and attributes, and the algorithm identifiers
 * that the CMS classes use (RFC 5652, 2634, 3161, 3274, 3370, 5272).
 */
public class CMS
{
  public static final ASN1ObjectID id_data = new ASN1ObjectID("1.2.840.113549.1.7.1");
  public static final ASN1ObjectID id_signedData = new ASN1ObjectID("1.2.840.113549.1.7.2");
  public static final ASN1ObjectID id_envelopedData = new ASN1ObjectID("1.2.840.113549.1.7.3");
  public static final ASN1ObjectID id_digestedData = new ASN1ObjectID("1.2.840.113549.1.7.5");
  public static final ASN1ObjectID id_encryptedData = new ASN1ObjectID("1.2.840.113549.1.7.6");
  public static final ASN1ObjectID id_ct_receipt = new ASN1ObjectID("1.2.840.113549.1.9.16.1.1");
  public static final ASN1ObjectID id_ct_authData = new ASN1ObjectID("1.2.840.113549.1.9.16.1.2");
  public static final ASN1ObjectID id_ct_TSTInfo = new ASN1ObjectID("1.2.840.113549.1.9.16.1.4");
  public static final ASN1ObjectID id_ct_compressedData =
    new ASN1ObjectID("1.2.840.113549.1.9.16.1.9");
  public static final ASN1ObjectID id_cct_pkiData = new ASN1ObjectID("1.3.6.1.5.5.7.12.2");
  public static final ASN1ObjectID id_cct_pkiResponse = new ASN1ObjectID("1.3.6.1.5.5.7.12.3");

  public static final ASN1ObjectID id_contentType = new ASN1ObjectID("1.2.840.113549.1.9.3");
  public static final ASN1ObjectID id_messageDigest = new ASN1ObjectID("1.2.840.113549.1.9.4");

  /** Triple-DES key wrap; its parameters are NULL (RFC 3370, 4.3.1). */
  public static final AlgorithmIdentifier id_alg_CMS3DESwrap =
    algorithm("1.2.840.113549.1.9.16.3.6", NULL());
  /** RC2 key wrap; its parameter is the RC2 version 58, 128 effective key bits (RFC 3370, 4.3.2). */
  public static final AlgorithmIdentifier id_alg_CMSRC2wrap =
    algorithm("1.2.840.113549.1.9.16.3.7", new ASN1Integer(58));
  /**
   * Like the other algorithms below, this one passes null as params, unlike the wrap algorithms
   * above.
   */
  public static final AlgorithmIdentifier id_alg_zlibCompress =
    algorithm("1.2.840.113549.1.9.16.3.8", null);
  /**
   * Used as the content-encryption algorithm of the EnvelopedData in the example.
   */
  public static final AlgorithmIdentifier des_ede3_cbc = algorithm("1.2.840.113549.3.7", null);
  public static final AlgorithmIdentifier rc2_cbc = algorithm("1.2.840.113549.3.2", null);
  public static final AlgorithmIdentifier hmac_SHA_1 = algorithm("1.3.6.1.5.5.8.1.2", null);
  public static final AlgorithmIdentifier md5 = algorithm("1.2.840.113549.2.5", null);
  public static final AlgorithmIdentifier sha_1 = algorithm("1.3.14.3.2.26", null);

  /**
   * Builds an identifier from a dotted OID string and passes params unchanged to the
   * AlgorithmIdentifier constructor, null included.
   */
  private static AlgorithmIdentifier algorithm(String oid, ASN1Object params)
  {
    return new AlgorithmIdentifier(new ASN1ObjectID(oid), params);
  }

  /**
   * Parses the two-byte DER encoding of ASN.1 NULL (tag 5, length 0) instead of constructing the
   * object. The checked IOException is turned into an IllegalStateException, because a static
   * field initializer cannot throw a checked exception.
   */
  private static ASN1Object NULL()
  {
    try
    {
      return ASN1Utils.inputASN1Object(new byte[] { 5, 0 });
    }
    catch (java.io.IOException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }
}
