package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.Attribute;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X500Name;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.core.Cipher;
import oracle.security.crypto.core.CipherException;
import oracle.security.crypto.core.DigestInfo;
import oracle.security.crypto.core.InvalidKeyException;
import oracle.security.crypto.core.MessageDigest;
import oracle.security.crypto.core.Padding;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.core.PublicKey;
import oracle.security.crypto.core.Signature;
import oracle.security.crypto.core.SignatureException;
import oracle.security.crypto.core.SymmetricKey;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * This is an ASN 1 CHOICE between a version 1 SignerInfo and a version 3
 * SignerInfo.
 * <p>
 * Version 1 is this...
 * 
 * <pre>
 *    SignerInfo ::= SEQUENCE {
 *      version Version,
 *      issuerAndSerialNumber IssuerAndSerialNumber,
 *      digestAlgorithm DigestAlgorithmIdentifier,
 *      authenticatedAttributes [0] IMPLICIT Attributes OPTIONAL,
 *      digestEncryptionAlgorithm DigestEncryptionAlgorithmIdentifier,
 *      encryptedDigest EncryptedDigest,
 *      unauthenticatedAttributes [1] IMPLICIT Attributes OPTIONAL
 *    }
 * </pre>
 * 
 * <p>
 * Version 3 has a simple key identification instead of the IASN.
 * 
 * @see oracle.security.crypto.cms.CMSSignerInfoSpec
 */
public final class CMSSignerInfo implements ASN1Object {

  private IssuerAndSerialNo signerIASN; // Version 1
  private AlgorithmIdentifier digestAlgID;
  private AlgorithmIdentifier digestEncryptionAlgID;
  private AttributeSet authenticatedAttributes;
  private AttributeSet unauthenticatedAttributes;
  private byte[] encryptedDigest;
  private ASN1Integer version;              // 1 or 3
  private byte[] signerSPKI;                // Version 3

  /** ASN.1 encoding. */
  private ASN1Sequence contents = null;


