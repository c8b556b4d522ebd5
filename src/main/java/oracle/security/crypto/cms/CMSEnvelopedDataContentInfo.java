package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Set;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.Cipher;
import oracle.security.crypto.core.CipherException;
import oracle.security.crypto.core.InvalidKeyException;
import oracle.security.crypto.core.Padding;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.core.SymmetricKey;
import oracle.security.crypto.core.SymmetricKeyGenerator;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * Class for representing CMS data enclosed in a envelopedData object. This
 * class permits accessing and creating CMS-encoded objects of the type
 * <code>EnvelopedData</code>:
 * <pre>
 *     EnvelopedData ::= SEQUENCE {
 *         version CMSVersion,
 *         originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *         recipientInfos RecipientInfos,
 *         encryptedContentInfo EncryptedContentInfo,
 *         unprotectedAttrs [1] IMPLICIT AttributeSet OPTIONAL }
 * <pre>
 *  which is defined in <i>RSA Security Inc. PKCS #7, v1.5,
 *  An Encryption Standard for CMS Protected Data</i> as </br>
 *  <pre>
 *    EnvelopedData ::= SEQUENCE {
 *      version Version,
 *      recipientInfos RecipientInfos,
 *      encryptedContentInfo EncryptedContentInfo }
 *  </pre>
 *  <p>
 *  <p>
 *  A class for generating, parsing and storing information about an
 *  <code>EnvelopedData</code> object. Support is provided for CMS
 *  <code>KEKRecipientInfo</code> and <code>KeyTransRecipientInfo</code> 
 *  structures, as well as any encryption algorithm than can be represented
 *  by an AlgorithmIdentifier. Permits the generation of detached or
 *  enveloped contents
 *  </p>
 */

public class CMSEnvelopedDataContentInfo extends CMSContentInfo {

  private ASN1Integer                version;
  private OriginatorInfo             origInfo;
  /**
   * Keys depend on the source: IssuerAndSerialNo, the SPKI as a hex String, or the
   * CMSKEKRecipientInfoSpec itself. Putting an
   * entry under an existing key replaces the earlier recipient. Enumeration order is not insertion
   * order, so recipients are encoded in table order.
   */
  private Hashtable                  recipTable;
  private EncryptedContentInfo       eci;
  private AttributeSet               unprotectedAttributes;

  /**
   * Set only by the (CMSContentInfo, AlgorithmIdentifier) constructor. Every addRecipient wraps
   * this key, so recipients can only be added to an object built that way.
   */
  private SymmetricKey               contentEncryptionKey;
  private boolean                    writeDetached = false;
  /**
   * Cached DER encoding of the whole EnvelopedData. update() clears it, so every mutator must call
   * update().
   */
  private byte[]                     exposedContent = null;


  /**
   * Default constructor for a new, empty CMSEnvelopedDataContentInfo object.
   * Permits eventually adding recipients to the 
   * CMSEnvolopedDataContentInfo.
   */
  public CMSEnvelopedDataContentInfo() {
    super(CMS.id_envelopedData);
  }


