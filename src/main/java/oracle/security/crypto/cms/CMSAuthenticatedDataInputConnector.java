package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.core.SymmetricKey;

/**
   CMSAuthenticatedDataInputConnector is a type of CMSInputConnector that is used to input data from
   a CMS AuthenticatedData object. A CMS AuthenticatedData object holds three sub-objects: A ContentInfo (CI),
   inside which is held AuthenticatedData, inside of which is held a ContentInfo (CI) object which contains the message to
   be read.<p>
   <b>Reading a CMS AuthenticatedData Object</b><br>
   The following shows the code used to read a CMS AuthenticatedData Object:
   <pre><code>
  X509 cert = new X509(certInput);
  PrivateKey privKey = new PrivateKey(privKeyInput);
  CMSAuthenticatedDataInputConnector authenticatedDataIn = new CMSAuthenticatedDataInputConnector(inputStream, privKey, cert);
  InputStream in = authenticatedDataIn.getInputStream();
   </code></pre>
   As can be seen input can be acquired from:
   <ul>
   <li>An InputStream and a certificate and its corresponding private key</li>
   <li>An InputStream and a Symmetric Key</li>
   <li>A CMSInputConnector and a certificate and its corresponding private key</li>
   <li>A CMSInputConnector and a Symmetric Key</li>
   </ul>
   Content may be read using the CMSAuthenticatedDataInputStream accessible from the <i>getInputStream</i> method.
   
   @see oracle.security.crypto.cms.CMSInputConnector
   @see oracle.security.crypto.cms.CMSAuthenticatedDataInputStream

   */
public class CMSAuthenticatedDataInputConnector implements CMSInputConnector {
  /**
   * The stream only stores keys in its constructor; nothing is read from the source until the
   * stream is first used.
   */
  private CMSAuthenticatedDataInputStream authIn;

  public CMSAuthenticatedDataInputConnector(InputStream in,
				      PrivateKey key,
				      X509 cert) {
    authIn = new CMSAuthenticatedDataInputStream(in,key,cert);
  }
  public CMSAuthenticatedDataInputConnector(InputStream in,
				      SymmetricKey key) {
    authIn = new CMSAuthenticatedDataInputStream(in,key);
  }
  public CMSAuthenticatedDataInputConnector(CMSInputConnector conn,
				      PrivateKey key,
				      X509 cert) {
    authIn = new CMSAuthenticatedDataInputStream(conn,key,cert);
  }
  public CMSAuthenticatedDataInputConnector(CMSInputConnector conn,
				      SymmetricKey key) {
    authIn = new CMSAuthenticatedDataInputStream(conn,key);
  }

  /**
   * Forces parsing of the whole header, including recipient key unwrapping, so it can fail with
   * the same errors as the first read.
   */
  public ASN1ObjectID getEnclosedContentType() throws IOException {
    return authIn.getEnclosedContentType();
  }
  /**
   * Always the same instance, so reads from any caller advance one shared parse state.
   */
  public InputStream getInputStream() {
    return authIn;
  }
}
