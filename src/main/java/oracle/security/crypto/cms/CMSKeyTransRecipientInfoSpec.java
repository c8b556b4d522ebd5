package oracle.security.crypto.cms;

import java.math.BigInteger;

import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X500Name;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.PublicKey;
import oracle.security.crypto.util.Utils;

/**
 * Represents a "key transport" key recipient specifier, which allows referencing
 * a particular subscriber who is supposed to be able to locate and use a decryption key to decrypt
 * a CMSEnvelopedData object being produced.  
 * The recipient is identified by this object's
 * IssuerAndSerialNumber or by the SubjectPublicKeyIdentifier component.
 * Used during creation of a CMSEnveloped data object, to indicate the specific 
 * recipients of the encrypted data.
 * 
 * @see CMSKeyTransRecipientInfo
 * 
 */
public class CMSKeyTransRecipientInfoSpec implements CMSRecipientInfoSpec {
  private IssuerAndSerialNo iasn;
  private AlgorithmIdentifier keyEncryptionAlgID;
  private PublicKey recipientKey;
  // SKI/SPKI bytes.
  private byte[] SPKI = null;
  private boolean useSPKI64 = false;

  /**
   * Build CMSKeyTransRecipientInfoSpec from an X509 certificate.
   * Equivalent to <code>CMSKeyTransRecipientInfoSpec(x, x.getPublicKey().getAlgID())</code>.
   * @param x the X509 certificate.
   */
  public CMSKeyTransRecipientInfoSpec(X509 x) {
    // With no explicit algorithm, the key encryption algorithm is taken from the certificate's
    // public key.
    this(x, x.getPublicKey().getAlgID());
  }

  /**
   * Build CMSKeyTransRecipientInfoSpec from an X509 certificate and algorithm ID.
   * Uses the certificate's IssuerAndSerialNo and public key.
   * @param x the X509 certificate.
   * @param keyEncryptionAlgID the algorithm used to encrypt the content encryption key.
   */
  public CMSKeyTransRecipientInfoSpec(X509 x, AlgorithmIdentifier keyEncryptionAlgID) {
    // IASN form: SPKI stays null and useSPKI64 stays false.
    this(new IssuerAndSerialNo(x), keyEncryptionAlgID, x.getPublicKey());
  }

  /**
   * Build CMSKeyTransRecipientInfoSpec from an IASN, Key alg ID, and Recipient Key.
   * @param iasn the recipient's IASN.
   * @param keyEncryptionAlgID the algorithm used to encrypt the content encryption key.
   * @param recipientKey the certificate public key.
   */
  private CMSKeyTransRecipientInfoSpec(IssuerAndSerialNo iasn, AlgorithmIdentifier keyEncryptionAlgID, PublicKey recipientKey) {
    // Shared by the public IASN constructors; it only stores the three values.
    this.iasn = iasn;
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.recipientKey = recipientKey;
  }

  /**
   * Build CMSKeyTransRecipientInfoSpec from an X509 certificate and downsize preference.
   * Equivalent to <code>CMSKeyTransRecipientInfoSpec(x, x.getPublicKey().getAlgID(), useSPKI64)</code>.
   * @param x the X509 certificate.
   * @param useSPKI64 Indicate if SPKI downsize is used (8 bytes).
   */
  public CMSKeyTransRecipientInfoSpec(X509 x, boolean useSPKI64) {
    this(x, x.getPublicKey().getAlgID(), useSPKI64);
  }

  /**
   * Build CMSKeyTransRecipientInfoSpec from an X509 certificate and algorithm ID and downsize preference.
   * Computes the SPKI (SKI) value for this CMSKeyTransRecipientInfoSpec.
   * @param x the X509 certificate.
   * @param keyEncryptionAlgID the algorithm used to encrypt the content encryption key.
   * @param useSPKI64 Indicate if SPKI downsize is used (8 bytes).
   */
  public CMSKeyTransRecipientInfoSpec(X509 x, AlgorithmIdentifier keyEncryptionAlgID, boolean useSPKI64) {
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.recipientKey = x.getPublicKey();
    this.useSPKI64 = useSPKI64;
    // SPKI form: iasn is left null, so the recipient is identified by the identifier computed from
    // the certificate.
    if (useSPKI64) {
      SPKI = CMSUtils.generateSPKI64(x);
    } else {
      SPKI = CMSUtils.generateSPKI160(x);
    }
  }


