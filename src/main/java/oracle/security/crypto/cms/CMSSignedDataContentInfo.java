package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Set;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.Certificate;
import oracle.security.crypto.cert.CertificateTrustPolicy;
import oracle.security.crypto.cert.CertificateVerifier;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.core.InvalidKeyException;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.core.SignatureException;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
  CMS 'signed-data' Content Info.
 *
  This object contains signatures of some enclosed
  content and optionally, the content itself.
 *
  Contains: <ul>
    <li> version</li>
    <li> contentInfo (holds the content and its type).</li>
    <li> certificates (optional).</li>
    <li> crls (optional).</li>
    <li> signerInfo for all signers of the message content.</li></ul>
 *
 */

public class CMSSignedDataContentInfo extends CMSContentInfo {

  /**
   * Null means the certificates field is absent. Only the add methods or input create this vector,
   * and output writes the [0] field only when it is non-null.
   */
  private Vector certificates;
  private Vector crls;
  /**
   * Keys are the IssuerAndSerialNo for IASN signers, or the hex string of the SPKI identifier for
   * SPKI signers. Adding a signer under an existing key replaces the earlier entry.
   */
  private Hashtable sigTable;
  private CMSContentInfo contentInfo;
  private ASN1Integer version;
  /**
   * When true, the encapsulated content is written without the content itself, because
   * EncapsulatedContentInfo receives the inverse of this flag.
   */
  private boolean createExternalSignature;
  /**
   * This is the cached encoding from getExposedContent. update() clears it, so every mutator must
   * call update() or stale bytes are output.
   */
  private byte[] exposedContent;

  /**
   * Create an empty CMSSignedData content info.
   */
  public CMSSignedDataContentInfo () {
    // contentInfo, sigTable and version stay null until input fills them.
    super(CMS.id_signedData);
    createExternalSignature = false;
    exposedContent = null;
  }

  /**
   * Create a CMSSignedData content info.
   *
   * @param content - The content to be enclosed.
   */
  public CMSSignedDataContentInfo (CMSContentInfo content) {
    super(CMS.id_signedData);

    if (content == null) {
      throw new IllegalArgumentException("Null Content Info");
    }
    contentInfo = content;
    sigTable = new Hashtable();
    createExternalSignature = false;
    exposedContent = null;
  }

  /**
   * Read a CMSSignedData content info.
   *
   * @param input - Stream containing data to be read.
   */
  public CMSSignedDataContentInfo (InputStream input)
                                                throws IOException {
    super(CMS.id_signedData);
    input(input);
  }
  
  protected void setExposedContent(byte[] content) {
    exposedContent = content;
  }
  
