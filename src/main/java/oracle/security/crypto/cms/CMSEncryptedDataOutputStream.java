package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.Cipher;
import oracle.security.crypto.core.CipherException;
import oracle.security.crypto.core.InvalidKeyException;
import oracle.security.crypto.core.Padding;
import oracle.security.crypto.core.SymmetricKey;

/**
 * The CMSEncryptedDataOutputStream is used by the CMS EncryptedData
 * "connector"
 * system to write EncryptedData objects onto another stream or
 * a CMSConnector.
 *
 * @see CMSEncryptedDataOutputConnector
 */
public class CMSEncryptedDataOutputStream extends CMSOutputStream
{
  private ASN1ObjectID       enclosedContentType;
  private Cipher             cipher;
  private ECIOutputStream    content_out;
  private AttributeSet       unprotectedAttributes;
  /**
   * Passed to ECIOutputStream.writeInitial. When false, the content is not encrypted.
   */
  private boolean            writeEncryptedOutput = true;
  /**
   * Decides whether the ContentInfo wrapper is written and how termination ends the output.
   */
  private boolean            writingToConnector;

  /**
   * Lets close call terminate at most once.
   */
  private boolean            terminated = false;

  /**
   * The preface is written lazily on the first write or terminate. After that the version and
   * content type are fixed.
   */
  private boolean            prefaceOutput = false;
  /**
   * Mount a general CMSEncryptedData output stream on
   * a standard output stream.
   *
   * If writing to an output connector the constructor alternative which
   * allows users to set the output type of the enclosed data should be used.
   * @param out The output stream to be connected
   * @param contentEncryptionKey the symmetric encryption key used to encrypt
   * the content in this message. Usually a symmetric content encryption key
   * that is used only for a single message. This key must be agreed to by both
   * sender and receiving parties.
   * @param contentEncryptionAlgID The symmetric encryption algorithm to use
   * in encrypting the data
   * @param enclosedContentType The ASN.1 Object Identifier that is to be used
   * to describe the contents of this encrypted data object.
   * @exception AlgorithmIdentifierException The Algorithm indentified by this
   * AlgorithmIdentifier is not supported by the underlying cryptographic 
   * provider or toolkit.
   * @exception InvalidKeyException The supplied symmetric content encryption
   * key was either invalid or not compatible with the specified algorithm.
   */
  public CMSEncryptedDataOutputStream( OutputStream         out,
                                       SymmetricKey          contentEncryptionKey,
                                       AlgorithmIdentifier   contentEncryptionAlgID,
                                       ASN1ObjectID          enclosedContentType)
                                           throws AlgorithmIdentifierException,
                                                  InvalidKeyException
  {
     this( out,
           contentEncryptionKey,
           contentEncryptionAlgID,
           enclosedContentType,
           null);
  }

  /**
   * Mount a general CMSEncryptedData output stream on
   * a standard output stream.
   *
   * If writing to an output connector the constructor alternative which
   * allows users to set the output type of the enclosed data should be used.
   * @param out The output stream to be connected
   * @param contentEncryptionKey the symmetric encryption key used to encrypt
   * the content in this message. Usually a symmetric content encryption key
   * that is used only for a single message. This key must be agreed to by both
   * sender and receiving parties.
   * @param contentEncryptionAlgID The symmetric encryption algorithm to use
   * in encrypting the data
   * @param enclosedContentType The ASN.1 Object Identifier that is to be used
   * to describe the contents of this encrypted data object.
   * @param unprotectedAttributes The set of unprotected attributes to be added
   * to this object.
   * @exception AlgorithmIdentifierException The Algorithm indentified by this
   * AlgorithmIdentifier is not supported by the underlying cryptographic 
   * provider or toolkit.
   * @exception InvalidKeyException The supplied symmetric content encryption
   * key was either invalid or not compatible with the specified algorithm.
   */
  public CMSEncryptedDataOutputStream( OutputStream out,
                                       SymmetricKey           contentEncryptionKey,
                                       AlgorithmIdentifier   contentEncryptionAlgID,
                                       ASN1ObjectID          enclosedContentType,
                                       AttributeSet          unprotectedAttributes)
                                         throws AlgorithmIdentifierException,
                                                InvalidKeyException
  {
     this( out,
           contentEncryptionKey,
           contentEncryptionAlgID,
           enclosedContentType,
           unprotectedAttributes,true);
  }

