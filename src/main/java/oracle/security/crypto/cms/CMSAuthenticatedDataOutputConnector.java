package oracle.security.crypto.cms;

import java.io.OutputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.SymmetricKey;
import oracle.security.crypto.util.InvalidInputException;

/**
   CMSAuthenticatedDataOutputConnector is a concrete implementation of the CMSOutputConnector
   interface, used to authenticate content into a CMS AuthenticatedData ContentInfo object.  
   <p>
   <b>Writing a CMS AuthenticatedData Object</b><br>
   In order to write a CMS AuthenticatedData Object the CMSAuthenticatedDataOutputConnector class can be used, either 
   on its own,
   or, more likely in conjunction with other CMSOutputConnector objects. The code used to write a CMS AuthenticatedData 
   Object is listed below for reference.  The CMSAuthenticatedDataOutputConnector constructor is used in this example,
   although arguments will obviously vary according to the user requirements.
   <pre><code>
  CMSAuthenticatedDataOutputConnector authenticateOut = new CMSAuthenticatedDataOutputConnector(outputStream, 
                     recipients, macAlgID, id, contentAuthenticationKey, true);
  OutputStream outStream = authenticateOut.getOutputStream();
   </code></pre>
   Once a stream has been retrieved as shown above it can be used to write the necessary data to output.
   Actual data may be output to the stream obtained using the <b>getOutputStream</b> method.
   Plain text, or any other arbitrary content can be output to the Authenticated Data object.
   Any sub-CMS class will require to be created based on a parent CMSOutputConnector object, further, 
   some CMSXXXXOutputStream objects also require access to the CMSOutputConnector objects that 
   parented them.
   
   @see oracle.security.crypto.cms.CMSContentInfoOutputConnector
   @see oracle.security.crypto.cms.CMSEnvelopedDataOutputConnector
   @see oracle.security.crypto.cms.CMSSignedDataOutputConnector
   @see oracle.security.crypto.cms.CMSAuthenticatedDataOutputStream
   */
public class CMSAuthenticatedDataOutputConnector implements CMSOutputConnector {
  /**
   * All encoding is done by this stream; the connector only holds it and hands it out.
   */
  private CMSAuthenticatedDataOutputStream authOut;

  /**
     This constructor creates a new CMSAuthenticatedDataOutputConnector Object.
     @param out The OutputStream to write content to.
     @param recipients a Vector of CMSRecipientInfo objects containing recepients of the object and the symmetric session key
     @param macAlgID The AlgorithmIdentifier describing the MAC algorithm 
     @param eContentType The ASN1ObjectID to be encoded as the Content type
     @param contentAuthenticationKey The Symmetric key to use for authenticating the message
     @param detachEncapContent boolean flag indicating whether to omit the encapsulated content from the output
     @exception AlgorithmIdentifierException if the Authenticate algorithms are not supported. 
     @exception InvalidInputException if a key identified by a recipient may not be written.
     */
  public CMSAuthenticatedDataOutputConnector(OutputStream out, Vector recipients,AlgorithmIdentifier macAlgID, ASN1ObjectID eContentType, 
				       SymmetricKey contentAuthenticationKey,
				       boolean detachEncapContent)
    throws AlgorithmIdentifierException, InvalidInputException {
    // The short form passes no originator info, no digest algorithm and no attribute sets.
    // detachEncapContent decides whether the content is left out.
    this(out,null, recipients, macAlgID, null, eContentType,null, 
	 null,
	 contentAuthenticationKey,
	 detachEncapContent);
  }
  /**
     This constructor creates a new CMSAuthenticatedDataOutputConnector Object.
     @param out The OutputStream to write content to.
     @param originatorInfo  The OriginatorInfo object
     @param recipients a Vector of CMSRecipientInfo objects containing recepients of the object and the symmetric session key
     @param macAlgID The AlgorithmIdentifier describing the MAC algorithm 
     @param digestAlgID The AlgorithmIdentifier describing the message digest algorithm
     @param eContentType The ASN1ObjectID to be encoded as the Content type
     @param authenticatedAttributes The AttributeSet object to add to the authenticated attributes
     @param unAuthenticatedAttributes The AttributeSet object to add to the unauthenticated attributes
     @param contentAuthenticationKey The Symmetric key to use for authenticating the message
     @param detachEncapContent boolean flag indicating whether to omit the encapsulated content from the output
     @exception AlgorithmIdentifierException if the Authenticate algorithms are not supported. 
     @exception InvalidInputException if a key identified by a recipient may not be written.
     */
   public CMSAuthenticatedDataOutputConnector(OutputStream out, 
				   OriginatorInfo originatorInfo, 
				   Vector recipients, 
				   AlgorithmIdentifier macAlgID, 
				   AlgorithmIdentifier digestAlgID, 
				   ASN1ObjectID eContentType,
				   AttributeSet authenticatedAttributes,
				   AttributeSet unAuthenticatedAttributes,
				   SymmetricKey contentAuthenticationKey,
				   boolean detachEncapContent)
    throws AlgorithmIdentifierException, InvalidInputException {
     // Both declared exceptions come from this constructor, so a connector is never left without a
     // stream.
     authOut = new CMSAuthenticatedDataOutputStream(out,originatorInfo,recipients,macAlgID,digestAlgID,
						  eContentType,authenticatedAttributes,unAuthenticatedAttributes,
						  contentAuthenticationKey,detachEncapContent);
  }