  /** 
   * Constructs a CMSEnvelopedDataContentInfo to contain a
   * single CMSContentInfo. A new symmetric key is generated
   * using the specified algID. The newly generated key
   * is not wrapped, however; only those entities that are explicitly
   * added into the CMS object at this point will be able to process
   * the newly created CMSEnvelopedData object. Any other entities
   * will not be able to process the envelopedData
   * @param contentInfo The data to be enveloped, represented by
   * a <code>CMSContentInfo</code>
   * @param algID An algorithm selection. Any encryption algorithm may
   * be used, as long as it may be represented by an 
   * <code>AlgorithmIdentifier</code>.
   * @exception CipherException General Error on Algorithm Id Specified
   * @exception AlgorithmIdentifierException The algorithm id specified
   * is not supported by the system or is an Invalid parameter.
   */
  public CMSEnvelopedDataContentInfo(CMSContentInfo contentInfo,
                                     AlgorithmIdentifier algID)
                 throws CipherException, 
                        AlgorithmIdentifierException {

    super(CMS.id_envelopedData);

    Cipher cipher;

    if (contentInfo == null) {
      throw new IllegalArgumentException("Null Content Info");
    }
    else {

      // A fresh content encryption key is generated for each object. It is used with PKCS5 padding
      // and later wrapped once per added recipient.
      contentEncryptionKey = SymmetricKeyGenerator.getInstance(algID).generateKey();
      cipher = null;

      try {
        cipher = Cipher.getInstance(algID,contentEncryptionKey,Padding.PKCS5);
      }
      catch (InvalidKeyException ike) {
        // The key was just generated for algID, so a rejected key is reported as a cipher failure.
        throw new CipherException(ike.toString());
      }

      eci = new EncryptedContentInfo(contentInfo,cipher);
      // An empty table; the envelope has no recipients until addRecipient is called.
      recipTable = new Hashtable();
    }
  }


  /**
   * Constructs a CMSEnvelopedDataContentInfo from an InputStream.
   * The parsing is bootstrapped from the specified InputStream, which is
   * expected to contain the ASN.1 BER encoding of the new
   * CMSEnvelopedDataContentInfo.
   * @param is An InputStream containing ASN.1 BER-encoded data representing
   * a CMS EnvelopedData Object.
   * @exception IOException Initialization failed.
   * @exception StreamableInputException Invalid Input Stream
   * @exception VersionException An unknown, or incompatible, version 
   * CMS object was encountered. Versions 0 and 2 are accepted.
   */

  public CMSEnvelopedDataContentInfo(InputStream is) 
                 throws IOException {
    super(CMS.id_envelopedData);
    // input() drives the parse into inputContent below, which fills every field except
    // contentEncryptionKey.
    input(is);
  }

  /**
   * @return true If the CMS object is detached
   */

  public boolean isDetached() {

    // Detached means no encrypted content octets are carried. This is the state after parsing such
    // input or after writeDetached(true).
    if (eci.getEncryptedContent() == null) {
      return true;
    }
    else {
      return false;
    }
  }

  
  /*
   * set contents cached in memory to save parsing on access
   */

  protected void setExposedContent(byte[] contents) {
    // Installs an encoding without re-encoding; the next update() discards it.
    exposedContent = contents;
  }


  /*
   * return contents cached in memory
   */

