package oracle.security.crypto.cms;

import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.InvalidKeyException;
import oracle.security.crypto.core.SymmetricKey;

/**
 * Output connector which writes CMS EncryptedData objects onto an output
 * stream or another connector.
 */
public class CMSEncryptedDataOutputConnector implements CMSOutputConnector
{
  /**
   * The wrapped stream does all encoding and encryption. This connector only exposes it.
   */
  private CMSEncryptedDataOutputStream edOut;

  /**
   * Mount a CMS EncryptedData output stream on a standard output stream.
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
   public CMSEncryptedDataOutputConnector( OutputStream   out,
                                          SymmetricKey           contentEncryptionKey,
                                          AlgorithmIdentifier   contentEncryptionAlgID,
                                          ASN1ObjectID          enclosedContentType)
                                           throws AlgorithmIdentifierException,
                                                  InvalidKeyException
  {
     // With a plain stream target, the output is a full ContentInfo wrapper around the
     // EncryptedData.
     edOut =  new CMSEncryptedDataOutputStream( out,
                                               contentEncryptionKey,
                                               contentEncryptionAlgID,
                                               enclosedContentType);
  }

  /**
   * Mount a CMS EncryptedData output stream on a standard output stream and add
   * a set of CMS attributes. The constructor is usually only used when
   * writing direct output onto a stream. Usually it is more efficient
   * to wrap another connector into the connector stream.
   * @param out The output stream to be connected
   * @param contentEncryptionKey the symmetric encryption key used to encrypt
   * the content in this message. Usually a symmetric content encryption key
   * that is used only for a single message. This key must be agreed to by both
   * sender and receiving parties.
   * @param contentEncryptionAlgID The symmetric encryption algorithm to use
   * in encrypting the data
   * @param enclosedContentType The ASN.1 Object Identifier that is to be used
   * to describe the contents of this encrypted data object.
   * @param unprotectedAttributes The unprotected attributes to be added
   * to this encrypted data object.
   * @exception AlgorithmIdentifierException The Algorithm indentified by this
   * AlgorithmIdentifier is not supported by the underlying cryptographic 
   * provider or toolkit.
   * @exception InvalidKeyException The supplied symmetric content encryption
   * key was either invalid or not compatible with the specified algorithm.
   */
   public CMSEncryptedDataOutputConnector( OutputStream   out,
                                          SymmetricKey           contentEncryptionKey,
                                          AlgorithmIdentifier   contentEncryptionAlgID,
                                          ASN1ObjectID          enclosedContentType,
                                          AttributeSet          unprotectedAttributes)
                                         throws AlgorithmIdentifierException,
                                                InvalidKeyException
  {
    // Encryption defaults to on.
    this( out,
                     contentEncryptionKey,
                     contentEncryptionAlgID,
                     enclosedContentType,
                     unprotectedAttributes,
                     true);
  }

  /**
   * Mount a CMS EncryptedData output stream on a standard output stream, add
   * a set of CMS attributes and specify whether the enclosed content
   * should be encrypted.
   *
   * <b>This constructor is usually only used when
   * writing direct output onto a stream.</b> Usually it is more efficient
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
   * @param unprotectedAttributes The unprotected attributes to be added
   * to this encrypted data object.
   * @param writeEncryptedOutput If this parameter is false, encryption of the
   * enclosed content will NOT take place
   * @exception AlgorithmIdentifierException The Algorithm indentified by this
   * AlgorithmIdentifier is not supported by the underlying cryptographic 
   * provider or toolkit.
   * @exception InvalidKeyException The supplied symmetric content encryption
   * key was either invalid or not compatible with the specified algorithm.
   */
   public CMSEncryptedDataOutputConnector( OutputStream   out,
                                          SymmetricKey           contentEncryptionKey,
                                          AlgorithmIdentifier   contentEncryptionAlgID,
                                          ASN1ObjectID          enclosedContentType,
                                          AttributeSet          unprotectedAttributes,
                                          boolean               writeEncryptedOutput)
                                           throws AlgorithmIdentifierException,
                                                  InvalidKeyException
  {
     // Cipher errors are mapped to AlgorithmIdentifierException inside the stream. Nothing is
     // written until the first write or terminate.
     edOut =  new CMSEncryptedDataOutputStream( out,
                                               contentEncryptionKey,
                                               contentEncryptionAlgID,
                                               enclosedContentType,
                                               unprotectedAttributes, 
                                               writeEncryptedOutput);
  }