  /**
   * Constructs and signs version 1 <code>SignerInfo</code>.
   * @param contentInfo content info to sign
   * (its content can't be <code>null</code> if the content type isn't
   * <code>id-data</code>)
   * @param authenticatedAttributes authenticated attributes
   * @param signerPrivateKey signer's private key
   * @param signer signer's certificate
   * @param digestAlgID digest algorithm identifier
   * (e.g. {@link oracle.security.crypto.core.AlgID#sha1} or
   * {@link oracle.security.crypto.core.AlgID#md5})
   * @param digestEncryptionAlgID digest encryption algorithm identifier
   * (e.g. {@link oracle.security.crypto.core.AlgID#rsaEncryption})
   * @param unauthenticatedAttributes unauthenticated attributes
   * @exception oracle.security.crypto.core.InvalidKeyException invalid
   * key exception
   * @exception oracle.security.crypto.core.SignatureException invalid
   * signature exception
   * @exception oracle.security.crypto.core.AlgorithmIdentifierException
   * algorithm ID exception
   */
  public CMSSignerInfo(CMSContentInfo contentInfo,
                       AttributeSet authenticatedAttributes,
                       PrivateKey signerPrivateKey,
                       X509 signer,
                       AlgorithmIdentifier digestAlgID,
                       AlgorithmIdentifier digestEncryptionAlgID,
                       AttributeSet unauthenticatedAttributes)
    throws InvalidKeyException,
           SignatureException,
           AlgorithmIdentifierException {

    // Version 1 identifies the signer by issuer and serial number. signerSPKI stays null, which is
    // what isSPKI and the encoder test.
    version = new ASN1Integer(1L);

    if (signer == null) {
      throw new IllegalArgumentException("Null Signer Certificate");
    }
    signerIASN = new IssuerAndSerialNo(signer);
    this.digestAlgID = digestAlgID;
    this.digestEncryptionAlgID = digestEncryptionAlgID;
    if (authenticatedAttributes != null) {
      this.authenticatedAttributes = (AttributeSet) authenticatedAttributes.clone();
    }
    if (unauthenticatedAttributes != null) {
      this.unauthenticatedAttributes = (AttributeSet) unauthenticatedAttributes.clone();
    }

    // The digest algorithm is resolved before the content info is checked. An unknown digest ID
    // therefore fails with AlgorithmIdentifierException even when the content info is null.
    MessageDigest MD = MessageDigest.getInstance(digestAlgID);

    byte[] digest = null;

    if (contentInfo == null) {
      throw new IllegalArgumentException("Null Content Info");
    }

    // Non-data content must be present to be signed; only id-data may be null.
    if (contentInfo.getExposedContent() == null &&
        !contentInfo.getContentType().equals(CMS.id_data))
      throw new SignatureException
        ("Content type is not id-data and content is NULL");

    // After the check above, a null content can only be id-data here. It is digested as zero
    // bytes, as the verifier does.
    byte[] exposedContent = contentInfo.getExposedContent();
    if (exposedContent == null) {
      exposedContent = new byte[0];
    }
    // The content digest must be computed before the attributes are built, because the
    // messageDigest attribute carries it.
    digest = MD.computeDigest(exposedContent);

    // Signed attributes are required when the content type is not id-data, and are also used
    // whenever the caller passed any. Once they are present, the signature no longer covers the
    // content digest directly. The content digest goes into the messageDigest attribute, and the
    // value signed is a digest of the encoded attribute set.
    if (
        !contentInfo.getContentType().equals(CMS.id_data) ||
        authenticatedAttributes != null
        ) {
      if (authenticatedAttributes == null) {
        this.authenticatedAttributes = new AttributeSet();
      }
      this.authenticatedAttributes
        .addAttribute(CMS.id_contentType, contentInfo.getContentType());
      this.authenticatedAttributes
        .addAttribute(CMS.id_messageDigest, new ASN1OctetString(digest));

      // recompute digest over the encoded authenticated attributes
      digest = MD.computeDigest
        (Utils.toBytes(this.authenticatedAttributes));
    }

    /*
     * For RSA, the DER-encoded DigestInfo (digest algorithm identifier
     * plus message digest) is used as the input to the signature.
     */
    if (digestEncryptionAlgID.equals(AlgID.rsaEncryption)) {
      // Only rsaEncryption wraps the digest in an encoded DigestInfo; any other algorithm signs
      // the bare digest. The verify path applies the same rule at the same point, and the two must
      // stay in step or RSA signatures will not verify.
      digest = Utils.toBytes(new DigestInfo(digestAlgID, digest));
    }

    // The signature engine is picked from the private key, not from digestEncryptionAlgID, so the
    // key type and the declared algorithm must agree.
    Signature S = Signature.getInstance(signerPrivateKey);
    S.setHash(digest);
    encryptedDigest = S.sign();
  }


  /**
   * Constructs <code>SignerInfo</code> from given components
   * (version 1).
   *
   * @param dn distinguished name of the certificate issuer
   * @param serialNumber Serial number of certificate
   * @param da digest algorithm identifier
   * (e.g. {@link oracle.security.crypto.core.AlgID#sha1} or
   * {@link oracle.security.crypto.core.AlgID#md5})
   * @param dea digest encryption algorithm identifier
   * (e.g. {@link oracle.security.crypto.core.AlgID#rsaEncryption})
   * @param authAttr authenticated attributes
   * @param unauthAttr unauthenticated attributes
   * @param encryptedDigest encrypted digest
   */
  public CMSSignerInfo(X500Name dn,
                       BigInteger serialNumber,
                       AlgorithmIdentifier da,
                       AlgorithmIdentifier dea,
                       AttributeSet authAttr,
                       AttributeSet unauthAttr,
                       byte[] encryptedDigest) {
    // Delegates to the IssuerAndSerialNo constructor, which sets version 1 and clones the
    // attribute sets.
    this(new IssuerAndSerialNo(dn, serialNumber), da, dea,
         authAttr, unauthAttr, encryptedDigest);
  }