  /**
   * Mount a general CMSEncryptedData output stream on
   * a standard output stream.
   *
   * If writing to an output connector the constructor alternative which
   * allows users to set the output type of the enclosed data should be used.
   *
   * This constructor is usually only used when writing 
   * direct output onto a stream. Usually it is more efficient
   * to wrap another connector into the connector stream.
   *
   * @param out The output stream to be connected
   * @param contentEncryptionKey the symmetric encryption key used to encrypt
   * the content in this message. Usually a symmetric content encryption key
   * that is used only for a single message. This key must be agreed to by both
   * sender and receiving parties.
   * @param contentEncryptionAlgID The symmetric encryption algorithm to use
   * in encrypting the data
   * @param enclosedContentType The ASN.1 Object Identifier that is to be used
   * to describe the contents of this encrypted data object.
   * @param unprotectedAttributes The set of unprotected attributes to be added
   * to this object.
   * @param writeEncryptedOutput If this parameter is false, encryption of the
   * enclosed content will NOT take place
   * @exception AlgorithmIdentifierException The Algorithm indentified by this
   * AlgorithmIdentifier is not supported by the underlying cryptographic 
   * provider or toolkit.
   * @exception InvalidKeyException The supplied symmetric content encryption
   * key was either invalid or not compatible with the specified algorithm.
   */
  public CMSEncryptedDataOutputStream( OutputStream out,
                                       SymmetricKey           contentEncryptionKey,
                                       AlgorithmIdentifier   contentEncryptionAlgID,
                                       ASN1ObjectID          enclosedContentType,
                                       AttributeSet          unprotectedAttributes,
                                       boolean               writeEncryptedOutput)
                                         throws AlgorithmIdentifierException,
                                             InvalidKeyException
  {
      super(out);

      try
      {
        // The cipher is built eagerly so algorithm and key problems fail at construction. Padding
        // is always PKCS5.
        cipher = Cipher.getInstance( contentEncryptionAlgID, 
                                    contentEncryptionKey, 
                                    Padding.PKCS5
                                  );
      }
      catch (CipherException ce)
      {
        // A CipherException is reported as AlgorithmIdentifierException to keep the declared
        // exceptions.
        throw new AlgorithmIdentifierException(ce.toString());
      }

      this.enclosedContentType = enclosedContentType;
      this.writeEncryptedOutput = writeEncryptedOutput;  
      this.unprotectedAttributes = unprotectedAttributes;
      writingToConnector = false;
  }

  /**
   * Mount a general CMSEncryptedData output stream on
   * a CMS Connector.
   *
   * @param out The output connector to be mounted
   * @param contentEncryptionKey the symmetric encryption key used to encrypt
   * the content in this message. Usually a symmetric content encryption key
   * that is used only for a single message. This key must be agreed to by both
   * sender and receiving parties.
   * @param contentEncryptionAlgID The symmetric encryption algorithm to use
   * in encrypting the data
   * @param enclosedContentType The ASN.1 Object Identifier that is to be used
   * to describe the contents of this encrypted data object.
   * @exception AlgorithmIdentifierException The Algorithm indentified by this
   * AlgorithmIdentifier is not supported by the underlying cryptographic 
   * provider or toolkit.
   * @exception InvalidKeyException The supplied symmetric content encryption
   * key was either invalid or not compatible with the specified algorithm.
   */
  public CMSEncryptedDataOutputStream( CMSOutputConnector    out,
                                       SymmetricKey           contentEncryptionKey,
                                       AlgorithmIdentifier   contentEncryptionAlgID,
                                       ASN1ObjectID          enclosedContentType )
                                        throws AlgorithmIdentifierException,
                    InvalidKeyException
  {
     this(out,
          contentEncryptionKey,
          contentEncryptionAlgID,
          enclosedContentType,
          null);
  }

