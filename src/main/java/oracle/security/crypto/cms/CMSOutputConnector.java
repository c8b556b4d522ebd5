package oracle.security.crypto.cms;

import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * A layer of a nested CMS object being written: the stream that the layer it encloses writes to.
 */
public interface CMSOutputConnector
{
  /**
   * Returns the content type that this layer writes.
   */
  ASN1ObjectID getExposedContentType();

  OutputStream getOutputStream();
}