  protected byte[] getExposedContent() {
    
    // Version 0 only when there is no originator info, every recipient is version 0 and there are
    // no unprotected attributes; otherwise 2. For example, one version 0 key-transport recipient
    // gives 0; adding a KEK recipient (version 4) gives 2.
    boolean v0 = true;
    CMSRecipientInfo ri;
    CMSKEKRecipientInfo kri;
    UnsyncByteArrayOutputStream contentStream;
    Enumeration elements;

    if (exposedContent == null) {

      // With no encrypted content info there is nothing to encode, as for an object from the
      // default constructor.
      if (eci == null) {
        return null;
      }

      try {

        // Output content to byte array
      
        contentStream = new UnsyncByteArrayOutputStream();       

        // Determine the appropriate CMS version
      
        if (origInfo != null) { v0 = false; }
        if (v0) {
          elements = recipTable.elements();
          // Stops at the first recipient whose version is not 0.
          while (v0 && elements.hasMoreElements()) {
            if (!((CMSRecipientInfo) elements.nextElement()).getVersion().equals(0)) {
              v0 = false;
            }
          }
        }
        if (unprotectedAttributes != null) {
          v0 = false;
        }
        if (v0) {
          // The chosen version is stored on the object, so getVersion reflects the last encoding.
          version = new ASN1Integer(0L);
        }
        else {
          version = new ASN1Integer(2L);
        }

        // Output to byte stream

        version.output(contentStream);    
        if (origInfo != null) {
          ((ASN1GenericConstructed) ASN1Utils.addImplicitTag(origInfo,0)).output(contentStream);
        }
        {
          ASN1Set recipSet = new ASN1Set();
          elements = recipTable.elements();
          while (elements.hasMoreElements()) {
            ri =  (CMSRecipientInfo) elements.nextElement();
            if (ri instanceof CMSKeyTransRecipientInfo) {
              // A key-transport entry must carry version 0 or 2 to be written untagged in the set.
              if (ri.getVersion().equals(0) ||
                  ri.getVersion().equals(2)) {
                recipSet.addElement(ri);
              }
              else {
                throw new IOException("Version 0/2 but Not KeyTransportRecipientInfo");
              }
            }
            else {
              if (ri instanceof CMSKEKRecipientInfo) {
                kri = (CMSKEKRecipientInfo) ri;
                // A KEK entry must be version 4. It is written with implicit context tag [2] to
                // tell it apart from key-transport entries in the set.
                if (!kri.getVersion().equals(4)) {
                  throw new IOException("Version 4 but Not KEKRecipientInfo");
                }
                recipSet.addElement((ASN1GenericConstructed) 
                                    ASN1Utils.addImplicitTag(kri,
                                                             2));
              }
              else {
                // Only key-transport and KEK recipient types can be encoded.
                throw new IOException("Unknown/Unsupported RecipientInfo ");
              }
            }
          }
          recipSet.output(contentStream);
        }
        // The encrypted content info follows the recipient set, as the EnvelopedData field order
        // requires.
        eci.output(contentStream);
        if (unprotectedAttributes !=  null) {
          ((ASN1GenericConstructed) ASN1Utils.addImplicitTag(unprotectedAttributes, 1)).output(contentStream);
        }

        // Derive the final encoding and cache it

        {
          byte[] contents = contentStream.toByteArray();
          // The body is written first so its length is known before the SEQUENCE header is built.
          // The output buffer is sized to exactly header plus body.
          byte[] header = Utils.toBytes(ASN1Sequence.makeHeader(contents.length));
          FixedByteArrayOutputStream byteOutputStream = 
                       new FixedByteArrayOutputStream(header.length + contents.length);
          byteOutputStream.write(header, 0, header.length);
          byteOutputStream.write(contents, 0, contents.length);
          exposedContent = byteOutputStream.toByteArray();
        }

      }
      catch (IOException ioe) {   
        throw new StreamableOutputException(ioe.toString());
      }
      catch (NullPointerException e) {
        // A field still null during encoding, such as a recipient table that was never created, is
        // reported as a stream error.
        throw new StreamableOutputException("CMS Object is not initialized: "  + e.toString());
      }
    }
      
    return exposedContent;  
  }

  /**
   * Returns the value of the CMSVersion Number for this enveloped data
   * object, as expressed within the BER-encoding.
   * @return BigInteger The version number 0 or 2
   */

  public BigInteger getVersionNumber() {
    // version is null on a newly constructed object until the first encoding or a parse has set
    // it.
    return version.getValue();
    }
  /**
   * Returns the ASN.1-BER Version
   * identifier for this EnvelopedData object.
   * @return ASN1Integer The actual version number.
   */

  public ASN1Integer getVersion() {
    return version;
  }

  /**
   * Returns the ASN.1-BER Object ID of the contents
   * currently enclosed within this EnvelopedData object.
   * @return ASN1ObjectID The safe contents type telling
   * what is stored in this container.
   */

  public ASN1ObjectID getEnclosedContentType() {
    return eci.getContentType();
  }

  /**
   * Returns the encryption algorithm piece of the object identifier
   * and parameters for the specified EnvelopedData message.
   * @return AlgortithmIdentifier
   */

  public AlgorithmIdentifier getContentEncryptionAlgID() {
    return eci.getContentEncryptionAlgID();
  }

  /**
   * Returns a String format of this CMS enveloped data object.
   */

