package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X500Name;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.Cipher;
import oracle.security.crypto.core.CipherException;
import oracle.security.crypto.core.InvalidKeyException;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.core.PublicKey;
import oracle.security.crypto.core.SymmetricKey;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * Represents a "key transport" key recipient placeholder, embedded within a CMSEnvelopedData object,
 * which allows a specific recipient of an encrypted CMSEnvelopedData object to find an initial decryption key to use.
 * The initial decryption key is encrypted with the recipient's public key, so that only the intended recipient 
 * will be able to use this placeholder to locate the correct key to use in decrypting the CMSEnvelopedData object.
 * 
 * @see CMSKeyTransRecipientInfoSpec
 * 
 */
public class CMSKeyTransRecipientInfo extends CMSRecipientInfo {
  // ASN.1 contents.
  private IssuerAndSerialNo iasn;
  /**
   * Exactly one of iasn and spki is set; the encoding picks the SPKI form whenever spki is
   * non-null.
   */
  private AlgorithmIdentifier keyEncryptionAlgID;
  private byte[] encryptedKey;
  private byte[] spki = null;
  private boolean useSPKI64 = false;

  // Convenience.  Can be ignored / must be instantiated prior to
  // first toASN1Sequence().
  private ASN1Integer version = null;
  /**
   * Cached DER encoding; null means it is rebuilt on the next output() or length(). update()
   * resets it after input.
   */
  private ASN1Sequence contents = null;


  /**
   * Constructs CMSKeyTransRecipientInfo.
   */
  public CMSKeyTransRecipientInfo() {
  }

  /**
   * Constructs CMSKeyTransRecipientInfo.
   * @param theKey the symmetric key to be encrypted and used to initially decrypt 
   *        an encrypted CMSEnvelopedData object.
   * @param recipientKey the public key of the intended recipient of the CMSEnvelopedData object.
   * @param iasn the recipient's issuer name/serial number.
   * @param keyEncryptionAlgID The algorithm used to encrypt theKey.
   * @exception CipherException if unable to encrypt theKey.
   * @exception InvalidKeyException if recipientKey is invalid.
   * @exception AlgorithmIdentifierException if keyEncryptionAlgID is invalid.
   */
  public CMSKeyTransRecipientInfo(SymmetricKey theKey, PublicKey recipientKey, IssuerAndSerialNo iasn, AlgorithmIdentifier keyEncryptionAlgID)
    throws CipherException, InvalidKeyException, AlgorithmIdentifierException {
    // Uses IASN.
    this.iasn = iasn;
    this.keyEncryptionAlgID = keyEncryptionAlgID;

    // Version must be 0 for IASN.
    this.version = new ASN1Integer(0L);

    // Encrypt key.
    Cipher cipher = Cipher.getInstance(keyEncryptionAlgID, recipientKey);
    // Only the encrypted bytes are stored; the plain key is not kept in this object.
    encryptedKey = cipher.encrypt(theKey.getBytes());

    // The cipher is used for this one encryption only, so it is erased straight away.
    cipher.erase();
  }

  /**
   * Equivalent to <code>CMSKeyTransRecipientInfo()</code> followed by an <code>input()</code>.
   */
  public CMSKeyTransRecipientInfo(InputStream recINS)
    throws IOException {
    // Calls inputRecipientInfo directly rather than super(recINS). Field initializers here run
    // after the superclass constructor, so they would reset spki, version and contents set during
    // parsing.
    this.inputRecipientInfo(recINS);
  }

  /**
   * Constructs CMSKeyTransRecipientInfo.
   * @param theKey the symmetric key to be encrypted and used to initially decrypt 
   *        an encrypted CMSEnvelopedData object.
   * @param recipientKey the public key of the intended recipient of the CMSEnvelopedData object.
   * @param SPKI the recipient's subject public key identifier.
   * @param keyEncryptionAlgID The algorithm used to encrypt theKey.
   * @exception CipherException if unable to encrypt theKey.
   * @exception InvalidKeyException if recipientKey is invalid.
   * @exception AlgorithmIdentifierException if keyEncryptionAlgID is invalid.
   */
  public CMSKeyTransRecipientInfo(SymmetricKey theKey, PublicKey recipientKey, byte[] SPKI, AlgorithmIdentifier keyEncryptionAlgID)
    throws CipherException, InvalidKeyException, AlgorithmIdentifierException {
    // Uses SRI (just SKI/SPKI).
    this.spki = SPKI;
    // The SPKI bytes are kept as passed; useSPKI64() later derives the 64-bit choice from their
    // length.
    this.keyEncryptionAlgID = keyEncryptionAlgID;

    // Version must be 2 for SPKI.
    this.version = new ASN1Integer(2L);

    // Encrypt key.
    Cipher cipher = Cipher.getInstance(keyEncryptionAlgID, recipientKey);
    encryptedKey = cipher.encrypt(theKey.getBytes());
    cipher.erase();
  }

