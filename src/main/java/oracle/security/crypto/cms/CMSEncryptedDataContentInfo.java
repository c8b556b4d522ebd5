package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.Cipher;
import oracle.security.crypto.core.CipherException;
import oracle.security.crypto.core.InvalidKeyException;
import oracle.security.crypto.core.Padding;
import oracle.security.crypto.core.SymmetricKey;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * This class represents a Cryptographic Message Syntax "EncryptedData"
 * object. It is encapsulated as CMS ContentInfo objects by the CMS
 * EncryptedData content type.
 *
 * The CMS EncryptedData object represents an encapsulated object that is to be
 * decrypted using a symmetric encryption algorithm and symmetric key.
 *
 * <BLOCKQUOTE><PRE>
 * EncryptedData ::= SEQUENCE {
 *   version                  CMSVersion,
 *   encryptedContentInfo     EncryptedContentInfo,
 *   unprotectedAttrs         [1] IMPLICIT UnprotectedAttributes
 *                            OPTIONAL }
 *
 * </PRE></BLOCKQUOTE>
 * @see EncryptedContentInfo
 */
public class CMSEncryptedDataContentInfo extends CMSContentInfo
{
  /**
   * CMS version, 0 when there are no unprotected attributes and 2 when there are. It is recomputed
   * on every encoding and checked on decoding.
   */
  private ASN1Integer           version;
  private EncryptedContentInfo  eci;
  private AttributeSet          unprotectedAttributes;
  /**
   * Set by writeDetached, or by inputContent when id-data content arrives with no encrypted bytes.
   */
  private boolean               writeDetached = false;
  /**
   * Cached DER encoding. Null means it must be rebuilt; update() clears it after every change.
   */
  private byte[]                exposedContent = null;

  /**
   * Create an empty CMS EncryptedData object.
   */
  public CMSEncryptedDataContentInfo()
  {
    // Leaves version and eci null. The object must be filled by input before getters or encoding
    // are used; until then getExposedContent returns null.
    super(CMS.id_encryptedData);
  }

  /**
   * Create a CMS EncryptedData object with no unprotected attributes.
   * @param objectToEncrypt The content that is to be enclosed by this
   * EncryptedData object
   * @param contentKey The symmetric key to be used in to encrypt the
   * content given the algorithm that is given
   * @param contentEncryptionAlgID The symmetric encryption algorithm
   * to be used to encrypt the contents
   * @exception CipherException The Java cryptography classes can not
   * handle the symmetric encryption operation
   * @exception AlgorithmIdentifierException The specified algorithm is
   * unknown.
   * @exception InvalidKeyException The specified symmetric key is
   * invalid and can not be used in the requested algorithm
   */
  public CMSEncryptedDataContentInfo( CMSContentInfo     objectToEncrypt,
                                      SymmetricKey       contentKey,
                                      AlgorithmIdentifier contentEncryptionAlgID)
                   throws CipherException, AlgorithmIdentifierException,
                          InvalidKeyException
  {
    this(objectToEncrypt, 
         contentKey,
         contentEncryptionAlgID,
         null);
  }

  /**
   * Create a CMS EncryptedData object with provided unprotected attributes.
   * @param objectToEncrypt The content that is to be enclosed by this
   * EncryptedData object
   * @param contentKey The symmetric key to be used to encrypt the
   * content given the algorithm that is given
   * @param contentEncryptionAlgID The symmetric encryption algorithm
   * to be used to encrypt the content
   * @param unprotectedAttributes The unprotected attributes to be added
   * to this EncryptedData object
   * @exception CipherException The Java cryptography classes can not
   * handle the symmetric encryption operation
   * @exception AlgorithmIdentifierException The specified algorithm is
   * unknown.
   * @exception InvalidKeyException The specified symmetric key is
   * invalid and can not be used in the requested algorithm
   */
  public CMSEncryptedDataContentInfo( CMSContentInfo    objectToEncrypt,
                                      SymmetricKey      contentKey,
                                      AlgorithmIdentifier contentEncryptionAlgID,
                                      AttributeSet      unprotectedAttributes)
                   throws CipherException, AlgorithmIdentifierException,
                          InvalidKeyException
  {
    super(CMS.id_encryptedData);

    // Rejects null before any cipher is created, so a bad argument never costs a key setup.
    if (objectToEncrypt == null)
      throw new IllegalArgumentException("Null Content Info");

    // Padding is always PKCS5. The content is encrypted during construction, so key and algorithm
    // errors surface from this constructor.
    Cipher contentCipher = Cipher.getInstance(contentEncryptionAlgID,
                                              contentKey,
                                              Padding.PKCS5);

    eci = new EncryptedContentInfo(objectToEncrypt, contentCipher);

    this.unprotectedAttributes = unprotectedAttributes;
    // CMS rule: version 2 only when unprotected attributes are present, otherwise 0. The same rule
    // is applied again when encoding.
    if (unprotectedAttributes == null)
      this.version = new ASN1Integer(0L);
    else
      this.version = new ASN1Integer(2L);
  }