  public String toString() {

    StringBuffer buffer = new StringBuffer();
    // The version is set when the encoding is built or input is read.
    getExposedContent();
    buffer.append("Version: " + version.intValue() + "\n");
    if (isDetached()) {
      buffer.append("detached CMS 'envelopedData' object\n");
    }
    else {
      buffer.append("CMS 'envelopedData' object, encloses " + eci.toString() + ", " + 
                    Utils.plural(recipTable.size(), "recipient") + "\n");
    }

    {
      Enumeration elements;
      CMSRecipientInfo ri;
      elements = recipTable.elements();
      while(elements.hasMoreElements()) {
        ri = (CMSRecipientInfo) elements.nextElement();
        buffer.append("RecipientInfo: " + ri.toString());
      }
    }

    return(buffer.toString());
  }

  /**
   * Returns an enumeration of the recipient records in the CMS object.
   * This information may be used to obtain the index information for
   * the recipients in the CMS object.
   * @return Enumeration The records.
   */

  public Enumeration recipients() {
    return recipTable.elements();
  }

  /**
   * Hashes the full output encoding. The bytes go through a String built with the platform default
   * charset, so hash values may differ between platforms.
   */
  public int hashCode() {

    int fastHash = 0;
    UnsyncByteArrayOutputStream contentStream;
    
    try {
      
      // Output content to byte array
      
      contentStream = new UnsyncByteArrayOutputStream();       
      
      // Output to byte stream
      
      output(contentStream);
      
      // Derive a hash value
      
      fastHash = new String(contentStream.toByteArray()).hashCode();
    }
    catch (IOException e) {   
      throw new StreamableOutputException(e.toString());
    }
    
    return fastHash;
  }
  
  public boolean equals(Object obj) {
    if (!(obj instanceof CMSEnvelopedDataContentInfo)) {
      return false;
    }
    else {
      CMSEnvelopedDataContentInfo edci = (CMSEnvelopedDataContentInfo) obj;
      // Equality is decided by comparing the two encodings.
      if (Utils.areEqual(Utils.toBytes(this), Utils.toBytes(edci))) {
        return true;
      }
      else {
        return false;
      }
    }
  }
  
  /**
   * Support an option to set detached content on write
   * @param b true causes detached format to be written
   */
  
  public void writeDetached(boolean b) {
    writeDetached = b;
    // The flag is passed to the encrypted content info, which controls whether content octets are
    // written. update() drops the cached encoding built with the old setting.
    eci.writeDetached(writeDetached);
    update();
  }


  /**
   * Sets the encrypted content. Used to
   * attach an encrypted content to this object.
   * If not set, attached content will not be added. It can
   * still be added later.
   * @param b A byte[] of previously encrypted data.
   */

  public void setEnclosed(byte[] b) {

    if (b == null) {
      throw new IllegalArgumentException("Null Original Encrypted Content");
    }
    else {
      // The supplied bytes are stored as already encrypted; no encryption is done here.
      eci.setEncryptedContent(b);
      update();
    }
  }

  /**
   * Adds a IssuerAndSerialNo-specified RecipientInfo entry. This
   * entry identifies the certificate of an intended recipient of
   * this EnvelopedData object. 
   * @param rc The recipient's X509 cert
   * @param algID Which public key algorithm will be used to wrap
   * the CEK
   * @exception AlgorithmIdentifierException The specified public
   * key algorithm could not be used (with its specified parameters)
   * to wrap the key
   * @see #addRecipient(CMSRecipientInfoSpec)
   */

  public void addRecipient(X509 rc, 
                           AlgorithmIdentifier algID) 
                 throws AlgorithmIdentifierException,
                        CipherException,
                        InvalidKeyException {
    if (rc == null) {
      throw new IllegalArgumentException("Null Recipient Certificate");
    }
    else {
      // The recipient is keyed by issuer and serial number. getEnclosed(PrivateKey, X509) tries
      // this key first.
      IssuerAndSerialNo iasno = new IssuerAndSerialNo(rc);
      recipTable.put(iasno, new CMSKeyTransRecipientInfo(contentEncryptionKey,
                                                         rc.getPublicKey(),
                                                         iasno,
                                                         algID));
      update();
    }
  }