  /**
   * Build CMSKeyTransRecipientInfoSpec from a passed in SPKI and recipient key.
   * @param SPKI the recipient's subject public key identifier.
   * @param keyEncryptionAlgID the algorithm used to encrypt the content encryption key.
   * @param recipientKey the certificate public key.
   */
  public CMSKeyTransRecipientInfoSpec(X509 x, byte[] SPKI, AlgorithmIdentifier keyEncryptionAlgID, PublicKey recipientKey) {
    this.SPKI = SPKI;
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.recipientKey = recipientKey;
    // Any length other than 8 leaves useSPKI64 false, matching
    // CMSKeyTransRecipientInfo.useSPKI64().
    if (SPKI.length == 8) useSPKI64 = true;
  }


  /**
   * Compute a hash code for the RecipientInfoSpec.
   */
  public int hashCode() {
    StringBuffer hashBuffer = new StringBuffer();
    // Fields are turned into bytes and joined as strings so that every identifying field affects
    // the hash.
    if (iasn != null) hashBuffer.append(new String(Utils.toBytes(iasn)));
    hashBuffer.append(new String(Utils.toBytes(keyEncryptionAlgID)));
    hashBuffer.append(new String(Utils.toBytes(recipientKey)));
    if (SPKI != null) hashBuffer.append(new String(SPKI));
    // Appends "true" or "false", so the same SPKI bytes with a different size flag hash
    // differently.
    hashBuffer.append(useSPKI64);

    return hashBuffer.toString().hashCode();
  }

  /**
   * Compare Two RecipientInfoSpecs for equivalence.
   */
  public boolean equals(Object input) {
    // Equivalence in theory.
    if (!(input instanceof CMSKeyTransRecipientInfoSpec)) return false;
    // Equivalence in implementation.
    CMSKeyTransRecipientInfoSpec testRITS = (CMSKeyTransRecipientInfoSpec) input;
    // Issuer and serial number: iasn is null in the SPKI form.
    if (iasn == null ? testRITS.getIASN() != null : !iasn.equals(testRITS.getIASN())) return false;
    if (!keyEncryptionAlgID.equals(testRITS.getKeyEncryptionAlgID())) return false;
    if (!recipientKey.equals(testRITS.getRecipientKey())) return false;
    if (!Utils.areEqual(this.SPKI, testRITS.getSPKI())) return false;
    if (!(this.useSPKI64 == testRITS.useSPKI64())) return false;
    // After all fields match, the hash codes must agree as well.
    return (this.hashCode() == testRITS.hashCode());
  }



  /**
   * Returns IssuerAndSerialNo.
   */
  public IssuerAndSerialNo getIASN() {
    return this.iasn;
  }
  /**
   * Returns issuer.
   */
  public X500Name getIssuer() {
    return iasn.getIssuer();
  }
  /**
   * Returns serial number.
   */
  public BigInteger getSerialNo() {
    return iasn.getSerialNo();
  }
  /**
   * Returns key encryption algorithm ID.
   */
  public AlgorithmIdentifier getKeyEncryptionAlgID() {
    return this.keyEncryptionAlgID;
  }
  /**
   * Returns recipient public key.
   */
  public PublicKey getRecipientKey() {
    return this.recipientKey;
  }
  /**
   * Returns the SubjectPublicKeyIdentifier.
   */
  public byte[] getSPKI() {
    return this.SPKI;
  }

  /**
   * Returns true to indicate that the SPKI was/is reduced to 8 bytes.
   */
  public boolean useSPKI64() {
    return this.useSPKI64;
  }

}