  /**
   * Builds the body: version, digest algorithm set, encapsulated content, [0] certificates, [1]
   * CRLs and signer infos. It then prefixes a SEQUENCE header. The result is cached until update()
   * runs.
   */
  protected byte[] getExposedContent() {
    if (exposedContent==null) {
      if (contentInfo==null) {
        return null;
      }
      try {
        UnsyncByteArrayOutputStream byteOut = 
          new UnsyncByteArrayOutputStream();

        // Version 1 is used only if no signer is SPKI, every certificate is X509 and the content
        // type is id-data. Otherwise version 3 is used; for example, one SPKI signer gives 3.
        boolean useVersion1 = true;
        if (sigTable != null) {
          Enumeration sigs = sigTable.elements();
          // The loop stops as soon as one signer forces version 3.
          while (sigs.hasMoreElements()&&useVersion1) {
            CMSSignerInfo si = (CMSSignerInfo)sigs.nextElement();
            if (si.isSPKI()) {
              useVersion1 = false;
            }
          }
        }
        if (certificates != null) {
          if (useVersion1) { 
            Enumeration certs = certificates.elements();
            while (certs.hasMoreElements()&&useVersion1) 
            {
              Certificate x = (Certificate)certs.nextElement();
              
              if (!(x instanceof X509))  {
                useVersion1 = false;
              }
            }
          }
        }
        if (useVersion1) {
          // Non-data content forces version 3 even when all signers and certificates qualify for
          // version 1.
          if (!contentInfo.getContentType().equals(CMS.id_data)) {
            useVersion1 = false;
          }
        }  
  
        if (useVersion1) {
          version = new ASN1Integer(1L);
        } else {
          version = new ASN1Integer(3L);
        }
        version.output(byteOut);
        
        // Keying by algorithm identifier removes duplicates, so two signers using the same digest
        // yield one entry. The value is only a placeholder, and the set order follows the table
        // rather than signer order.
        Hashtable algTable = new Hashtable();
        Enumeration signers = sigTable.elements();
        while (signers.hasMoreElements()) {
          CMSSignerInfo si = (CMSSignerInfo) signers.nextElement();
          algTable.put(si.getDigestAlgID(), "NOTHING");
        }
        (new ASN1Set(algTable.keys())).output(byteOut);
  
        (new EncapsulatedContentInfo(contentInfo, !createExternalSignature)).
          output(byteOut);
          
        // Implicit tags [0] for certificates and [1] for CRLs. An empty but non-null vector still
        // writes an empty field.
        if (certificates != null) {
          ASN1GenericConstructed.outputValue(byteOut, 
                         (new ASN1Set(certificates)).elements(), 0);
        }
        if (crls != null) {
          ASN1GenericConstructed.outputValue(byteOut,
                         (new ASN1Set(crls)).elements(), 1);
        }
        // Signer infos are written in the table's enumeration order, not in the order they were
        // added.
        new ASN1Set(sigTable.elements()).output(byteOut);
        byte[] bytes = byteOut.toByteArray();
      
        // The header needs the body length, so the whole body is buffered first. The final buffer
        // is sized exactly header plus body.
        byte[] hbytes = Utils.
            toBytes(ASN1Sequence.makeHeader(bytes.length));
        FixedByteArrayOutputStream out = 
          new FixedByteArrayOutputStream(hbytes.length + bytes.length);
        out.write(hbytes, 0, hbytes.length);
        out.write(bytes, 0, bytes.length);
        exposedContent = out.toByteArray();
      } catch (IOException e) {
        throw new StreamableOutputException(e.toString());
      } catch (NullPointerException e) {
        throw new StreamableOutputException
          ("CMS Object is not initialized: " + e.toString());
      }
    }
    return exposedContent;
  }
  
  /**
   * Accessor
   *
   * @return true if <code>this</code> encloses content but contains
   *         no signatures.
   */
  public boolean isDegenerate() {
    // Degenerate means content is present and there are no signers. Without content the object is
    // never degenerate.
    if (contentInfo == null) {
      return false;
    }
    if (sigTable.size()==0) {
      return true;
    }
    return false;
  }

  /**
   * Accessor
   *
   * @return true if <code>this</code> contains or will contain an 
   *         external signature.
   */
  public boolean isExternalSignature() {
    // This is true only when there is at least one signature and the enclosed content is detached.
    if (contentInfo == null) {
      return false;
    }
    if (sigTable.size()==0) {
      return false;
    }
    return contentInfo.isDetached();
  }

  /**
   * Indicate if an external signature should be created when the current
   * content is signed.
   *
   * @param write - true if the content info should be updated to act as 
   *                containing an external signature after the next signing
   *                operation.
   */
  public void writeExternalSignature(boolean write) {
    createExternalSignature = write;
    // Clears the cached encoding so the next output honours the new flag.
    update();
  }

  /**
   * Accessor
   *
   * @return true if <code>this</code> contains or will contain a
   *                detached signature.
   */
  public boolean isDetached() {
    // With no content at all, the object counts as detached.
    if (contentInfo == null) {
      return true;
    }
    ASN1ObjectID contentType = contentInfo.getContentType();
      
    // Enclosed CMS structures of these types are always reported as embedded, whatever their own
    // detached state.
    if (contentType.equals(CMS.id_digestedData) ||
        contentType.equals(CMS.id_signedData) ||
        contentType.equals(CMS.id_ct_authData) ||
        contentType.equals(CMS.id_encryptedData) ||
        contentType.equals(CMS.id_envelopedData)) {
      return false;
    }
    return contentInfo.isDetached();
  }