  /**
   * Adds a SPKI-map specified recipient to this CMSEnvelopedDataContentInfo.
   * @param rc The recipient's X509 cert
   * @param algID The public key algorithm to be used.
   * @param getShort Whether the short (64-bit hash) form of a SPKI should
   * be used in the CMSEnvelopedDataContentInfo. When false, the 160-bit
   * form will be used.
   * @exception AlgorithmIdentifierException The specified public
   * key algorithm could not be used (with its specified parameters)
   * to wrap the key
   * @see #addRecipient(CMSRecipientInfoSpec)
   */

  public void addRecipient(X509 rc,
                           AlgorithmIdentifier algID,
                           boolean getShort)
                 throws AlgorithmIdentifierException,
                        CipherException,
                        InvalidKeyException {
    if (rc == null) {
      throw new IllegalArgumentException("Null Recipient Certificate");
    }
    else {
    byte[] spki = null;
    if (getShort) {
      // The 64-bit or 160-bit SPKI form is both the table key (as hex) and the identifier written
      // into the RecipientInfo.
      spki = CMSUtils.generateSPKI64(rc);
    }
    else {
      spki = CMSUtils.generateSPKI160(rc);
    }

      recipTable.put(Utils.toHexString(spki), new CMSKeyTransRecipientInfo(contentEncryptionKey,
                                                        rc.getPublicKey(),
                                                        spki,
                                                        algID));

      update();
    }
  }


  /**
   * Permits the addition of symmetric key-encrypting
   * recipients, as well as key transport recipients, to the securing of
   * the specified CMS Object.
   * @param spec A CMSRecipientInfoSpec specifying a particular
   * recipient by type and attribute information.
   * @see oracle.security.crypto.cms.CMSRecipientInfoSpec
   */

  public void addRecipient(CMSRecipientInfoSpec spec) 
                   throws AlgorithmIdentifierException,
                          CipherException,
                          InvalidInputException,
                          InvalidKeyException {

    if (spec instanceof CMSKeyTransRecipientInfoSpec) {
      // A spec without an SPKI identifies the recipient by issuer and serial number instead.
      if (((CMSKeyTransRecipientInfoSpec) spec).getSPKI() == null) {
        recipTable.put(((CMSKeyTransRecipientInfoSpec) spec).getIASN(),
                 new CMSKeyTransRecipientInfo(contentEncryptionKey,
                    ((CMSKeyTransRecipientInfoSpec) spec).getRecipientKey(),
                     ((CMSKeyTransRecipientInfoSpec) spec).getIASN(),
                     ((CMSKeyTransRecipientInfoSpec) spec).getKeyEncryptionAlgID()));
      }
      else {
        recipTable.put(Utils.toHexString(((CMSKeyTransRecipientInfoSpec) spec).getSPKI()),
                 new CMSKeyTransRecipientInfo(contentEncryptionKey,
                    ((CMSKeyTransRecipientInfoSpec) spec).getRecipientKey(),
                     ((CMSKeyTransRecipientInfoSpec) spec).getSPKI(),
                     ((CMSKeyTransRecipientInfoSpec) spec).getKeyEncryptionAlgID()));
      }
    }
    else {
      if (spec instanceof CMSKEKRecipientInfoSpec) {
        // The spec itself is the key, so a later lookup must build a spec that is equal to it.
        recipTable.put(spec, 
                 new CMSKEKRecipientInfo(contentEncryptionKey, 
                            (CMSKEKRecipientInfoSpec) spec));
      }
      else {
        throw new InvalidInputException("Unrecognized CMSRecipientInfo Type");
      }
    }

    update();
  }

  /**
   * Inserts an explicit RecipientInfo entry. This entry identifies
   * a particular key encryption key identifier value. As such, this entry
   * may be used to decrypt this <code>EnvelopedData</code> object by
   * a recipient in possession of the corresponding key encryption key.
   * @param algID AlgorithmIdentifier describing the key wrap
   * method to be used
   * @param kek SymmetricKey used to wrap the content encryption key
   * @param kekID The key encryption key identifier
   * @param kek_updated The date this key was last updated
   * @param other Other information associated with this key
   * @see oracle.security.crypto.core.SymmetricKey
   * @see #addRecipient(CMSRecipientInfoSpec)
   */

