package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * Input connector for signed-data objects.
 *
 */

public class CMSSignedDataInputConnector implements CMSInputConnector {
  /**
   * getInputStream returns this stream directly, so reading it digests the content.
   */
  private CMSSignedDataInputStream sdIn;

  /**
   * Constructor a input connector that reads from an InputStream.
   *
   * @param in - Stream of signed-data to be processed.
   */
  public CMSSignedDataInputConnector(InputStream in) {
    sdIn = new CMSSignedDataInputStream(in);
  }
  
  /**
   * The connector has already consumed the outer ContentInfo, so only the SignedData sequence is
   * read.
   */
  public CMSSignedDataInputConnector(CMSInputConnector in) {
    sdIn = new CMSSignedDataInputStream(in);
  }
  
  /**
   * Get the content type of this connector
   *
   * @return that <code>ASN1ObjectID</code> of this connector.
   */
  public ASN1ObjectID getEnclosedContentType() throws IOException {
    return sdIn.getEnclosedContentType();
  }

  /**
   * Get the InputStream associated with this connector
   *
   * @return the <code>InputStream</code> of this connector.
   */
  public InputStream getInputStream() {
    return sdIn;
  }
}