  /**
   * Set the enclosed object.
   *
   * @param ci - The enclosed object.
   */
  public void setEnclosed(CMSContentInfo ci) {
    if (ci == null) {
      throw new IllegalArgumentException("Null Content Info");
    }
    contentInfo = ci;
    update();
  }

  /**
   * Accessor
   *
   * @return The signed CMS object enclosed in <code>this</code>.
   */
  public CMSContentInfo getEnclosed() {
    return contentInfo;
  }

  /**
   * Get the OID that indicates the type of the enclosed data object.
   *
   * @return The OID representing the type of the data after it is
   *         unwrapped (possibly unsigned, etc.).
   */
  public ASN1ObjectID getEnclosedContentType() {
    // Requires enclosed content.
    return contentInfo.getContentType();
  }

  /**
   * Get the BigInteger representation of the CMS object's version number.
   *
   * @return The BigInteger representation of the version number.
   */
  public java.math.BigInteger getVersionNumber() {
    // version is set only by getExposedContent or by reading input, and is null before either has
    // run.
    return version.getValue();
  }

  /**
   * Get the ASN1Integer representation of the CMS object's version number.
   *
   * @return The ASN1Integer representation of the version number.
   */
  public ASN1Integer getVersion() {
    return version;
  }

  /**
   * Return an enumeration of the content signer infos.
   *
   * @return <code>this</code> signer info enumeration.
   */
  public Enumeration signers() {
    return sigTable.elements();
  }

  /**
   * Get a String representation of this CMS object.
   *
   * @return The String representation.
   */
  public String toString() {
    // Degenerate objects get only this short description.
    if (isDegenerate()) {
      return "degenerate CMS 'signed-data' object";
    }
    String d = isDetached() ? " Detached " : "";
    String g = isDegenerate() ? " Degenerate " : "";
    String e = isExternalSignature() ? " ExternalSignature " : "";
    StringBuffer s = new StringBuffer(d + g + e +
                          "CMS 'signedData' object, encloses \n");
    
    s.append(contentInfo.toString());
    // The version is set when the encoding is built or input is read.
    getExposedContent();
    s.append("Version: " + version.intValue() + "\n");
    s.append(", " + Utils.plural(sigTable.size(), "signature"));
    if (certificates != null) {
      s.append(", " + Utils.plural(certificates.size(), "certificate"));
    }
    if (crls != null) {
      s.append(", " + Utils.plural(crls.size(), "CRL"));
    }
    return s.toString();
  }

  /**
   * Request the certificates enclosed in <code>this</code>.
   *
   * @return A <code>Vector</code> containing the decoded certificates.
   * Will be <b>null</b> if the signature did not contain any certificates.
   */
  public Vector getCertificates() {
    return certificates;
  }

  /**
   * Accessor
   *
   * @return Certificate revocation list enclosed in <code>this</code>.
   */
  public Vector getCRLs() {
    return crls;
  }

  /**
   * Obtain the <code>CMSSignerInfo</code> for a specific signer.
   *
   * @param certificate - The certificate to search for.
   *
   * @return The <code>CMSSignerInfo</code> object associated with the
   *         specified signer.
   *
   * @throws  AlgorithmIdentifierException if appropriate certificate 
   *                                       was found, but its algorithm
   *                                       identifier was not recognized.
   * @throws  UnknownSignerException if the signer was not represented
   *                                       in this signed-data object.
   */
  public CMSSignerInfo getSignerInfo(X509 certificate)
                      throws AlgorithmIdentifierException,
                             UnknownSignerException {
    // The lookup order is IASN, then the 160-bit SPKI identifier, then the 64-bit one. The SPKI
    // keys are hex strings, matching how addSignerInfo and inputContent store them.
    CMSSignerInfo si = 
      (CMSSignerInfo) sigTable.get(new IssuerAndSerialNo(certificate));
  
    if (si == null) {
      si = (CMSSignerInfo) 
        sigTable.get(Utils.toHexString(
          CMSUtils.generateSPKI160(certificate)));
    }
    if (si == null) {
      si = (CMSSignerInfo) 
        sigTable.get(Utils.toHexString(
         CMSUtils.generateSPKI64(certificate)));
    }
    if (si == null) {
      throw new UnknownSignerException("Signer is not present");
    }
    return si;
  }