  public void addRecipient(AlgorithmIdentifier algID,
                           SymmetricKey kek, 
                           byte[] kekID,
                           Date kek_updated,
                           ASN1Sequence other) 
                   throws AlgorithmIdentifierException,
                          CipherException,
                          InvalidKeyException,
                          InvalidInputException {

    // Same as adding a CMSKEKRecipientInfoSpec through addRecipient(CMSRecipientInfoSpec).
    CMSKEKRecipientInfoSpec spec = new CMSKEKRecipientInfoSpec(algID, kek, kekID, kek_updated, other);
    recipTable.put(spec, 
                   new CMSKEKRecipientInfo(contentEncryptionKey, spec));
    update();
  }

  /**
   * Returns an opened envelope, exposing the content which
   * is enclosed within this EnvelopedData. Uses the supplied
   * key to extract the PSK. Checks the IssuerAndSerialNo
   * portion of the EnvelopedData structure for the specified
   * certificate, and extracts the ContentEncylptionKey from
   * the EnvelopedData object.
   * @param k The PrivateKey
   * @param rc The X509 Cert used
   * @exception AlgorithmIdentifierException The algorithm
   * support is unavailable in this system
   * @exception InvalidKeyException With the supplied PrivateKey
   * @exception CipherException Error in processing the CMS object
   * @exception UnknownRecipientException The specified certificate
   * is not one of those used by the CMS object.
   * @exception InvalidInputException The CMSEnvelopedDataContentInfo
   * contains one or more recipientInfos that are not recognized by
   * the system.
   */

  public CMSContentInfo getEnclosed(PrivateKey k,
                                    X509 rc) 
                   throws AlgorithmIdentifierException, 
                          InvalidKeyException,
                          CipherException, 
                          UnknownRecipientException, 
                          InvalidInputException 
  {

    CMSKeyTransRecipientInfo info;

    // Lookup order: issuer and serial number, then the 64-bit SPKI, then the 160-bit SPKI. The
    // SPKI keys are hex strings, as stored by addRecipient and inputContent.
    info = (CMSKeyTransRecipientInfo)
               recipTable.get(new IssuerAndSerialNo(rc));

    // If not found, try the 64-bit
    if (info == null) {
      info = (CMSKeyTransRecipientInfo) recipTable.get(Utils.toHexString(CMSUtils.generateSPKI64(rc)));
    }

    // If not found, try the 160-bit
    if (info == null) {
      info = (CMSKeyTransRecipientInfo) recipTable.get(Utils.toHexString(CMSUtils.generateSPKI160(rc)));
    }

    if (info == null) {
      throw new UnknownRecipientException("No matching RecipientInfo found");
    }
    else {
      // Unwraps the content encryption key with the private key, then decrypts the enclosed
      // content.
      return  eci.getDecryptedContentInfo(info.getContentEncryptionKey(k));
    }
  }

  /**
   * Returns an opened CMSContentInfo, using one of the 
   * kekId-identified RecipientInfo entries. Uses the 
   * supplied kek to extract the PSK. Search the EnvelopedData
   * refcords for a record with the supplied kekID. When one
   * is found, then the CEK is extracted and used to decrypt
   * the other content from the CMSEnvelopedDataContentInfo.
   * @param kek The key used to wrap the symmetric key
   * @param kekId The key identifier (KEKIdentifier as ASN.1-encoded
   * identifier carried in EnvelopedData object.
   * @exception AlgorithmIdentifierException The algorithm
   * support is unavailable in this system
   * @exception InvalidKeyException The key supplied
   * did not match the kek CMSEnvelopedDataContentInfo key identifier
   * @exception CipherException Error in processing the CMS object
   * @exception UnknownRecipientException The supplied key does
   * not have an entry in the CMS object
   */

