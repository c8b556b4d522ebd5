package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.core.SymmetricKey;

/**
 * Input connector which returns an input stream supplying the decrypted
 * content of a CMS EncryptedData object.
 */
public class CMSEncryptedDataInputConnector implements CMSInputConnector
{
  /**
   * Parsing and decryption start lazily on the first read or query of this stream.
   */
  private CMSEncryptedDataInputStream edIn;

  /**
   * Mount an input connector on a regular <b>InputStream</b>. The
   * Input Stream is assumed to contain an ASN.1 encoded CMS.EncryptedData
   * object.
   *
   * The getEnclosedContentType and getInputStream() should be used
   * following creation.
   * @param asn1_cms The ASN1 encoded CMS.EncryptedData object.
   * @param contentKey The Symmetric Key used to encrypt the object
   */
  public CMSEncryptedDataInputConnector( InputStream   asn1_cms,
                                         SymmetricKey contentKey  )
  {
    // Nothing is read here. Malformed input or a wrong key shows up on first access.
    edIn = new CMSEncryptedDataInputStream( asn1_cms, contentKey);
  }

  /**
   * Mount an encrypted data input stream on a regular CMS Input Connector.
   *
   * The objects enclosed member type and data stream should be accessed
   * via the getEnclosedContentType and getInputStream() methods
   * respectively.
   * @param  cms CMS Input Connector which supplies ASN.1 encoded
   * CMS EncryptedData object.
   * @param contentKey The Symmetric Key used to encrypt the object
   */
  public CMSEncryptedDataInputConnector( CMSInputConnector  cms,
                                         SymmetricKey contentKey)
  {
    edIn = new CMSEncryptedDataInputStream( cms, contentKey);
  }

  /**
   * Get the ASN.1 Object Identifier (OID) that identifies the content
   * enclosed in the CMS EncryptedData object.
   */
  public ASN1ObjectID getEnclosedContentType() throws IOException
  {
     return edIn.getEnclosedContentType();
  }

  /**
   * Get an <tt>InputStream</tt> supplying the decrypted enclosed content.
   */
  public InputStream getInputStream()
  {
    // Always the same instance. Reads consume the same stream that getEnclosedContentType parses.
    return edIn;
  }
}