  /**
   * Decode a CMS EncryptedData object from the supplied <b>InputStream</b>.
   * Content of the CMS EncryptedData object can be determined using the
   * <b>getEnclosed</b> method given the symmetric encryption key that was used
   * to encrypt the contents.
   * @param data An <b>InputStream</b> supplying the complete and correct
   * ASN.1 Distinguished Encoding Rules (DER) encoded CMS EncryptedData
   * object.
   * @exception IOException The ASN.1 encoding of the EncryptedData object
   * contains an invalid or unsupported data structure.
   */
  public CMSEncryptedDataContentInfo( InputStream data)
                                     throws IOException
  {
    super(CMS.id_encryptedData);
    input(data);
  }

  /**
   * Indicate whether this object should be output in a detached
   * form, that is without the actual encrypted content within the
   * boundaries of the main SEQUENCE.
   */
  public void writeDetached(boolean detach)
  {
    writeDetached = detach;
    // The flag is passed to the enclosed EncryptedContentInfo, which decides what it writes.
    // update() then drops the cached encoding so the change shows up on the next output.
    eci.writeDetached(detach);
    update();
  }

  /**
   * Indicate whether this object is in detached form, that is by a
   * lack of the actual encrypted content within the boundaries of the main SEQUENCE in the ASN1 encoded
   * object.
   */
  public boolean isDetached()
  {
    // Detached is judged only by the absence of encrypted bytes, not by the writeDetached flag.
    if (eci.getEncryptedContent() == null)
      return true;

    return false;
  }

  /**
   * Set the exposed content for this CMSEncryptedDataContentInfo object. The 
   * exposed content is the DER encoding of the ASN1 that this object
   * represents.
   */
  protected void setExposedContent(byte[] data)
  {
    exposedContent = data;
  }

  /**
   * Get the exposed content within this CMSEncryptedDataContentInfo object.
   * If the exposed content is not set it will be created from the objects
   * contents.
   */
  protected byte[] getExposedContent()
  {
    // Builds the encoding once and reuses it until update() clears the cache.
    if (exposedContent == null) {
      if (eci == null)
        return null;

      try {
        UnsyncByteArrayOutputStream uba = new UnsyncByteArrayOutputStream();

        // The version is recomputed here because setUnprotectedAttributes can add or remove
        // attributes after construction.
        if (unprotectedAttributes == null)
          this.version = new ASN1Integer(0L);
        else
          this.version = new ASN1Integer(2L);

        // the structure of our CMS/encrypted-data is as follows:
        // CMSVersion, EncryptedContentInfo, [Unprotected Attrs]
        // CMSVersion is the version number of this object
        // EncryptedContentInfo is itself a sequence.
        // [UnprotectedAttrs] is an optional and implicit set of attributes
        version.output(uba);
        eci.output(uba);
        // The SET is written with IMPLICIT tag [1] in place of its own tag. inputContent reverses
        // this by retagging to SET (0x11) before parsing.
        if (unprotectedAttributes != null) {
          ((ASN1GenericConstructed) ASN1Utils.addImplicitTag(unprotectedAttributes, 0x01)).output(uba);
        }

        // now we will create the header for this sequence
        byte []ba = uba.toByteArray();
        // The header is built after the body because DER needs the exact length first. For
        // example, a 200-byte body needs the long-form length 81 C8 after the tag.
        byte hd[] = Utils.toBytes(ASN1Sequence.makeHeader(ba.length));
        FixedByteArrayOutputStream out = new FixedByteArrayOutputStream( hd.length + ba.length );
        out.write( hd, 0, hd.length );
        out.write( ba, 0, ba.length );
        exposedContent = out.toByteArray();
      }
      catch( IOException e ) {
        // getExposedContent declares no checked exceptions, so I/O failures are rethrown
        // unchecked.
        throw new StreamableOutputException(e.toString());
      }
      catch (NullPointerException npe)
      {
        // A field left null, as after the empty constructor, is reported as an uninitialized
        // object.
        throw new StreamableOutputException("CMS Object is not initialized: "
                                   + npe.toString());
      }
    }

    return exposedContent;
  }

  /**
   * Get the ASN.1 Object Identifier that identifies the type of content
   * that is enclosed in this CMS EncryptedData object.
   */
  public ASN1ObjectID getEnclosedContentType()
  {
    return eci.getContentType();
  }

  /**
   * Get the AlgorithmIdentifier used to encode the CONTENT
   * of the enclosed CMS object.
   */
  public AlgorithmIdentifier getContentEncryptionAlgID()
  {
    return eci.getContentEncryptionAlgID();
  }