  public CMSContentInfo getEnclosed(SymmetricKey kek,
                                    byte[] kekId)
                   throws AlgorithmIdentifierException, 
                          InvalidKeyException,
                          CipherException, 
                          UnknownRecipientException,
                          InvalidInputException
  {

    // Same as the full overload with no key date and no other key attribute.
    return getEnclosed(kek, kekId, null);
  }
  /**
   * @param kek The key used to wrap the symmetric key
   * @param kekId The key identifier (KEKIdentifier as ASN.1-encoded
   * identifier carried in EnvelopedData object.
   * @param kek_updated The date this key was last updated
   * @exception AlgorithmIdentifierException The algorithm
   * support is unavailable in this system
   * @exception InvalidKeyException The key supplied
   * did not match the kek CMSEnvelopedDataContentInfo key identifier
   * @exception CipherException Error in processing the CMS object
   * @exception UnknownRecipientException The supplied key does
   * not have an entry in the CMS object
   */

  public CMSContentInfo getEnclosed(SymmetricKey kek,
                                    byte[] kekId,
                                    Date kek_updated)
                   throws AlgorithmIdentifierException, 
                          InvalidKeyException,
                          CipherException, 
                          UnknownRecipientException,
                          InvalidInputException
  {
    return getEnclosed(kek, kekId, kek_updated, null);
  }
  /**
   * @param kek The key used to wrap the symmetric key
   * @param kekId The key identifier (KEKIdentifier as ASN.1-encoded
   * identifier carried in EnvelopedData object.
   * @param kek_updated The date this key was last updated
   * @param other Other information associated with this key
   * @exception AlgorithmIdentifierException The algorithm
   * support is unavailable in this system
   * @exception InvalidKeyException The key supplied
   * did not match the kek CMSEnvelopedDataContentInfo key identifier
   * @exception CipherException Error in processing the CMS object
   * @exception UnknownRecipientException The supplied key does
   * not have an entry in the CMS object
   */