  /**
   * Constructs CMSKeyTransRecipientInfo from raw key bytes.
   * @param theKey the key bytes to be encrypted.
   * @param recipientKey the public key of the intended recipient of the CMSEnvelopedData object.
   * @param iasn the recipient's issuer name/serial number.
   * @param keyEncryptionAlgID The algorithm used to encrypt theKey.
   * @exception CipherException if unable to encrypt theKey.
   * @exception InvalidKeyException if recipientKey is invalid.
   * @exception AlgorithmIdentifierException if keyEncryptionAlgID is invalid.
   */
  public CMSKeyTransRecipientInfo(byte[] theKey, PublicKey recipientKey, IssuerAndSerialNo iasn, AlgorithmIdentifier keyEncryptionAlgID)
    throws CipherException, InvalidKeyException, AlgorithmIdentifierException {
    // Uses IASN.
    this.iasn = iasn;
    this.keyEncryptionAlgID = keyEncryptionAlgID;

    // Version must be 0 for IASN.
    this.version = new ASN1Integer(0L);

    // Encrypt key.
    Cipher cipher = Cipher.getInstance(keyEncryptionAlgID, recipientKey);
    encryptedKey = cipher.encrypt(theKey);
    cipher.erase();
  }

  /**
   * Constructs CMSKeyTransRecipientInfo from raw key bytes.
   * @param theKey the key bytes to be encrypted.
   * @param recipientKey the public key of the intended recipient of the CMSEnvelopedData object.
   * @param SPKI the recipient's subject public key identifier.
   * @param keyEncryptionAlgID The algorithm used to encrypt theKey.
   * @exception CipherException if unable to encrypt theKey.
   * @exception InvalidKeyException if recipientKey is invalid.
   * @exception AlgorithmIdentifierException if keyEncryptionAlgID is invalid.
   */
  public CMSKeyTransRecipientInfo(byte[] theKey, PublicKey recipientKey, byte[] SPKI, AlgorithmIdentifier keyEncryptionAlgID)
    throws CipherException, InvalidKeyException, AlgorithmIdentifierException {
    // Uses SRI (just SKI/SPKI).
    this.spki = SPKI;
    this.keyEncryptionAlgID = keyEncryptionAlgID;

    // Version must be 2 for SPKI.
    this.version = new ASN1Integer(2L);

    // Encrypt key.
    Cipher cipher = Cipher.getInstance(keyEncryptionAlgID, recipientKey);
    encryptedKey = cipher.encrypt(theKey);
    cipher.erase();
  }


  /**
   * Compute a hash code for the RecipientInfo.
   */
  public int hashCode() {
    // The hash comes from the full DER encoding, so it follows every encoded field, including the
    // recipient identifier form.
    try {
      UnsyncByteArrayOutputStream bOUT = new UnsyncByteArrayOutputStream();
      this.output(bOUT);
      return new String(bOUT.toByteArray()).hashCode();
    } catch (IOException IOE) {
      // output() on an in-memory stream is not expected to fail; any IOException becomes unchecked
      // because hashCode cannot throw it.
      throw new StreamableOutputException(IOE.toString());
    }
  }