  /**
   * Get the encoded and encrypted content of the enclosed CMS object. 
   */
  public byte[] getEncryptedContent()
  {
    return eci.getEncryptedContent();
  }


  /**
   * Get the version number for this CMS EncryptedData object.
   */
  public BigInteger getVersionNumber()
  {
    return version.getValue();
  }

  /**
   * Get the VERSION number for this object
   */
  public ASN1Integer getVersion()
  {
    return version;
  }

  /**
   * Get the Unprotected Attributes which are a set of unauthenticated
   * values. Will return null if no unprotected attributes are present in
   * this object.
   */
  public AttributeSet getUnprotectedAttributes()
  {
    return unprotectedAttributes;
  }

  /**
   * Set the unprotected Attributes which are a set of unauthenticated values
   * that can be placed in the encrypted data object.
   * @param unprotectedAttributes The unprotected Attributes (Optional)
   */
  public void setUnprotectedAttributes(AttributeSet unprotectedAttributes)
  {
    this.unprotectedAttributes = unprotectedAttributes;
    update();
  }

  /**
   * Get a simple string representation of the contents of this CMS
   * EncryptedData object.
   */
  public String toString()
  {
    String externalStatus;

    if (isDetached())
      externalStatus = "Detached ";
    else
      externalStatus = "";

    StringBuffer sb = new StringBuffer(externalStatus + "CMS 'encrypted-data' object\n");
    sb.append("Version: ");
    sb.append(this.getVersion().intValue());
    sb.append("\n");
    sb.append(this.eci);
    sb.append("Unprotected Attributes: ");
    sb.append(unprotectedAttributes==null?"Missing\n":"Present\n");

    return sb.toString();
  }

  /**
   * Determine whether two CMS.EncryptedData objects are equal by comparing
   * the hash codes of their encodings.
   */
  public boolean equals(Object other)
  {
    if ((other==null) || (other instanceof CMSEncryptedDataContentInfo) != true)
      return false;

    return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((CMSEncryptedDataContentInfo)other));
  }

  public int hashCode()
  {
    try 
    {
      UnsyncByteArrayOutputStream baos = new UnsyncByteArrayOutputStream();
      output(baos);
      // The hash covers the whole output encoding, which equals compares.
      return new String(baos.toByteArray()).hashCode();
    } 
    catch (IOException ioe) 
    {
      throw new StreamableOutputException(ioe.toString());
    }
  }

  /**
   * Set the encrypted content of the enclosed object.
   * @param objectToEncrypt The encrypted content
   */
  public void setEnclosed(byte[] objectToEncrypt)
  {
    eci.setEncryptedContent(objectToEncrypt);
    // Stores the bytes as given, without encrypting them. update() then forces the cached encoding
    // to be rebuilt.
    update();
  }

  /**
   * Get the object enclosed in this CMS EncryptedData object. 
   * @param contentKey The symmetric key to be used to decrypt the
   * content.
   */
  public CMSContentInfo getEnclosed(SymmetricKey contentKey)
                       throws AlgorithmIdentifierException,
                              InvalidKeyException,
                              CipherException, InvalidInputException
  {
    return eci.getDecryptedContentInfo(contentKey);
  }

  /**
   * Input the actual elements that make up the EncryptedData
   * object.
   */
  protected void inputContent(InputStream data) throws IOException
  {
    ASN1SequenceInputStream s1_in = new ASN1SequenceInputStream(data);

    version = new ASN1Integer(s1_in);
    // Only versions 0 and 2 are accepted. Anything else fails before EncryptedContentInfo is read.
    if (!(version.equals(0) || version.equals(2)))
      throw new VersionException("Expected Version 0 or 2 "
                                 + "But Got "
                                 + version.getValue());

    eci = new EncryptedContentInfo(s1_in);

    // Version 2 requires the attribute set. Its absence, or a tag other than [1], is rejected.
    if (version.equals(2)) {
      if (!s1_in.hasMoreData())
        throw new InvalidInputException(
          "Version 2 - Expected Unprotected Attributes");

      if (s1_in.getCurrentTag() != 1)
        throw new InvalidInputException(
          "Expected Unprotected Attributes IMPLICIT TAG [1]");
      // Replaces the IMPLICIT [1] tag with the universal SET tag so AttributeSet can parse the
      // element.
      s1_in.setCurrentTag( 0x11 );
      unprotectedAttributes = new AttributeSet(s1_in);
    }

    // Closes the EncryptedData SEQUENCE so the stream is positioned after it.
    s1_in.terminate();

    // Data content without encrypted content is treated as detached

    if (eci.getContentType().equals( CMS.id_data ) && (eci.getEncryptedContent() == null))
      writeDetached = true;
  }

  protected void update()
  {
    // The superclass update runs first, then the cached encoding is discarded so the next request
    // re-encodes.
    super.update();

    // Clear any existing content...
    exposedContent = null;
  }
}