  /**
   * Constructs <code>SignerInfo</code> from given components
   * (version 1).
   *
   * @param signer signer's certificate
   * @param da digest algorithm identifier
   * (e.g. {@link oracle.security.crypto.core.AlgID#sha1} or
   * {@link oracle.security.crypto.core.AlgID#md5})
   * @param dea digest encryption algorithm identifier
   * (e.g. {@link oracle.security.crypto.core.AlgID#rsaEncryption})
   * @param authAttr authenticated attributes
   * @param unauthAttr unauthenticated attributes
   * @param encryptedDigest encrypted digest
   */
  public CMSSignerInfo(X509 signer,
                       AlgorithmIdentifier da,
                       AlgorithmIdentifier dea,
                       AttributeSet authAttr,
                       AttributeSet unauthAttr,
                       byte[] encryptedDigest) {
    this(new IssuerAndSerialNo(signer), da, dea,
         authAttr, unauthAttr, encryptedDigest);
  }


  /**
   * Constructs <code>SignerInfo</code> from given components
   * (version 1).
   * @param signerIASN Signer's Issuer and serial number
   * @param da digest algorithm identifier
   * (e.g. {@link oracle.security.crypto.core.AlgID#sha1} or
   * {@link oracle.security.crypto.core.AlgID#md5})
   * @param dea digest encryption algorithm identifier
   * (e.g. {@link oracle.security.crypto.core.AlgID#rsaEncryption})
   * @param authAttr authenticated attributes
   * @param unauthAttr unauthenticated attributes
   * @param encryptedDigest encrypted digest
   */
  CMSSignerInfo(IssuerAndSerialNo signerIASN,
                       AlgorithmIdentifier da,
                       AlgorithmIdentifier dea,
                       AttributeSet authAttr,
                       AttributeSet unauthAttr,
                       byte[] encryptedDigest) {
    version = new ASN1Integer(1L);
    this.signerIASN = signerIASN;
    digestAlgID = da;
    digestEncryptionAlgID = dea;
    // The attribute sets are cloned so this object holds its own set references, and later
    // additions go to those.
    if (authAttr != null) {
      authenticatedAttributes = (AttributeSet) authAttr.clone();
    }
    if (unauthAttr != null) {
      unauthenticatedAttributes = (AttributeSet) unauthAttr.clone();
    }
    // The encrypted digest array is stored as given, not copied.
    this.encryptedDigest = encryptedDigest;
  }

  /**
   * Constructs <code>SignerInfo</code> from given components
   * (version 3).
   * @param signerSPKI Signer's subject public key identifier
   * @param da digest algorithm identifier
   * (e.g. {@link oracle.security.crypto.core.AlgID#sha1} or
   * {@link oracle.security.crypto.core.AlgID#md5})
   * @param dea digest encryption algorithm identifier
   * (e.g. {@link oracle.security.crypto.core.AlgID#rsaEncryption})
   * @param authAttr authenticated attributes
   * @param unauthAttr unauthenticated attributes
   * @param encryptedDigest encrypted digest
   */
  CMSSignerInfo(byte[] signerSPKI,
                AlgorithmIdentifier da,
                AlgorithmIdentifier dea,
                AttributeSet authAttr,
                AttributeSet unauthAttr,
                byte[] encryptedDigest) {
    version = new ASN1Integer(3L);
    this.signerSPKI = signerSPKI;
    digestAlgID = da;
    digestEncryptionAlgID = dea;
    if (authAttr != null) {
      authenticatedAttributes = (AttributeSet) authAttr.clone();
    }
    if (unauthAttr != null) {
      unauthenticatedAttributes = (AttributeSet) unauthAttr.clone();
    }
    this.encryptedDigest = encryptedDigest;
  }