  /**
     This constructor creates a new CMSAuthenticatedDataOutputConnector Object.
     @param connector The CMSOutputConnector to write content to.
     @param recipients a Vector of CMSRecipientInfo objects containing recepients of the object and the symmetric session key
     @param macAlgID The AlgorithmIdentifier describing the MAC algorithm 
     @param eContentType The ASN1ObjectID to be encoded as the Content type
     @param contentAuthenticationKey The Symmetric key to use for authenticating the message
     @param detachEncapContent boolean flag indicating whether to omit the encapsulated content from the output
     @exception AlgorithmIdentifierException if the Authenticate algorithms are not supported. 
     @exception InvalidInputException if a key identified by a recipient may not be written.
     */
  public CMSAuthenticatedDataOutputConnector(CMSOutputConnector connector, Vector recipients,AlgorithmIdentifier macAlgID, ASN1ObjectID eContentType, 
				       SymmetricKey contentAuthenticationKey,
				       boolean detachEncapContent)
    throws AlgorithmIdentifierException, InvalidInputException {
    // Same defaults as the OutputStream short form, but output goes through the parent connector.
    this(connector,null, recipients, macAlgID, null, eContentType,null, 
	 null,
	 contentAuthenticationKey,
	 detachEncapContent);
  }
  /**
     This constructor creates a new CMSAuthenticatedDataOutputConnector Object.
     @param connector The CMSOutputConnector to write content to.
     @param originatorInfo  The OriginatorInfo object
     @param recipients a Vector of CMSRecipientInfo objects containing recepients of the object and the symmetric session key
     @param macAlgID The AlgorithmIdentifier describing the MAC algorithm 
     @param digestAlgID The AlgorithmIdentifier describing the message digest algorithm
     @param eContentType The ASN1ObjectID to be encoded as the Content type
     @param authenticatedAttributes The AttributeSet object to add to the authenticated attributes
     @param unAuthenticatedAttributes The AttributeSet object to add to the unauthenticated attributes
     @param contentAuthenticationKey The Symmetric key to use for authenticating the message
     @param detachEncapContent boolean flag indicating whether to omit the encapsulated content from the output
     @exception AlgorithmIdentifierException if the Authenticate algorithms are not supported. 
     @exception InvalidInputException if a key identified by a recipient may not be written.
     */
   public CMSAuthenticatedDataOutputConnector(CMSOutputConnector connector, 
				   OriginatorInfo originatorInfo, 
				   Vector recipients, 
				   AlgorithmIdentifier macAlgID, 
				   AlgorithmIdentifier digestAlgID, 
				   ASN1ObjectID eContentType,
				   AttributeSet authenticatedAttributes,
				   AttributeSet unAuthenticatedAttributes,
				   SymmetricKey contentAuthenticationKey,
				   boolean detachEncapContent)
    throws AlgorithmIdentifierException, InvalidInputException {
     // Nesting under a parent connector; the parent supplies the destination stream.
     authOut = new CMSAuthenticatedDataOutputStream(connector,originatorInfo,recipients,macAlgID,digestAlgID,
						  eContentType,authenticatedAttributes,unAuthenticatedAttributes,
						  contentAuthenticationKey,detachEncapContent);
  }

  /**
   * Always the AuthenticatedData type, whatever eContentType is. eContentType describes the inner
   * content, while this is the type a parent connector wraps around it.
   */
  public ASN1ObjectID getExposedContentType() {
    return CMS.id_ct_authData;
  }
  /**
   * Returns the same stream on every call. Content written to it is what gets authenticated.
   */
  public OutputStream getOutputStream() {
    return authOut;
  }
}