  /**
   * Mount a general CMSEncryptedData output stream on
   * a CMS Connector.
   *
   * @param out The output connector to be mounted
   * @param contentEncryptionKey the symmetric encryption key used to encrypt
   * the content in this message. Usually a symmetric content encryption key
   * that is used only for a single message. This key must be agreed to by both
   * sender and receiving parties.
   * @param contentEncryptionAlgID The symmetric encryption algorithm to use
   * in encrypting the data
   * @param enclosedContentType The ASN.1 Object Identifier that is to be used
   * to describe the contents of this encrypted data object.
   * @param unprotectedAttributes A set of unprotected attributes that can
   * be added to this object.
   * @exception AlgorithmIdentifierException The Algorithm indentified by this
   * AlgorithmIdentifier is not supported by the underlying cryptographic 
   * provider or toolkit.
   * @exception InvalidKeyException The supplied symmetric content encryption
   * key was either invalid or not compatible with the specified algorithm.
   */
  public CMSEncryptedDataOutputStream( CMSOutputConnector    out,
                                       SymmetricKey           contentEncryptionKey,
                                       AlgorithmIdentifier   contentEncryptionAlgID,
                                       ASN1ObjectID          enclosedContentType,
                                       AttributeSet          unprotectedAttributes )
                                        throws AlgorithmIdentifierException,
                    InvalidKeyException
  {
     this(out,
          contentEncryptionKey,
          contentEncryptionAlgID,
          enclosedContentType,
          unprotectedAttributes,
          true);
  }

  /**
   * Mount a general CMSEncryptedData output stream on
   * a CMS Connector.
   *
   * @param out The output connector to be mounted
   * @param contentEncryptionKey the symmetric encryption key used to encrypt
   * the content in this message. Usually a symmetric content encryption key
   * that is used only for a single message. This key must be agreed to by both
   * sender and receiving parties.
   * @param contentEncryptionAlgID The symmetric encryption algorithm to use
   * in encrypting the data
   * @param enclosedContentType The ASN.1 Object Identifier that is to be used
   * to describe the contents of this encrypted data object.
   * @param unprotectedAttributes A set of unprotected attributes that can
   * be added to this object.
   * @param writeEncryptedOutput If this parameter is false, encryption of the
   * enclosed content will NOT take place
   * @exception AlgorithmIdentifierException The Algorithm indentified by this
   * AlgorithmIdentifier is not supported by the underlying cryptographic 
   * provider or toolkit.
   * @exception InvalidKeyException The supplied symmetric content encryption
   * key was either invalid or not compatible with the specified algorithm.
   */
  public CMSEncryptedDataOutputStream( CMSOutputConnector out,
                                       SymmetricKey       contentEncryptionKey,
                                       AlgorithmIdentifier contentEncryptionAlgID,
                                       ASN1ObjectID       enclosedContentType,
                                       AttributeSet       unprotectedAttributes,
                                       boolean            writeEncryptedOutput)
                                         throws AlgorithmIdentifierException,
                                                InvalidKeyException
  {
      // The connector's stream becomes out. terminate later casts it to CMSOutputStream, so it
      // must be one.
      super(out.getOutputStream());

      try
      {
        cipher = Cipher.getInstance(contentEncryptionAlgID, 
                                    contentEncryptionKey, 
                                    Padding.PKCS5
                                   );
      }
      catch (CipherException ce)
      {
        throw new AlgorithmIdentifierException(ce.toString());
      }

      this.enclosedContentType = enclosedContentType;
      this.writeEncryptedOutput = writeEncryptedOutput;  
      this.unprotectedAttributes = unprotectedAttributes;
      writingToConnector = true;
  }