  /**
   * Constructs and streams in SignerInfo
   * (version 1 or 3).
   * @param in input stream of CMS <i>SignerInfo</i>
   * @exception java.io.IOException if an I/O error occurs
   */
  public CMSSignerInfo (InputStream in)
    throws IOException {
    input (in);
  }


  /**
   * Constructs and signs version 3 <code>SignerInfo</code>.
   * @param contentInfo content info to sign
   * @param authenticatedAttributes authenticated attributes
   * @param signerPrivateKey signer's private key
   * @param signer signer's certificate
   * @param digestAlgID digest algorithm identifier
   * (e.g. {@link oracle.security.crypto.core.AlgID#sha1} or
   * {@link oracle.security.crypto.core.AlgID#md5})
   * @param digestEncryptionAlgID digest encryption algorithm identifier
   * (e.g. {@link oracle.security.crypto.core.AlgID#rsaEncryption})
   * @param unauthenticatedAttributes unauthenticated attributes
   * @param use64BitSPKI use the 64-bit instead of the 160-bit
   * subject public key identifier
   * @exception oracle.security.crypto.core.InvalidKeyException invalid
   * key exception
   * @exception oracle.security.crypto.core.SignatureException invalid
   * signature exception
   * @exception oracle.security.crypto.core.AlgorithmIdentifierException
   * algorithm ID exception
   */
  public CMSSignerInfo(CMSContentInfo contentInfo,
                       AttributeSet authenticatedAttributes,
                       PrivateKey signerPrivateKey,
                       X509 signer,
                       AlgorithmIdentifier digestAlgID,
                       AlgorithmIdentifier digestEncryptionAlgID,
                       AttributeSet unauthenticatedAttributes,
                       boolean use64BitSPKI)
    throws InvalidKeyException,
           SignatureException,
           AlgorithmIdentifierException {

    // Version 3 identifies the signer by subject public key identifier. signerIASN stays null, so
    // getIssuer and getSerialNo return null.
    version = new ASN1Integer(3L);

    if (use64BitSPKI) {
      signerSPKI = CMSUtils.generateSPKI64(signer);
    }
    else { // 160-bit
      signerSPKI = CMSUtils.generateSPKI160(signer);
    }

    this.digestAlgID = digestAlgID;
    this.digestEncryptionAlgID = digestEncryptionAlgID;
    if (authenticatedAttributes != null) {
      this.authenticatedAttributes = (AttributeSet) authenticatedAttributes.clone();
    }
    if (unauthenticatedAttributes != null) {
      this.unauthenticatedAttributes = (AttributeSet) unauthenticatedAttributes.clone();
    }

    MessageDigest MD = MessageDigest.getInstance(digestAlgID);

    byte[] digest = null;

    if (contentInfo == null) {
      throw new IllegalArgumentException("Null Content Info");
    }
    // This constructor does not check the content type: a null content is digested as zero bytes
    // for any type.
    byte[] exposedContent = contentInfo.getExposedContent();
    if (exposedContent == null) {
      exposedContent = new byte[0];
    }
    digest = MD.computeDigest(exposedContent);

    // Same attribute rule as in the version 1 signing constructor.
    if (
        !contentInfo.getContentType().equals(CMS.id_data) ||
        authenticatedAttributes != null
        ) {
      if (authenticatedAttributes == null) {
        this.authenticatedAttributes =
          new AttributeSet();
      }
      this.authenticatedAttributes
        .addAttribute(CMS.id_contentType, contentInfo.getContentType());
      this.authenticatedAttributes
        .addAttribute(CMS.id_messageDigest, new ASN1OctetString(digest));

      // recompute digest over the encoded authenticated attributes
      digest = MD.computeDigest
        (Utils.toBytes(this.authenticatedAttributes));
    }

    /*
     * For RSA, the DER-encoded DigestInfo (digest algorithm identifier
     * plus message digest) is used as the input to the signature.
     */
    if (digestEncryptionAlgID.equals(AlgID.rsaEncryption)) {
      digest = Utils.toBytes(new DigestInfo(digestAlgID, digest));
    }

    Signature S = Signature.getInstance(signerPrivateKey);
    S.setHash(digest);
    encryptedDigest = S.sign();
  }

