package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * A layer of a nested CMS object being read: the stream that the layer it encloses reads from.
 */
public interface CMSInputConnector
{
  /**
   * Returns the content type of the enclosed layer.
   */
  ASN1ObjectID getEnclosedContentType()
    throws IOException;

  InputStream getInputStream();
}