  /**
   * Send all initial information to the output stream. This includes
   * outputting the header. The output depends on whether this stream writes
   * directly or onto a connector.
   *
   * Once this is executed, no further method calls which change the overall
   * content types of this object will function.
   */
  private void ensurePrefaceOutput() throws IOException
  {
    if (prefaceOutput)
      return;

    // Only a plain stream target gets the ContentInfo SEQUENCE, OID and [0] wrapper. A connector
    // provides its own.
    if (!writingToConnector)
    {
      //
      // We are creating CMS Encrypted Data, so wrap the object in CMS
      // ContentInfo
      ASN1Utils.outputHeader( out, 0x10, 0x0000 );

      // Each header here has unknown length, and terminate must close each one with an
      // end-of-contents marker in reverse order.
      CMS.id_encryptedData.output(out);

      // So what we actually  have is a constructed [0] next.
      ASN1Utils.outputHeader(out, 0x0, 0x80);
    }

    // Now onto the [Sequence] to enclose the rest, despite the fact that
    // we do not know how long this data will be.
    ASN1Utils.outputHeader(out, 0x10, 0x0000 );

    // The version follows the attribute rule: 2 if attributes were given at construction, else 0.
    // terminate writes attributes on the same condition, so the two always agree.
    if (unprotectedAttributes == null)
      ASN1Integer.outputValue(out,0);
    else
      ASN1Integer.outputValue(out,2);

    // Everything written after this goes through the cipher into the EncryptedContentInfo.
    content_out = new ECIOutputStream(out, cipher, enclosedContentType);

    // Writes the content type, algorithm and opening of the encrypted content before any data.
    content_out.writeInitial(writeEncryptedOutput);

    // Set last, so a failed preface is retried on the next call.
    prefaceOutput = true;
  }

  /**
   * Terminates the EncryptedData object and completes the output to the stream.
   */
  public void terminate() throws IOException
  {
    // Terminating with no writes still emits a complete object with empty content.
    ensurePrefaceOutput();

    // Ends all nested content to date
    content_out.writeFinal();

    // Attributes follow the EncryptedContentInfo in the SEQUENCE, so they can only be written
    // after writeFinal.
    if (unprotectedAttributes != null) {
      // Unprotected attributes section
      ((ASN1GenericConstructed) ASN1Utils.addImplicitTag( unprotectedAttributes, 0x01)).output(out);
    }

    // Ends our data sequence
    ASN1Utils.outputEndOfContents(out);

    // Closes what ensurePrefaceOutput opened. Two more markers close the plain-stream wrapper; on
    // a connector, its stream is terminated instead.
    if (!writingToConnector) // But if we didn't write to a connector, we wrote
    {
      ASN1Utils.outputEndOfContents(out);  // The [0] Content wrapper
      ASN1Utils.outputEndOfContents(out);  // And the ContentInfo Sequence
    }
    else
    {
      ((CMSOutputStream)out).terminate();
    }
    // terminate does not check this flag itself, so a direct caller must call it at most once;
    // close relies on the flag.
    terminated = true;
  }

  /**
   * Writes the specified byte to this output stream.
   * @param b the <code>byte</code>.
   */
  public void write(int b) throws IOException
  {
    ensurePrefaceOutput();
    content_out.write(b);
  }

  /**
   * Writes <code>len</code> bytes from the specified
   * byte array starting at offset <code>off</code> to
   * this output stream.
   * @param b the data.
   * @param off the start offset in the data.
   * @param len the number of bytes to write.
   */
  public void write(byte b[], int off, int len) throws IOException
  {
    ensurePrefaceOutput();
    content_out.write(b, off, len);
  }

  /**
   * Close this output stream.
   */
  public void close() throws IOException
  {
    // Terminates only once. Calling close after terminate does not repeat the closing bytes.
    if (!terminated)
      terminate();

    // The underlying stream is closed only after the encoding is complete.
    super.close();
  }

  /**
   * Get the ASN.1 Object Identifier that will be returned when
   * the Content-type of this object is read.
   */
  public ASN1ObjectID getExposedContentType()
  {
    return CMS.id_encryptedData;
  }
}