  /**
   * Compare Two RecipientInfos for equivalence.
   */
  public boolean equals(Object input) {
    if (!(input instanceof CMSKeyTransRecipientInfo)) return false;
    // Equality is decided by comparing the two encodings.
    return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((CMSKeyTransRecipientInfo) input));
  }


  /**
   * Returns the IssuerAndSerialNo, or null if this contains SPKI.
   */
  public IssuerAndSerialNo getIASN() {
    return this.iasn;
  }

  /**
   * Returns serial number.
   */
  public BigInteger getSerialNo() {
    // Needs the IASN form; iasn is null when the recipient is identified by SPKI.
    return iasn.getSerialNo();
  }

  /**
   * Returns issuer.
   */
  public X500Name getIssuer() {
    return iasn.getIssuer();
  }

  /**
   * Returns key encryption algorithm ID.
   */
  public AlgorithmIdentifier getKeyEncryptionAlgID() {
    return this.keyEncryptionAlgID;
  }

  /**
   * Returns encrypted key component.
   */
  public byte[] getEncryptedKey() {
    return this.encryptedKey;
  }

  /**
   * Returns the SubjectPublicKeyIdentifier, or null if this contains a IASN.
   */
  public byte[] getSPKI() {
    return this.spki;
  }


  /**
   * Returns true to indicate that the SPKI is 8 bytes (64 bits) long.
   */
  public boolean useSPKI64() {
    // Needs the SPKI form. An 8-byte identifier gives true; any other length gives false.
    return this.spki.length == 8;
  }


  /**
   * Returns the content encryption key, decrypted with the current 
   * private key.
   */
  public SymmetricKey getContentEncryptionKey(PrivateKey currentKey)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException {
    Cipher cipher = Cipher.getInstance(this.keyEncryptionAlgID, currentKey);
    // encryptedKey must have been produced with the public key matching currentKey under
    // keyEncryptionAlgID.
    byte[] decrypted = cipher.decrypt(this.encryptedKey);
    return new SymmetricKey(decrypted);
  }

    /**
     * Returns the content authentication key, decrypted with the current
     * private key.
     */
    public byte[] getContentAuthenticationKey(PrivateKey currentKey)
        throws AlgorithmIdentifierException, InvalidKeyException,
               CipherException
    {
        Cipher cipher = Cipher.getInstance(this.keyEncryptionAlgID, currentKey);
        // Same decryption as getContentEncryptionKey, but the raw bytes are returned without
        // wrapping them in a SymmetricKey.
        return cipher.decrypt(this.encryptedKey);
    }


  /**
   * Obtain the version number for this Key Trans Recipient Info. 
   */
  public BigInteger getVersionNumber() {
    return version.getValue();
  }

  public ASN1Integer getVersion() {
    return version;
  }

  /**
   * Input RecipientInfo (without type tag, included here).
   */
  protected void inputRecipientInfo(InputStream recipientINS)
    throws IOException {
    // Read as sequence.
    ASN1SequenceInputStream contentSeq = new ASN1SequenceInputStream(recipientINS);

    // Version.
    this.version = new ASN1Integer(contentSeq);
    // Determine type.
    if (version.equals(0) || version.equals(2)) {
    } else {
      // Only versions 0 (IASN) and 2 (SPKI) are accepted here. The pairing with the identifier
      // form is checked below.
      throw new VersionException("Expected Version 0 or 2 But got " + version.getValue());
    }

    // iasn or SPKI
    if (contentSeq.getCurrentTag() == 0) {
      // SPKI (SKI).
      if (!version.equals(2)) {
        // A [0] tag means SubjectKeyIdentifier, which is only valid with version 2.
        throw new VersionException("Expected Version 2 with SPKI but got " + version.getValue());
      }
      // Implicitly tagged OCTET STRING (tag 4).
      contentSeq.setCurrentTag(4);
      // The [0] tag was replaced by OCTET STRING's universal tag 4 just above, so the value parses
      // as a plain OCTET STRING.
      this.spki = new ASN1OctetString(contentSeq).getValue();
      // Clearing iasn keeps the one-of-two rule when an instance is reused for input.
      this.iasn = null;
    } else {
      // Any tag other than [0] is read as an IssuerAndSerialNumber SEQUENCE, which requires
      // version 0.
      if (!version.equals(0)) {
        throw new VersionException("Expected Version 0 with IASN but got " + version.getValue());
      }
      this.iasn = new IssuerAndSerialNo(contentSeq);
      this.spki = null;
    }

    // The remaining fields follow in fixed order: key encryption algorithm, then the encrypted key
    // as an OCTET STRING.
    keyEncryptionAlgID = new AlgorithmIdentifier(contentSeq);
    encryptedKey = new ASN1OctetString(contentSeq).getValue();
    // End sequence.
    contentSeq.terminate();

    // Drops any cached encoding. The next output is rebuilt as DER from the parsed fields, not
    // copied from the input bytes.
    this.update();
  }

  /**
   * Output the key trans recipient info encoding.  
   * Always emits a DER object.
   */
  public void output(OutputStream theOutputStream)
    throws IOException {
    // Return sequence encoding.
    this.toASN1Sequence().output(theOutputStream);
  }
  
  /**
   * Returns the encoded length of the object.
   * @return Length of the object.
   */
  public int length() {
    return this.toASN1Sequence().length();
  }   

  private void update() {
    this.contents = null;
  }

  /**
   * Convenience method to build encoding.
   */
  private ASN1Sequence toASN1Sequence() {
    // The encoding is built once and cached. Fields have no setters, so only input invalidates it.
    if (this.contents == null) {
      ASN1Sequence sequence = new ASN1Sequence();
      // Add defined contents.
      if (spki != null) {
        // SPKI;   Set Implicit Tag.
        sequence.addElement(new ASN1Integer(2L));
        // Implicit [0] replaces the OCTET STRING tag; inputRecipientInfo reverses this by
        // resetting the tag to 4.
        sequence.addElement(ASN1Utils.addImplicitTag(new ASN1OctetString(spki), 0));
      } else {
        // The version written is derived from the identifier form, not read from the version
        // field. Version 0 goes with IASN and 2 with SPKI.
        sequence.addElement(new ASN1Integer(0L));
        sequence.addElement(this.iasn);
      }
      sequence.addElement(this.keyEncryptionAlgID);
      sequence.addElement(new ASN1OctetString(this.encryptedKey));
      this.contents = sequence;
    }
    // Return contained sequence.
    return this.contents;
  }



  /**
   * Returns a string representation of this RecipientInfo.
   */
  public String toString() {
    StringBuffer returnBuffer = new StringBuffer("KeyTransRecipientInfo\n");
    returnBuffer.append("Version: " + version.intValue() + "\n");
    // Prints the IASN when spki is null, otherwise the SPKI bytes in hex.
    if (spki == null) returnBuffer.append("RecipientIdentifier: " + iasn.toString() + "\n");
    else returnBuffer.append("RecipientIdentifier: " + Utils.toHexString(spki) + "\n");
    returnBuffer.append("Encryption AlgID: " + this.keyEncryptionAlgID + "\n");
    return returnBuffer.toString();
  }
}