  /**
   * Returns signer's issuer and serial number (Version 1 only).
   */
  IssuerAndSerialNo getIASN() {
    return signerIASN;
  }


  /**
   * Returns signer's subject public key identifier (Version 3 only).
   */
  byte[] getSPKI() {
    return signerSPKI;
  }


  /**
   * Returns signer's issuer name (Version 1 only).
   */
  public X500Name getIssuer() {
    // Version 3 signer infos have no issuer and serial number, so this getter and getSerialNo
    // return null for them.
    if (signerIASN != null) {
      return signerIASN.getIssuer();
    }
    return null;
  }


  /**
   * Returns signer's certificate serial number (Version 1 only).
   */
  public BigInteger getSerialNo() {
    if (signerIASN != null) {
      return signerIASN.getSerialNo();
    }
    return null;
  }


  /**
   * Returns signer's CMS signed attributes, same as
   * {@link oracle.security.crypto.cms.CMSSignerInfo#getAuthenticatedAttributes
   *        getAuthenticatedAttributes}.
   */
  public AttributeSet getSignedAttributes() {
    return authenticatedAttributes;
  }


  /**
   * Returns signer's CMS unsigned attributes, same as
   * {@link oracle.security.crypto.cms.CMSSignerInfo#getUnauthenticatedAttributes
   *        getUnauthenticatedAttributes}.
   */
  public AttributeSet getUnsignedAttributes() {
    return unauthenticatedAttributes;
  }


  /**
   * Returns signer's CMS authenticated attributes.
   */
  public AttributeSet getAuthenticatedAttributes() {
    return authenticatedAttributes;
  }


  /**
   * Returns signer's CMS unauthenticated attributes.
   */
  public AttributeSet getUnauthenticatedAttributes() {
    return unauthenticatedAttributes;
  }


  /**
   * Adds a new attribute to the CMS signer info unauthenticated attributes.
   */
  public void addUnsignedAttribute(Attribute attr) {
    // A null attribute is ignored, and the set is created on first use.
    if (attr != null) {
      if (unauthenticatedAttributes == null) {
        unauthenticatedAttributes = new AttributeSet();
      }
      unauthenticatedAttributes.addAttribute(attr);
      update();
    }
  }


  /**
   * Returns signer's digest algorithm ID
   * (e.g. {@link oracle.security.crypto.core.AlgID#sha1} or
   * {@link oracle.security.crypto.core.AlgID#md5}).
   */
  public AlgorithmIdentifier getDigestAlgID() {
    return digestAlgID;
  }


  /**
   * Returns signer's digest encryption algorithm ID
   * (e.g. {@link oracle.security.crypto.core.AlgID#rsaEncryption}).
   */
  public AlgorithmIdentifier getDigestEncryptionAlgID() {
    return digestEncryptionAlgID;
  }


  /**
   * Returns signer's encrypted digest.
   */
  public byte[] getEncryptedDigest() {
    return encryptedDigest;
  }


  /**
   * Returns <code>true</code> if version 3 (SPKI),
   * or <code>false</code> if version 1 (Issuer and Serial Number).
   */
  public boolean isSPKI() {
    // The version is inferred from whether an SPKI is present, not read from the version field;
    // the encoder follows the same rule.
    return (signerSPKI != null);
  }


  /**
   * Returns version number.
   */
  public BigInteger getVersionNumber() {
    return version.getValue();
  }


  /**
   * Returns version number.
   */
  public ASN1Integer getVersion() {
    return version;
  }


