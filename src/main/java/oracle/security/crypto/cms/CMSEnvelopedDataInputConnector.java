package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.PrivateKey;

/**
 * A connector producing an input stream from an enveloped data object, given
 * an input stream of enveloped data and a private key that can decode the
 * enveloped data. The input stream is treated as CMS-encoded enveloped data
 * content info object, and an input stream to its contents is derived and
 * returned.
 */
public class CMSEnvelopedDataInputConnector implements CMSInputConnector {

  /**
   * One stream per connector. It is created in the constructor, and all calls use it.
   */
  private CMSEnvelopedDataInputStream edIn;

  /**
   * @param in Input stream
   * @param k Private key of recipient
   * @param rc Recipient certificate
   */
  public CMSEnvelopedDataInputConnector(InputStream in, PrivateKey k,
      X509 rc) {
    this.edIn = new CMSEnvelopedDataInputStream(in, k, rc);
  }
  
  public CMSEnvelopedDataInputConnector(CMSInputConnector in, PrivateKey k,
      X509 rc) {
    this.edIn = new CMSEnvelopedDataInputStream(in, k, rc);
  }

  public ASN1ObjectID getEnclosedContentType() throws IOException {
    // Delegates to the stream, which may need to read input first, hence the IOException.
    return edIn.getEnclosedContentType();
  }

  public InputStream getInputStream() {
    // Each call returns the same stream, so callers share one read position.
    return edIn;
  }
}
