package oracle.security.crypto.cms;

import java.io.OutputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.core.AlgorithmIdentifierException;

/**
 * The <code>CMSSignedDataOutputConnector</code> provides
 * services, as a <code>CMSOutputConnector</code>, for creating
 * CMS <code>SignedData</code> structures.  
 * For more information on the
 * CMS <code>SignedData</code>
 * content type, see RFC 2630.
 *
 * @see oracle.security.crypto.cms.CMSSignedDataOutputStream
 */
public class CMSSignedDataOutputConnector implements CMSOutputConnector
{
  /**
   * The signing stream handed out by getOutputStream(); all content written through this connector
   * goes through its digests.
   */
  private CMSSignedDataOutputStream sigOut;

  /**
   * Constructor for 
   * a <code>CMSSignedDataOutputConnector</code> object.
   * @param out
   *	The OutputStream to wrap
   * @param signers
   *	List of signer information specifications.  Each element of the
   *	list is an instance of <code>CMSSignerInfoSpec</code>.
   * @param certificates
   *	Certificates that can be used to verify the signatures.
   *	Use null if no certificates are being "distributed" here.
   * @param crls
   *	Optional certificate revocation lists that can be used to verify
   *	the signatures.
   *	Use null if none are being "distributed" here.
   * @param contentType
   *	the detached content's <code>ASN1ObjectID</code> content type (as 
   *	indicated in RFC 2630 as "id-data").	
   * @param createExternalSignatures
   * 	indicate whether this is an external signature operation.
   * @exception AlgorithmIdentifierException if a signer's digest
   *	algorithm is not supported.
   */
  public CMSSignedDataOutputConnector(OutputStream out, Vector signers,
				    Vector certificates, Vector crls,
				    ASN1ObjectID contentType,
				    boolean createExternalSignatures)
       throws AlgorithmIdentifierException
  {
    // The stream is built eagerly, so an unsupported digest algorithm fails here. Nothing is
    // written to out until the first write or terminate.
    sigOut = new CMSSignedDataOutputStream(out, signers, certificates,
					   crls, contentType,
					   createExternalSignatures);
  }

  /**
   * Constructor for a <code>CMSSignedDataOutputConnector</code>
   * object.
   * @param out
   *	The <code>CMSOutputConnector</code> to wrap
   * @param signers
   *	List of signer information specifications.  Each element of the
   *	list is an instance of <code>CMSSignerInfoSpec</code>.
   * @param certificates
   *	Certificates that can be used to verify the signatures.
   *	Use null if no certificates are being "distributed" here.
   * @param crls
   *	Optional certificate revocation lists that can be used to verify
   *	the signatures.
   *	Use null if none are being "distributed" here.
   * @param contentType
   *	the detached content's <code>ASN1ObjectID</code> content type (as 
   *	indicated in RFC 2630 as "id-data").	
   * @param createExternalSignatures
   * 	indicate whether this is an external signature operation.
   * @exception AlgorithmIdentifierException if a signer's digest
   *	algorithm is not supported.
   */
  public CMSSignedDataOutputConnector(CMSOutputConnector out, Vector signers,
				    Vector certificates, Vector crls,
				    ASN1ObjectID contentType,
				    boolean createExternalSignatures)
       throws AlgorithmIdentifierException
  {
    // Uses the connector form of the stream, which writes into the wrapped connector's stream and
    // omits its own ContentInfo wrapper. On terminate it also terminates that wrapped stream.
    sigOut = new CMSSignedDataOutputStream(out, signers, certificates,
					   crls, contentType,
					   createExternalSignatures);
  }

  /**
   * Get the content type for this CMS type the connector exposes
   * using the getOutputStream() method.  In this case it's
   * CMS.id_signedData.
   */
  public ASN1ObjectID getExposedContentType()
  {
    // Fixed constant. It does not depend on the contentType given to the constructor, which
    // describes the inner content only.
    return CMS.id_signedData;
  }

  /**
   * Get the <code>OutputStream</code> used by this 
   * CMS structure-specific wrapper.
   */
  public OutputStream getOutputStream()
  {
    // Same instance on every call. Closing it terminates the SignedData structure if that has not
    // yet happened.
    return sigOut;
  }
}