  /**
   * Pretty prints signer.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("issuer = \"");
    buf.append(getIssuer());
    buf.append("\", serial number = ");
    buf.append(getSerialNo());
    buf.append("spki = \"");
    buf.append(Utils.toHexString(getSPKI()) +"\"");
    if (authenticatedAttributes != null) {
      buf.append(", "+Utils.plural(authenticatedAttributes.size(),
                              "authenticated attribute"));
    }
    if (unauthenticatedAttributes != null) {
      buf.append(", "+Utils.plural(unauthenticatedAttributes.size(),
                              "unauthenticated attribute"));
    }
    // Both algorithm IDs must be non-null here, or toString throws NullPointerException.
    buf.append(", digest alg OID = "+digestAlgID.getOID());
    buf.append(", digest encryption alg OID = "+digestEncryptionAlgID.getOID());
    buf.append(", encrypted digest = "+Utils.toHexString(encryptedDigest));
    return buf.toString();
  }


  /**
   * The hash is taken over the output of output(), which uses the cached encoding in contents
   * while that is set.
   */
  public int hashCode() {
    try {
      UnsyncByteArrayOutputStream buffer =
        new UnsyncByteArrayOutputStream();
      output(buffer);
      return (new String(buffer.toByteArray()).hashCode());
    }
    catch(IOException e) {
      throw new StreamableOutputException(e.toString());
    }
  }


  /**
   * Two signer infos are equal when their encodings are; no field-by-field comparison is made.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof CMSSignerInfo)) {
      return false;
    }
    return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((CMSSignerInfo) obj));
  }


  public void verifySignature(CMSContentInfo contentInfo, PublicKey key)
    throws AuthenticationException {

    if (contentInfo == null) {
      throw new IllegalArgumentException("Null Content Info");
    }

    byte digest[];
    byte[] exposedContent = contentInfo.getExposedContent();

    // Content may be absent only for id-data; in that case it is digested as zero bytes, matching
    // the signing constructors.
    if (exposedContent == null && !contentInfo.getContentType().equals(CMS.id_data)) {
      throw(new AuthenticationException
            ("Content missing."));
    }

    try {
      MessageDigest MD = MessageDigest.getInstance(digestAlgID);

      if (exposedContent == null) {
        digest = MD.computeDigest(new byte[0]);
      }
      else {
        digest = MD.computeDigest(exposedContent);
      }
    }
    catch (AlgorithmIdentifierException e) {
      throw(new AuthenticationException(e.toString()));
    }

    verifySignature (digest, contentInfo.getContentType(), key);
  }


  /**
   * The digest passed in is the content digest. With signed attributes it must match the
   * messageDigest attribute and is then replaced by a digest of the attribute set. Without them it
   * is used as the signed value itself.
   */
  void verifySignature(byte[] digest, ASN1ObjectID contentType, PublicKey key)
    throws AuthenticationException {

    try {
      // Without signed attributes the content digest itself is what was signed, which the signing
      // constructors allow only for id-data.
      if (authenticatedAttributes == null) {
        if (!contentType.equals(CMS.id_data)) {
          throw(new AuthenticationException
          ("Content type is not 'data', but authenticated attributes are missing."));
        }
      }
      else {
        ASN1ObjectID cType;

        try {
          Vector contentTypes =
            authenticatedAttributes.getAttributeValues(CMS.id_contentType);
          if (contentTypes == null) {
            throw(new AuthenticationException
              ("The 'contentType' attribute is missing"));
          }
          // The contentType attribute must hold exactly one value, and that value must be an
          // object ID equal to the content type being verified.
          if (contentTypes.size() != 1) {
            throw (new AuthenticationException
              ("The 'contentType' attribute is not single valued"));
          }
          cType = (ASN1ObjectID) contentTypes.elementAt(0);
        }
        catch (ClassCastException e) {
          throw(new AuthenticationException
            ("The value of the 'contentType' attribute has the wrong type"));
        }
        if (!cType.equals(contentType)) {
          throw(new AuthenticationException
            ("The value of the 'contentType' attribute is incorrect"));
        }

        byte[] messageDigest;

        try {
          Vector messageDigests =
            authenticatedAttributes.getAttributeValues(CMS.id_messageDigest);
          if (messageDigests == null) {
            throw(new AuthenticationException
              ("The 'messageDigest' attribute is missing"));
          }
          if (messageDigests.size() != 1) {
            throw(new AuthenticationException
              ("The 'messageDigest' attribute is not single valued"));
          }
          messageDigest =
            ((ASN1OctetString) messageDigests.elementAt(0)).getValue();
        }
        catch (ClassCastException e) {
          throw(new AuthenticationException
            ("The value of the 'messageDigest' attribute has the wrong type"));
        }
        // The content digest must equal the messageDigest attribute before the signature is
        // checked against the digest of the attribute set.
        if (!Utils.areEqual(digest, messageDigest)) {
          throw(new AuthenticationException
            ("The value of the 'messageDigest' attribute is incorrect"));
        }

        // compute digest over the encoded authenticated attributes
        MessageDigest MD = MessageDigest.getInstance(digestAlgID);
        // The digest here must be taken over the same Utils.toBytes encoding of the attribute set
        // that the signing constructors digest.
        digest = MD.computeDigest
          (Utils.toBytes(authenticatedAttributes));
      }

      /*
       * For RSA, the DER-encoded DigestInfo (digest algorithm identifier
       * plus message digest) is used as the input to the signature.
       */
      if (digestEncryptionAlgID.equals(AlgID.rsaEncryption)) {
        digest = Utils.toBytes(new DigestInfo(digestAlgID, digest));
      }

      // The key decides the signature algorithm; the stored signature and the prepared hash are
      // loaded before verify.
      Signature S = Signature.getInstance(key);
      S.setSigBytes(encryptedDigest);
      S.setHash(digest);
      if (!S.verify()) {
        throw(new AuthenticationException("Signature is invalid"));
      }
    }
    catch (AlgorithmIdentifierException e) {
      throw(new AuthenticationException(e.toString()));
    }
  }