  public CMSContentInfo getEnclosed(SymmetricKey kek,
                                    byte[] kekId,
                                    Date kek_updated,
                                    ASN1Sequence other)
                   throws AlgorithmIdentifierException, 
                          InvalidKeyException,
                          CipherException, 
                          UnknownRecipientException,
                          InvalidInputException
  {
    // Locate the required RecipientInfo
    {
      CMSKEKRecipientInfoSpec spec;
      CMSRecipientInfo info;

      // The lookup spec always names the 3DES key wrap algorithm. A match needs it to equal the
      // stored spec under CMSKEKRecipientInfoSpec equality, including the key date and other
      // attribute when they are given.
      spec = new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, kek, kekId);
      if (kek_updated != null) {
        spec.setKeyDate(kek_updated);
      }
      if (other != null) {
        spec.setOtherKeyAttribute(other);
      }

      info = (CMSRecipientInfo)
        recipTable.get(spec);

      if (info == null) {
        throw new UnknownRecipientException("No matching RecipientInfo Found");
      }
      else {
        // The lookup spec holds the KEK and is no longer needed once the entry is found.
        spec = null;

        // Derive and obtain the PSK

        if (info instanceof CMSKEKRecipientInfo) {
          CMSKEKRecipientInfo kekri = (CMSKEKRecipientInfo) info;
          return eci.getDecryptedContentInfo(kekri.getContentEncryptionKey(kek));
        }
        else {
          // The key found does not belong to a KEK recipient, so the KEK cannot unwrap it.
          throw new CipherException("RecipientInfo is not of type Key Encipherment");
        }
      }
    }
  }

  protected void inputContent(InputStream contentInputStream) throws IOException {

    ASN1SetInputStream setStream;
    ASN1SequenceInputStream seqStream;

    seqStream = new ASN1SequenceInputStream(contentInputStream);

    // Parse and use the CMSVersion Number

    version = new ASN1Integer(seqStream);
    // Only versions 0 and 2 are accepted; any other value stops parsing.
    if ((version.equals(0)) || (version.equals(2))) {
      ;
    }
    else {
      throw new VersionException("Expected Version 0 or 2 But Got " + version.getValue());
    }

    // May be implicitly tagged originator Info

    if (seqStream.getCurrentTag() == 0x00) {
      // Context tag [0] is implicit, so the tag is rewritten to SEQUENCE (0x10) before
      // OriginatorInfo parses it.
      seqStream.setCurrentTag(0x10);
      origInfo = new OriginatorInfo(seqStream);
    }
    else {
      origInfo = null;
    }

    // Need to hash these recipient records

    recipTable = new Hashtable();
    // Recipients are read until the set ends; an empty set leaves the table empty.
    setStream = new ASN1SetInputStream(seqStream);

    while (setStream.hasMoreData()) {

      CMSRecipientInfo ri;

      // Determine appropriate RecipientInfo type

      ri = CMSRecipientInfo.inputInstance(setStream);

      // Inserted into table based on information present
      //   in parsed data

      if (ri instanceof CMSKeyTransRecipientInfo) {
        CMSKeyTransRecipientInfo ktri = (CMSKeyTransRecipientInfo) ri;
        if (ktri.getSPKI() == null) {
          recipTable.put(ktri.getIASN(), ktri);
        }
        else {
          // SPKI keys are stored as hex strings so that lookups compare by value.
          recipTable.put(Utils.toHexString(ktri.getSPKI()), ktri);
        }
      }
      else {
        if (ri instanceof CMSKEKRecipientInfo) {
          CMSKEKRecipientInfo kekri = (CMSKEKRecipientInfo) ri;
          recipTable.put(kekri.getRecipientInfoSpec(), kekri);
        }
        else {
          // A recipient type other than key transport or KEK fails the whole parse.
          throw new IOException("Unknown CMSRecipientInfo Type");
        }
      }
    }

    setStream.terminate();
    eci = new EncryptedContentInfo(seqStream);
    if (seqStream.hasMoreData()) {
      // After the encrypted content info, only context tag [1] may follow.
      if (seqStream.getCurrentTag() != 0x01) {
        throw new IOException("Expected Unprotected Attributes");
      }
      else {
        // The implicit [1] tag is rewritten to SET (0x11) so AttributeSet can parse it.
        seqStream.setCurrentTag(0x11);
        unprotectedAttributes = new AttributeSet(seqStream);
      }
    }
    else {
      unprotectedAttributes = null;
    }
    seqStream.terminate();
    if (eci.getEncryptedContent() == null) {
      // Parsed input without content octets stays detached when it is written out again.
      writeDetached = true;
    }
  }

  /**
   * Returns the EncrypedContent OCTET STRING contained in a parsed ASN1
   * message.
   */
  public byte[] getEncryptedContent() {
    return eci.getEncryptedContent();
  }
  
  /**
   * Sets the originator info.
   * 
   */
  public void setOriginatorInfo(OriginatorInfo origInfo) {
    this.origInfo = origInfo;
    // Originator info forces version 2 at the next encoding.
    update();
  }

  /**
   * Returns the originator info if passed in EnvelopedData
   * content info.
   * 
   */
  public OriginatorInfo getOriginatorInfo() {
    return origInfo;
  }
  
  /**
   * Set unprotected attributes associated with Envelope.
   * 
   */
  public void setUnprotectedAttribs(AttributeSet unprotectedAttributes) {
    this.unprotectedAttributes = unprotectedAttributes;
    // Unprotected attributes force version 2 at the next encoding; null removes them.
    update();
  }

  /**
   * Returns the unprotected attributes if passed in EnvelopedData
   * content info.
   * 
   */
  public AttributeSet getUnprotectedAttribs() {
    return unprotectedAttributes;
  }

  protected void update() {
    super.update();
    // The parent's update runs first, then the cached encoding is dropped so the next access
    // encodes again.
    exposedContent = null;
  }
}