    /**
   * Mount a CMS EncryptedData output stream on another connector.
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
   public CMSEncryptedDataOutputConnector( CMSOutputConnector    out,
                                           SymmetricKey           contentEncryptionKey,
                                           AlgorithmIdentifier   contentEncryptionAlgID,
                                           ASN1ObjectID          enclosedContentType)
                                           throws AlgorithmIdentifierException,
                                                  InvalidKeyException
  {
     // With a connector target, only the EncryptedData SEQUENCE is written. The connector's own
     // stream supplies the outer wrapping and is terminated in turn.
     edOut =  new CMSEncryptedDataOutputStream( out,
                                               contentEncryptionKey,
                                               contentEncryptionAlgID,
                                               enclosedContentType);
  }

  /**
   * Mount a CMS EncryptedData output stream on another connector and
   * add a set of CMS attributes.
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
   * @param unprotectedAttributes The unprotected attributes to be added
   * to this encrypted data object.
   * @exception AlgorithmIdentifierException The Algorithm indentified by this
   * AlgorithmIdentifier is not supported by the underlying cryptographic 
   * provider or toolkit.
   * @exception InvalidKeyException The supplied symmetric content encryption
   * key was either invalid or not compatible with the specified algorithm.
   */
   public CMSEncryptedDataOutputConnector( CMSOutputConnector    out,
                                          SymmetricKey           contentEncryptionKey,
                                          AlgorithmIdentifier   contentEncryptionAlgID,
                                          ASN1ObjectID          enclosedContentType,
                                          AttributeSet          unprotectedAttributes)
                                         throws AlgorithmIdentifierException,
                                                InvalidKeyException
  {
     // Encryption defaults to on.
     this( out,
           contentEncryptionKey,
           contentEncryptionAlgID,
           enclosedContentType,
           unprotectedAttributes,
           true);
  }

  /**
   * Mount a CMS EncryptedData output stream on another connector, add
   * a set of CMS attributes and specify whether the enclosed content
   * should be encrypted.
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
   * @param unprotectedAttributes The unprotected attributes to be added
   * to this encrypted data object.
   * @param writeEncryptedOutput If this parameter is false, encryption of the
   * enclosed content will NOT take place
   * @exception AlgorithmIdentifierException The Algorithm indentified by this
   * AlgorithmIdentifier is not supported by the underlying cryptographic 
   * provider or toolkit.
   * @exception InvalidKeyException The supplied symmetric content encryption
   * key was either invalid or not compatible with the specified algorithm.
   */
   public CMSEncryptedDataOutputConnector( CMSOutputConnector    out,
                                          SymmetricKey           contentEncryptionKey,
                                          AlgorithmIdentifier   contentEncryptionAlgID,
                                          ASN1ObjectID          enclosedContentType,
                                          AttributeSet          unprotectedAttributes,
                                          boolean               writeEncryptedOutput)
                                           throws AlgorithmIdentifierException,
                                                  InvalidKeyException
  {
     // The stream casts the connector's output stream to CMSOutputStream when it terminates, so
     // the connector must supply one.
     edOut =  new CMSEncryptedDataOutputStream( out,
                                               contentEncryptionKey,
                                               contentEncryptionAlgID,
                                               enclosedContentType,
                                               unprotectedAttributes, 
                                               writeEncryptedOutput);
  }

  /**
   * Get the ASN.1 Object Identifier for the CMS EncryptedData CONTENT-TYPE.
   */
  public ASN1ObjectID getExposedContentType()
  {
    // Always id-encryptedData, whatever enclosedContentType is.
    return CMS.id_encryptedData;
  }

  /**
   * Gets a <tt>OutputStream</tt> object.
   */
  public OutputStream getOutputStream()
  {
    // The caller must close or terminate this stream. Only then are the end-of-contents markers
    // and the unprotected attributes written.
    return edOut;
  }
}