    /**
     * This variant first decrypts encryptedDigest with the symmetric key ksek, using PKCS5
     * padding, and treats the result as the signature bytes. The digest is used as given, with no
     * attribute checks and no DigestInfo wrapping, so the caller must pass exactly the value that
     * was signed.
     */
    void verifySignature(byte[] digest, PublicKey key,
                         SymmetricKey ksek,
                         AlgorithmIdentifier keyEncryptionAlgID)
      throws AuthenticationException {
      try {
          Cipher C = Cipher.getInstance(keyEncryptionAlgID,
                                        ksek,
                                        Padding.PKCS5);

          byte[] sigBytes = C.decrypt(encryptedDigest, true);
          C.erase();
          Signature S = Signature.getInstance(key);
          S.setSigBytes(sigBytes);
          S.setHash(digest);
          if (!S.verify()) {
              throw(new AuthenticationException("Signature is invalid"));
          }
      }
      catch (CipherException e) {
          throw(new AuthenticationException(e.toString()));
      }
      catch (InvalidKeyException e) {
          throw(new AuthenticationException(e.toString()));
      }
      catch (AlgorithmIdentifierException e) {
          throw(new AuthenticationException(e.toString()));
      }
    }


  /**
   * Inputs signer <i>SignerInfo</i> (version 1 or 3).
   * @param in input stream of <i>SignerInfo</i>
   * @exception java.io.IOException if an I/O error occurs
   */