    /**
     * Calculate/return the hash code of this object.
     *
     * @return A hash code value.
     */
  public int hashCode() {
    // The hash is taken over the full encoding, which is rebuilt on each call. The bytes are
    // turned into a String with the platform default charset.
    try {
    UnsyncByteArrayOutputStream bos = new UnsyncByteArrayOutputStream();
    output(bos);
    return new String(bos.toByteArray()).hashCode();
    }
    catch (IOException e) {
      throw new StreamableOutputException(e.toString());
    }
  }

    /**
     * Compare an object to <code>this</code>.
     *
     * @param obj - The object to compare.
     *
     * @return true if <code>obj</code> is equal to <code>this</code>.
     */
  public boolean equals(Object obj) {
    if (!(obj instanceof CMSSignedDataContentInfo)) {
      return false;
    }
    // Equality is decided by comparing the two encodings.
    return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((CMSSignedDataContentInfo) obj));
  }

  /**
   * Add a certificate to this signed-data object.
   *
   * @param cert - The certificate to be added.
   */
  public void addCertificate(X509 cert) {
    if (certificates == null) {
      certificates = new Vector();
    }
    // Duplicates are not checked. update() drops the cached encoding.
    certificates.addElement(cert);
    update();
  }

  /**
   * Add a certificate revocation list to this signed-data object.
   *
   * @param crl - The certificate revocation list to be added.
   */
  public void addCRL(CRL crl) {
    if (crls == null) {
      crls = new Vector();
    }
    crls.addElement(crl);
    update();
  }

  /**
   * Add a certificate vector to this signed-data object.
   *
   * @param c - <code>Vector</code> of certificates to be added.
   */
  public void addCertificates(Vector c) {
    // A null vector is ignored and does not trigger update(). Elements are not type-checked; any
    // non-X509 element later forces version 3.
    if (c != null) {
      if (certificates == null) {
        certificates = new Vector();
      }
      int size = c.size();
    
      for (int i = 0; i < size; i++) {
        certificates.addElement(c.elementAt(i));
      }
      update();
    }
  }
  
  /**
   * Add a certificate revocation list vector to this signed-data object.
   *
   * @param c - <code>Vector</code> of CRL to be added.
   */
  public void addCRLs(Vector c) {
    if (c != null) {
      if (crls == null) {
        crls = new Vector();
      }
      int size = c.size();
    
      for (int i = 0; i < size; i++) {
        crls.addElement(c.elementAt(i));
      }
      update();
    }
  }

  /**
   * Add a signature to this Signed Data Object.
   *
   * @param signedAttributes - <code>AttributeSet</code> of authenticated
   *        attributes to include with the signature.
   * @param signingKey - The <code>PrivateKey</code> to use to create
   *        the signature.
   * @param subject - The <code>X509</code> certificate of the subject
   *        (owner) of <code>signingKey</code>.
   * @param digestAlgID - The <code>AlgorithmIdentifier</code> of the
   *        digest algorithm to use.
   * @param algorithmID - The OID in <code>AlgorithmIdentifier</code> form
   *        which determines the signature algorithm to use.
   * @param unsignedAttributes - <code>AttributeSet</code> of unauthenticated
   *        attributes to include with the signature.
   *
   * @throws  InvalidKeyException if <code>signingKey</code> is
   *                              invalid or corrupt.
   * @throws  SignatureException if some problem occurred in signing this
   *                              signed-data.
   * @throws  AlgorithmIdentifierException if the algorithm declared by
   *           <code>algorithmID</code> is not supported.
   */
  public void addSignature(AttributeSet signedAttributes,
                           PrivateKey signingKey,
                           X509 subject,
                           AlgorithmIdentifier digestAlgID,
                           AlgorithmIdentifier algorithmID,
                           AttributeSet unsignedAttributes)
                       throws InvalidKeyException,
                              SignatureException,
                              AlgorithmIdentifierException {

    // The signature is computed over the current contentInfo, so content must be set before
    // signing.
    CMSSignerInfo signer = new CMSSignerInfo(contentInfo,
                                             signedAttributes,
                                             signingKey,
                                             subject,
                                             digestAlgID,
                                             algorithmID,
                                             unsignedAttributes);
    addSignerInfo(subject, signer);
  }
  
  public void addSignature(AttributeSet signedAttributes,
                           PrivateKey signingKey,
                           X509 subject,
                           AlgorithmIdentifier digestAlgID,
                           AlgorithmIdentifier algorithmID,
                           AttributeSet unsignedAttributes,
                           boolean externalSignature)
                       throws InvalidKeyException,
                              SignatureException,
                              AlgorithmIdentifierException {

    CMSSignerInfo signer = new CMSSignerInfo(contentInfo,
                                             signedAttributes,
                                             signingKey,
                                             subject,
                                             digestAlgID,
                                             algorithmID,
                                             unsignedAttributes,
                                             externalSignature);
    addSignerInfo(subject, signer);
  }

  /**
   * Add a signer information to this signed-data object.
   *
   * @param cert - The signer certificate.
   * @param signerInfo - <code>CMSSignerInfo</code> to be added.
   */
  public void addSignerInfo(X509 cert, CMSSignerInfo signerInfo)
      throws AlgorithmIdentifierException
  {
    // SPKI signers are keyed by hex string so getSignerInfo can find them. Re-adding the same
    // signer replaces the old entry.
    if (signerInfo.isSPKI()) {
      sigTable.put(Utils.toHexString(signerInfo.getSPKI()), signerInfo);
    } else {
      sigTable.put(signerInfo.getIASN(), signerInfo);
    }
    update();
  }

  /**
   * Verify the signature of a specific signer against any enclosed
   * signed content.
   *
   * @param cert - The signer certificate to use for verifying the signature.
   *
   * @throws AuthenticationException if signature cannot be verified.
   * @throws  AlgorithmIdentifierException if appropriate certificate was
   *                                  found, but its algorithm
   *                                  identifier was not recognized.
   * @throws  UnknownSignerException if the certificate does not exist.
   */
  public void verifySignature(X509 cert)
                throws AuthenticationException,
                       AlgorithmIdentifierException,
                       UnknownSignerException {
    verifySignature(cert, contentInfo);
  }

  /**
   * Alternatively specify a digested object to verify.
   *
   * @param cert - The signer certificate to use for verifying the signature.
   * @param contentToVerify - The content to calculate the signature over.
   *
   * @throws  AuthenticationException if signature cannot be verified.
   * @throws  AlgorithmIdentifierException if appropriate certificate 
   *                                       was found, but its
   *                                       algorithm identifier was not
   *                                       recognized.
   * @throws  UnknownSignerException if the certificate does not exist.
   */
  public void verifySignature(X509 cert, CMSContentInfo contentToVerify)
                throws AuthenticationException,
                       AlgorithmIdentifierException,
                       UnknownSignerException {
    CMSSignerInfo si = getSignerInfo(cert);

    si.verifySignature(contentToVerify, cert.getPublicKey());
  }

  /**
   * Verify the signature of a signer using a <{@link CertificateTrustPolicy}>
   * to construct a <{@link CertificateVerifier}> for searching through the
   * certificates included with this signature.
   *
   * @param policyToUse - The policy used to construct a certificate verifier.
   *
   * @throws  AuthenticationException if signature cannot be verified.
   */
  public void verify(CertificateTrustPolicy policyToUse)
                throws AuthenticationException {
    verify(policyToUse, contentInfo);
  }
  
  /**
   * Alternatively specify an object to verify.
   *
   * @param policyToUse - The policy used to construct a certificate verifier.
   * @param contentToVerify - The content to calculate the signature over.
   *
   * @throws  AuthenticationException if signature cannot be verified.
   */
  public void verify(CertificateTrustPolicy policyToUse,
                     CMSContentInfo contentToVerify)
                throws AuthenticationException {
    // The first signer that has a valid certification path and whose signature verifies ends the
    // search successfully.
    AuthenticationException ae = null;
    CertificateVerifier verifier = 
                 policyToUse.makeCertificateVerifier(certificates, crls);
    Enumeration signers = signers();

    while (signers.hasMoreElements()) {
      CMSSignerInfo si = (CMSSignerInfo) signers.nextElement();
      try {
        X509 signer = verifier.getValidCertificate(
          si.getIASN());
            
        // No certification path for this signer, so it is skipped without recording an error.
        if (signer == null) {
          continue;
        } 
        si.verifySignature(contentToVerify, signer.getPublicKey());
        return;     
      } catch (AuthenticationException e) {
        ae = e;
      }
    }
    
    // If we get here, no signature could be verified.  The exception
    // from the last signer that failed prevails; if none failed, no
    // signer had a certification path.
    if (ae == null) {
      throw new AuthenticationException
        ("Contains no signatures for which a certification " +
         "path could be found.");
    }
    throw ae;
  }

  /**
   * Fields are read in the fixed SignedData order: version, digest algorithms, encapsulated
   * content, optional [0] and [1], and signer infos.
   */
  protected void inputContent(InputStream inStream) throws IOException {
    ASN1SequenceInputStream sd_in = new ASN1SequenceInputStream(inStream);
    version = new ASN1Integer(sd_in);
    // Only versions 1 and 3 are accepted.
    if(!(version.equals(1)||version.equals(3)))
      throw new VersionException("Expected Version 1 or 3 But Got " + 
                                 version.getValue());
  
    // The digest algorithm set is not kept. getExposedContent rebuilds it from the signer infos.
    ASN1SetInputStream digs_in = new ASN1SetInputStream(sd_in);
    digs_in.terminate(true);
  
    EncapsulatedContentInfo eci = new EncapsulatedContentInfo(sd_in);
    contentInfo = eci.getCMSContentInfo();
  
    // implicit [0] certificates, re-tagged as a SET (17)
    if (sd_in.getCurrentTag() == 0) {
      // ASN1SetInputStream reads a universal SET, so the implicit tag is replaced before it is
      // opened.
      sd_in.setCurrentTag(17);
      certificates = new Vector();
      ASN1SetInputStream certs_in = new ASN1SetInputStream(sd_in);
    
      while (certs_in.hasMoreData()) {
        certificates.addElement(new X509(certs_in));
      }
      certs_in.terminate();
    } else {
      // Absence yields null rather than an empty vector, so output omits the field again.
      certificates = null;
    }
    // implicit [1] crls, re-tagged as a SET (17)
    if (sd_in.getCurrentTag() == 1) {
      sd_in.setCurrentTag(17);
      crls = new Vector();
      ASN1SetInputStream crls_in = new ASN1SetInputStream(sd_in);
    
      while (crls_in.hasMoreData()) {
        crls.addElement(new CRL(crls_in));
      }
      crls_in.terminate();
    } else {
      crls = null;
    }
    // The table is rebuilt from scratch on each input.
    sigTable = new Hashtable();
    ASN1SetInputStream sigs_in = new ASN1SetInputStream(sd_in);
  
    while (sigs_in.hasMoreData()) {
      CMSSignerInfo signer = new CMSSignerInfo(sigs_in);
      // A version 1 signer must be keyed by IASN and any other version by SPKI. The key formats
      // match those used by addSignerInfo.
      if (signer.getVersion().equals(1)) {
        if (signer.getIASN()==null) {
          throw new InvalidInputException(
            "signed-data Version 1 must contain IASN as signer identifier");
        }
        sigTable.put(signer.getIASN(), signer);
      } else {
        if (signer.getSPKI()==null) {
          throw new InvalidInputException(
            "signed-data Version 3 must contain SPKI as signer identifier");
        }
        sigTable.put(Utils.toHexString(signer.getSPKI()), signer);
      }
    }
    sigs_in.terminate();
    sd_in.terminate();
    // Detached input content keeps the re-encoded object external as well.
    if (contentInfo.isDetached()) {
      createExternalSignature = true;
    }
  }
  
  /**
   * Every mutation must come through here so the cached encoding is discarded.
   */
  protected void update() {
    super.update();
    exposedContent = null;
  }
}