  public void input (InputStream in) throws IOException {

    ASN1SequenceInputStream ASN1in = new ASN1SequenceInputStream (in);

    // Only versions 1 and 3 are accepted; the exception reports 1 as the expected version.
    version = new ASN1Integer(ASN1in);
    if (!version.equals(1) && !version.equals(3)) {
      throw(new VersionException(version.getValue(), 1));
    }

    // Version 3 carries the signer's SPKI as [0] IMPLICIT OCTET STRING. The tag is rewritten to
    // the universal OCTET STRING tag 4 so the ordinary parser accepts it.
    if (version.equals(3)) {
      if (ASN1in.getCurrentTag() != 0) {
        throw(new IOException("Version 3 SignerInfo Expected Tag [0]"));
      }
      // read the implicitly tagged value as an OCTET STRING
      ASN1in.setCurrentTag(4);
      signerSPKI = new ASN1OctetString(ASN1in).getValue();
    }
    else {
      signerIASN = new IssuerAndSerialNo (ASN1in);
    }

    digestAlgID = new AlgorithmIdentifier (ASN1in);
    // A [0] tag after the digest algorithm marks authenticated attributes, which are re-tagged as
    // a universal SET (17) before parsing. Any other tag means there are none, and the next
    // element is the digest encryption algorithm.
    if (ASN1in.getCurrentTag() == 0) {
      // read the implicitly tagged value as a SET
      ASN1in.setCurrentTag(17);
      authenticatedAttributes = new AttributeSet(ASN1in);
    }
    else {
      authenticatedAttributes = null;
    }
    digestEncryptionAlgID = new AlgorithmIdentifier (ASN1in);
    encryptedDigest = (new ASN1OctetString (ASN1in)).getValue();

    // The only element allowed after the encrypted digest is the [1] unauthenticated attribute
    // set; anything else is rejected.
    if (ASN1in.hasMoreData()) {
      if (ASN1in.getCurrentTag() != 1) {
        throw(new ASN1FormatException
              ("unauthenticatedAttributes with Tag [1] expected"));
      }
      ASN1in.setCurrentTag(17);
      unauthenticatedAttributes = new AttributeSet(ASN1in);
    }
    else {
      unauthenticatedAttributes = null;
    }

    // Closes the sequence stream and then drops any cached encoding, since input may overwrite an
    // object that was already encoded.
    ASN1in.terminate();
    update();
  }


  /**
   * Outputs signer <i>SignerInfo</i> (version 1 or 3).
   * @param out output stream for <i>SignerInfo</i>
   * @exception java.io.IOException if an I/O error occurs
   */
  public void output (OutputStream out) throws IOException {
    toASN1Sequence().output(out);
  }


  /**
   * Returns length of signer <i>SignerInfo</i>.
   */
  public int length () {
    return toASN1Sequence().length();
  }


  private void update() {
    // mark ASN.1 encoding for update
    contents = null;
  }


  /**
   * Compiles {@link #contents contents} into ASN.1 format.
   */
  private ASN1Sequence toASN1Sequence() {
    // The encoding is built once and reused until update() clears it. The version written comes
    // from whether signerSPKI is set, not from the version field.
    if (contents == null) {
      ASN1Sequence seq = new ASN1Sequence();
      if (signerSPKI != null) {
        seq.addElement(new ASN1Integer(3L));
        seq.addElement(ASN1Utils.addImplicitTag
                       (new ASN1OctetString(signerSPKI), 0));
      }
      else {
        seq.addElement(new ASN1Integer(1L));
        seq.addElement(signerIASN);
      }

      seq.addElement(digestAlgID);
      if (authenticatedAttributes != null) {
        ASN1GenericConstructed tagged = new ASN1GenericConstructed
          (authenticatedAttributes.toASN1Set().elements(), 0);
        tagged.setEncodingType(2);
        seq.addElement(tagged);
      }
      seq.addElement(digestEncryptionAlgID);
      seq.addElement(new ASN1OctetString(encryptedDigest));
      // Unauthenticated attributes are written with tag [1], which is what input expects after the
      // encrypted digest.
      if (unauthenticatedAttributes != null) {
        seq.addElement(new ASN1GenericConstructed
          (unauthenticatedAttributes.toASN1Set().elements(), 1));
      }
      contents = seq;
    }
    return contents;
  }


}
