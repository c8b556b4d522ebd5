package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Set;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.core.CipherException;
import oracle.security.crypto.core.HMAC;
import oracle.security.crypto.core.InvalidKeyException;
import oracle.security.crypto.core.MessageDigest;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.core.SymmetricKey;
import oracle.security.crypto.util.CryptoUtils;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * This class represents a CMS 'authenticatedData' object. It provides
 * methods for creating and parsing instances of CMS 'authenticatedData' objects.
 * Many of the getXXXXX() methods return mutable objects. Any modification to the 
 * underlying objects will typically cause some form of failure. In particular the
 * AttributeSet objects returned by getAuthenticatedAttributes() or 
 * getUnauthenticatedAttributes(). To alter or add or remove these attribute objects
 * create a new AttributeSet object with the new set of Attribute objects and call the
 * corresponding set method passing the new AttributeSet object
 */
public class CMSAuthenticatedDataContentInfo extends CMSContentInfo {

  private         EncryptedContentInfo    eci;
  private         Hashtable               recipTable;
  private         SymmetricKey            contentAuthenticationKey;
   
  private   byte[]                  exposedContent = null;
  private   ASN1Integer             version;
  private   OriginatorInfo          originatorInfo;
  private   AlgorithmIdentifier     digestAlgID;
  private   AlgorithmIdentifier     macAlgID;
  private   CMSContentInfo          contentInfo;
  private   AttributeSet            authenticatedAttributes;
  private   byte[]                  mac;
  private   AttributeSet            unauthenticatedAttributes;

  private   boolean                 writeDetachedObject = false;

  /**
   * The constructor for creating an empty instance.
   */
  public CMSAuthenticatedDataContentInfo(){
    super(CMS.id_ct_authData);
  }
  
  /**
   * The constructor for creating an instance of CMS AuthenticatedData
   * without originator info, digest algorithm or attributes.
   * It internally calls the more complex constructor
   * with null parameters for all but the content, the key and the MAC algorithm.
   *
   * @param   contentInfo contentInfo to be enclosed. If this is not of type
   *                       id-data, an exception is thrown.
   * @param   contentAuthenticationKey Message Authentication Key to be used
   * @param   macAlgID Authentication Algorithm Identifier
   * 
   */
  public CMSAuthenticatedDataContentInfo(CMSContentInfo contentInfo, 
					 SymmetricKey contentAuthenticationKey,
					 AlgorithmIdentifier macAlgID)
    throws InvalidInputException, AlgorithmIdentifierException{

    this(contentInfo, contentAuthenticationKey, null,
	 macAlgID, null, null, null);
  }
  
  /**
   * The constructor for creating an instance of CMS AuthenticatedData.
   * It infers the implicitContentAuthenticationAlgID from the 
   * symmetric Authentication key.
   * @param   contentInfo contentInfo to be enclosed. If this is not of type
   *                       id-data, and authenticatedAttributes is null,
   *                       an exception is thrown.
   * @param   contentAuthenticationKey Message Authentication Key to be used
   * @param   originatorInfo Originator info, may be null
   * @param   macAlgID Authentication Algorithm Identifier
   * @param   digestAlgID Message Digest Algorithm Identifier
   * @param   authenticatedAttributes Attributes covering MAC.
   * @param   unauthenticatedAttributes Attributes not covered by MAC and 
   *                                    hence Unverifiable
   * 
   */
  public CMSAuthenticatedDataContentInfo(CMSContentInfo contentInfo, 
					 SymmetricKey contentAuthenticationKey,
					 OriginatorInfo originatorInfo,
					 AlgorithmIdentifier macAlgID,
					 AlgorithmIdentifier digestAlgID,
					 AttributeSet authenticatedAttributes,
					 AttributeSet unauthenticatedAttributes)
    throws InvalidInputException, AlgorithmIdentifierException{

    // The key's own algorithm ID is used as the implicit algorithm, so a null key fails here
    // before any validation.
    this(contentInfo, contentAuthenticationKey,
	 contentAuthenticationKey.getAlgID(), 
	 originatorInfo, macAlgID, 
	 digestAlgID,
	 authenticatedAttributes, unauthenticatedAttributes);
  }  

  /**
   * The constructor for creating an instance of CMS AuthenticatedData
   * from all parameters.
   *
   * @param   contentInfo contentInfo to be enclosed. If this is not of type
   *                       id-data, and authenticatedAttributes is null,
   *                       an exception is thrown.
   * @param   contentAuthenticationKey Message Authentication Key to be used
   * @param   implicitContentAuthenticationAlgID Algorithm Identifier of the
   *                                    contentAuthenticationKey
   * @param   originatorInfo Originator info, may be null
   * @param   macAlgID Authentication Algorithm Identifier
   * @param   digestAlgID Message Digest Algorithm Identifier
   * @param   authenticatedAttributes Attributes covering MAC.
   * @param   unauthenticatedAttributes Attributes not covered by MAC and 
   *                                    hence Unverifiable
   */
  public CMSAuthenticatedDataContentInfo(CMSContentInfo contentInfo,   
						SymmetricKey contentAuthenticationKey, 
						AlgorithmIdentifier implicitContentAuthenticationAlgID,
						OriginatorInfo originatorInfo,
						AlgorithmIdentifier macAlgID,
						AlgorithmIdentifier digestAlgID,
						AttributeSet authenticatedAttributes,
						AttributeSet unauthenticatedAttributes)
    throws InvalidInputException, AlgorithmIdentifierException{
	
    super(CMS.id_ct_authData);

    version = new ASN1Integer(0L);
    this.originatorInfo = originatorInfo;
    this.macAlgID = macAlgID;
    this.digestAlgID = digestAlgID;
    this.authenticatedAttributes = authenticatedAttributes;
    this.unauthenticatedAttributes = unauthenticatedAttributes;
    this.contentInfo = contentInfo;		  

    //check the validity of the input
    if ((digestAlgID != null && authenticatedAttributes == null)
	|| (authenticatedAttributes != null && digestAlgID == null)) {
      throw new InvalidInputException("Expected both Digest Algorithm and " +
				      "AuthenticatedAttributes");
    }

    // Content of any type other than id-data is accepted only with authenticated attributes. This
    // constructor dereferences contentInfo, so it must not be null.
    if ((!contentInfo.getContentType().equals(CMS.id_data))
	&& authenticatedAttributes == null){
      throw new InvalidInputException("Authenticated Content is not id-data:" +
				      " AuthenticatedAttributes MUST be present");
    }

    // Parity is set on the caller's key object before it is stored and before the MAC is computed.
    // Recipients that unwrap the key therefore see the same bytes that produced the MAC.
    if (implicitContentAuthenticationAlgID.equals(CMS.des_ede3_cbc)){
      //adjust the parity of the triple DES key
      CryptoUtils.setKeyParity(contentAuthenticationKey, 1);
    }

    this.contentAuthenticationKey = contentAuthenticationKey;
    
    // The caller's AttributeSet is changed in place: contentType and messageDigest are added to
    // it, so the same set passed to two instances collects both sets of values. These must be
    // added before calculateMAC, which rejects the set unless each is present exactly once and
    // matches the content.
    if (authenticatedAttributes != null){
      //add the content type and a freshly computed message digest
      MessageDigest digestEngine = MessageDigest.getInstance(this.digestAlgID);
      contentInfo.computeDigest(digestEngine);
      authenticatedAttributes.addAttribute(CMS.id_contentType, 
					   contentInfo.getContentType());
      authenticatedAttributes.addAttribute(CMS.id_messageDigest, 
                                           new ASN1OctetString(digestEngine.getDigestBits()));
    }

    //no recipients for Now
    recipTable = new Hashtable();
    
    //Calculate the MAC using new authenticatedAttributes.
    try{
      mac = calculateMAC();
    }catch(AuthenticationException autexcp){
      // Attribute mismatches found while computing the MAC are reported as invalid input, because
      // at construction they come from the caller's arguments.
      throw new InvalidInputException(autexcp.toString());
    }
  }

  /**
   * Constructor to create an instance from an InputStream
   */
  public CMSAuthenticatedDataContentInfo(InputStream in) throws IOException{
    super(CMS.id_ct_authData);
    input(in);
  }

  
  /**
   * Compute the MAC on digests or Content
   * 
   * @return the MAC
   */
  private byte[] calculateMAC() throws AlgorithmIdentifierException,
                                       AuthenticationException{
    byte[] macEngineInput;
    
    if (digestAlgID != null) {
       MessageDigest digestEngine = 
 	        MessageDigest.getInstance(digestAlgID);
       byte[] digest = contentInfo.computeDigest(digestEngine);

       if (authenticatedAttributes == null) {
           //no authenticated attributes: MAC the content digest
	   macEngineInput = digestEngine.getDigestBits();
       } else {
           //validate the messageDigest and contentType in the 
	   //attributeSet
	   Vector vec = null;
	   ASN1ObjectID contentTypeOID = null;
	   ASN1OctetString messageDigest = null;

	   try{
	     vec = 
 	       authenticatedAttributes.getAttributeValues(CMS.id_contentType);
	     if (vec == null) {
	       throw new AuthenticationException("The 'contentType' " +
						 "attribute is missing");
	     }
	     if (vec.size() != 1) {
	       throw new AuthenticationException("The 'contentType' " + 	    
						 "attribute is not single valued");
	     }
	     contentTypeOID = (ASN1ObjectID)vec.elementAt(0);
	   }catch(ClassCastException castExcp){
	     throw new AuthenticationException("The value of the 'contentType' " +	    
					       "attribute has the wrong type");
	   }
	   //If contentType does not match, an unexpected result.
	   if(!contentTypeOID.equals(contentInfo.getContentType())){
	     throw new AuthenticationException("The value of the 'contentType'" +
					       " attribute is incorrect"); 
	   }

	   try {
	     vec = 
  	        authenticatedAttributes.getAttributeValues(CMS.id_messageDigest);
	     if (vec == null) {
	       throw new AuthenticationException("The 'messageDigest' " +
						 "attribute is missing");
	     }
	     if (vec.size() != 1) {
	       throw new AuthenticationException("The 'messageDigest' " +	    
						 "attribute is not single valued");
	     }
	     messageDigest = (ASN1OctetString)vec.elementAt(0);
	   }catch(ClassCastException castexcp){
	     throw new AuthenticationException("The value of the 'messageDigest'" +
					       " attribute has the wrong type");
	   }
	   //If digest does not match, an unexpected result.
	   if (!Utils.areEqual(digest, messageDigest.getValue())) {
	     throw new AuthenticationException("The value of the " +
					       "'messageDigest' attribute is incorrect"); 
	   }

           //the digest matched; MAC the DER encoding of the authenticated attributes
	   macEngineInput = Utils.toBytes(authenticatedAttributes);
       }
    }else {
       // Without a digest algorithm, the MAC covers the enclosed object's exposed encoding
       // directly. A null encoding is MACed as zero bytes rather than rejected.
       macEngineInput = contentInfo.getExposedContent();
       if (macEngineInput == null){
          macEngineInput = new byte[0];  
       }
   }

   AlgorithmIdentifier algID = null; 
   // Only HMAC with SHA-1 is accepted. The MAC OID is mapped to the plain SHA-1 digest ID that
   // HMAC takes as its hash; any other MAC algorithm fails here, also during verification.
   if (macAlgID.equals(CMS.hmac_SHA_1)){
      algID = AlgID.sha_1;
   } else{
      throw new AlgorithmIdentifierException("unsupported HMAC Algorithm: " + 
        		               macAlgID);
   }
   // The HMAC key is the raw key bytes, so the parity adjustment done in the constructor for
   // triple DES keys is part of the key that is MACed with.
   HMAC hmac = new HMAC(algID, contentAuthenticationKey.getBytes());
   return hmac.computeDigest(macEngineInput);
 }
						  
  /**
   * Method indicating whether the object is detached or not. An object 
   * is detached if it has no enclosed content, or if the enclosed content
   * is not a nested CMS structure and is itself detached.
   *
   * @return true if detached and false otherwise
   */
  public boolean isDetached(){
    // An object with no enclosed content counts as detached.
    if (contentInfo == null) { return true; }
    ASN1ObjectID enclosedContentType = contentInfo.getContentType();
    // Nested CMS content types count as attached without asking the inner object.
    if (enclosedContentType.equals(CMS.id_digestedData) ||
        enclosedContentType.equals(CMS.id_signedData) ||
        enclosedContentType.equals(CMS.id_ct_authData) ||
        enclosedContentType.equals(CMS.id_encryptedData) ||
	enclosedContentType.equals(CMS.id_envelopedData)) {
      //nested CMS structures are never treated as detached
      return false;
    }
    return contentInfo.isDetached();
  }
  
  /**
   * Method to set whether the enclosed content is omitted when the
   * object is output.
   *
   * @param writeDetachedObject true if object should be detached and false
   *                            otherwise
   */
   public void writeDetached(boolean writeDetachedObject){
     // Only output changes: the MAC and enclosed content stay the same, but the cached encoding
     // must be rebuilt.
     this.writeDetachedObject = writeDetachedObject;
     //Content changed, update
     update();
   }

  /**
   * Sets the cached encoding of the content of this object.
   */
  protected void setExposedContent(byte[] exposedContent){
    this.exposedContent = exposedContent;
  }

  /** 
   * Returns the encoding of the content of this object, computing and
   * caching it if necessary.
   *
   * @return the encoded content, or null if there is no enclosed content
   */
  protected byte[] getExposedContent(){
   
    // The encoding is built once and cached until update() clears it. Every setter that changes
    // encoded state must call update(), or the stale bytes will be output.
    if (exposedContent == null) {
      if (contentInfo == null){
        return null;  //no enclosed content
      }
      try{
        UnsyncByteArrayOutputStream uout = new UnsyncByteArrayOutputStream();
  
        version.output(uout);
        if (originatorInfo != null){
	  ((ASN1GenericConstructed)ASN1Utils.addImplicitTag(originatorInfo, 0)).
                  output(uout);
        }
  
        // Recipients are written in Hashtable enumeration order, which is not insertion order. The
        // encoded order can therefore differ from the order of the addRecipient calls.
        ASN1Set rs = new ASN1Set();
        Enumeration e = recipTable.elements();
        while(e != null && e.hasMoreElements()){
	  CMSRecipientInfo recipInfo = (CMSRecipientInfo)e.nextElement();
          // Key transport recipients are written untagged and KEK recipients with implicit tag
          // [2]; inputContent relies on these tags to tell them apart. Only versions 0 and 2 are
          // written for key transport and 4 for KEK; any other version aborts the whole encoding.
          if(recipInfo instanceof CMSKeyTransRecipientInfo){
            ASN1Integer riVersion = ((CMSKeyTransRecipientInfo)recipInfo).getVersion();
            if(riVersion.equals(0) || riVersion.equals(2)){ //v0/2
              rs.addElement((CMSKeyTransRecipientInfo)recipInfo);
            }else{
              throw  //bad version number
                new IOException("Version 0/2 but Not KeyTransportRecipientInfo");
            }
          }else if(recipInfo instanceof CMSKEKRecipientInfo){
            if(((CMSKEKRecipientInfo)recipInfo).getVersion().equals(4)){
              rs.addElement((ASN1GenericConstructed)ASN1Utils.addImplicitTag((CMSKEKRecipientInfo)recipInfo, 2));
            }else{
              throw new IOException("Version 4 but Not KEKRecipientInfo");
           }
          }else{
            throw new IOException("Unknown/Invalid RecipientInfo ");
          }   
        }
        rs.output(uout);
        macAlgID.output(uout);
        if (digestAlgID != null){
	  ((ASN1GenericConstructed)ASN1Utils.addImplicitTag(digestAlgID, 1)).output(uout);
        }
        // Writing detached omits the enclosed content from the output, but the MAC still covers
        // it.
        EncapsulatedContentInfo eci = new 
                  EncapsulatedContentInfo(contentInfo, !writeDetachedObject);
        eci.output(uout);
        
        //optional fields
        if (authenticatedAttributes != null){
	  ((ASN1GenericConstructed)ASN1Utils.addImplicitTag(authenticatedAttributes,2)).
                  output(uout);
        }
        (new ASN1OctetString(mac)).output(uout);
        // The field order must match the order read in inputContent: version, [0] originatorInfo,
        // recipients, macAlgorithm, [1] digestAlgorithm, content, [2] authAttrs, mac, [3]
        // unauthAttrs.
        if (unauthenticatedAttributes != null){
	  ((ASN1GenericConstructed)ASN1Utils.addImplicitTag(unauthenticatedAttributes,3)).
                  output(uout);
        }
  
        // The body is encoded first because the SEQUENCE header needs its length. For example, a
        // 300-byte body gets a header with a two-byte long-form length.
        byte[] buf = uout.toByteArray();
        //have to prefix the header with length
        byte[] header = Utils.toBytes(ASN1Sequence.makeHeader(buf.length));
	FixedByteArrayOutputStream bos = new FixedByteArrayOutputStream(header.length + buf.length);
	bos.write(header, 0, header.length);
	bos.write(buf,    0, buf.length);
	exposedContent = bos.toByteArray();
      }catch(IOException e){
	    // The IOException is rethrown as StreamableOutputException because this getter declares no
	    // checked exceptions.
	    throw new StreamableOutputException(e.toString());
      }
    }
    return exposedContent;
  } 
          
  /**
   * method to return the version number of object
   */
  public BigInteger getVersionNumber(){
    return version.getValue();
  } 
  
  /**
   * Get the ASN1 representing version number of object.
   */
  public ASN1Integer getVersion(){
    return version;
  } 
  
  /**
   * Get the originator info of object. May be null
   */
  public OriginatorInfo getOriginatorInfo(){
    return originatorInfo; 
  }
  
  /** 
   * Get the MAC Algorithm Identifier.
   */
  public AlgorithmIdentifier getMACAlgID(){
    return macAlgID;
  }
 
  /** 
   * Get the digest Algorithm Identifier. May be null.
   */
  public AlgorithmIdentifier getDigestAlgID(){
    return digestAlgID;
  }

  /** 
   * Get the Type of Content Enclosed
   */
  public ASN1ObjectID getEnclosedContentType(){
    return contentInfo.getContentType();
  }
  
  /**
   * Get the enclosed CMSContentInfo; the returned object is mutable
   */
  public CMSContentInfo getEnclosed(){
    return contentInfo;
  }

  /**
   * Set the enclosed CMSContentInfo
   */
  public void setEnclosed(CMSContentInfo contentInfo){
    // The MAC is not recomputed for the new content, so verification will compare against the old
    // MAC.
    this.contentInfo = contentInfo;
    //Content changed, update
    update();
  }

  /** 
   * Get the MAC value. Changing contents of the returned value changes
   * state of object; the object typically becomes unuseable
   */
  public byte[] getMAC(){
    // The returned array is the stored MAC itself, so writing into it changes what is encoded and
    // verified.
    return mac;
  }

  /** 
   * Get the Attributes over which the MAC is calculated
   */
  public AttributeSet getAuthenticatedAttributes(){
    return authenticatedAttributes;
  }

  /** 
   * Get the attributes over which the MAC is not calculated
   */
  public AttributeSet getUnauthenticatedAttributes(){
    return unauthenticatedAttributes;
  }

  /**
   * Method that returns string representation of content in CMS AuthenticatedData
   *
   * @return  String representation
   */
  public String toString(){
    StringBuffer strBuf = new StringBuffer();
   
    strBuf.append("Version: " + version.intValue() + "\n");
    strBuf.append("OriginatorInfo: " + 
                ((originatorInfo == null) ? "Missing\n" : "Present\n"));
    // A detached object omits the content and recipient count from this line; the recipients are
    // listed below in either case.
    if (isDetached()){
      strBuf.append("degenerate CMS 'authenticatedData' object\n");
    }else {
      strBuf.append("CMS 'authenticatededData' object, encloses " +
                    contentInfo + ", " +
                    (Utils.plural(recipTable.size(), "recipient") + "\n"));
    }
    Enumeration e = recipTable.elements();
    while(e.hasMoreElements()){
      CMSRecipientInfo recipInfo = (CMSRecipientInfo)e.nextElement();
      strBuf.append("RecipientInfo: " + recipInfo.toString() + "\n");
    }
    strBuf.append("MAC Algorithm:" + macAlgID + "\n");
    strBuf.append("Digest Algorithm: " + 
                    ((digestAlgID == null) ? "Missing\n" : 
		     digestAlgID + "\n")); 
    strBuf.append("AuthenticatedAttributes: " + 
			((authenticatedAttributes == null) ?
			     "Missing\n" : authenticatedAttributes + "\n"));
   strBuf.append("MAC:" + Utils.toHexString(mac) + "\n");
   strBuf.append("UnauthenticatedAttributes: " + 
			((unauthenticatedAttributes == null) ?
			     "Missing\n" : unauthenticatedAttributes + "\n"));
    return strBuf.toString();
  }

  /**
   * This method returns the RecipientInfo objects of this object
   * as an Enumeration.
   */
  public Enumeration recipients(){
    return recipTable.elements();
  }

  /**
   * This method adds a KeyTransRecipientInfo, identified by issuer and
   * serial number, for the given recipient certificate.
   *
   * @param   recCert An intended recipient Certificate
   * @param   keyEncryptionAlgID Key Encryption Algorithm Identifier
   */
  public void addRecipient(X509 recCert, 
                           AlgorithmIdentifier keyEncryptionAlgID)
      throws AlgorithmIdentifierException, CipherException, 
              InvalidKeyException{
    if (recCert == null){
      throw new IllegalArgumentException("Null Recipient Certificate");
    }
    IssuerAndSerialNo iasn = new IssuerAndSerialNo(recCert);
    CMSKeyTransRecipientInfo recipInfo = 
      new CMSKeyTransRecipientInfo(contentAuthenticationKey,
				      recCert.getPublicKey(),
				      iasn, 
				      keyEncryptionAlgID);
    //Hashtable automatically replaces any existing recipientInfo for 
    //recipient IDentifier
    recipTable.put(iasn, recipInfo);
    //Content changed, update
    update();
  }

 /**
  * This method adds a KeyTransRecipientInfo, identified by a subject
  * public key identifier, for the given recipient certificate.
  *
  * @param   recCert An intended recipient Certificate
  * @param   keyEncryptionAlgID Key Encryption Algorithm Identifier
  * @param   spki64 If true the 64 bit SPKI identifier is used; else
  *                 the 160 bit one
  */
  public void addRecipient(X509 recCert, 
                           AlgorithmIdentifier keyEncryptionAlgID,
                           boolean spki64)
      throws AlgorithmIdentifierException, CipherException, 
              InvalidKeyException{
    if (recCert == null){
      throw new IllegalArgumentException("Null Recipient Certificate");
    }
    byte[] spki = null;
    if (spki64){
    spki = CMSUtils.generateSPKI64(recCert);
    }else {
      spki = CMSUtils.generateSPKI160(recCert);
    }
    CMSKeyTransRecipientInfo recipInfo = 
      new CMSKeyTransRecipientInfo(contentAuthenticationKey,
				      recCert.getPublicKey(), spki, 
				      keyEncryptionAlgID);
    //Hashtable automatically replaces any existing recipientInfo for 
    //recipient 
    recipTable.put(Utils.toHexString(spki), recipInfo);

    //Content changed, update
    update();
  }
  
  /**
   * This method adds a recipient Info built from the given specification.
   *
   * @param   recipKeyInfo An intended recipient specification.
   *                    It may be an instance of CMSKeyTransRecipientInfoSpec
   *                    or CMSKEKRecipientInfoSpec.
   */
  public void addRecipient(CMSRecipientInfoSpec recipKeyInfo)
      throws AlgorithmIdentifierException, CipherException, 
              InvalidInputException, InvalidKeyException{
    if (recipKeyInfo instanceof CMSKeyTransRecipientInfoSpec){
      CMSKeyTransRecipientInfoSpec recipKeyTransInfo = 
        (CMSKeyTransRecipientInfoSpec)recipKeyInfo;
      if ( recipKeyTransInfo.getSPKI() == null){
        // An entry without a SPKI is keyed by IssuerAndSerialNo and an entry with one by the SPKI
        // hex. These are the same keys inputContent uses, so both verifyMAC lookups find entries
        // however they were added.
        recipTable.put(recipKeyTransInfo.getIASN(), 
                       new CMSKeyTransRecipientInfo(contentAuthenticationKey,
						       recipKeyTransInfo.getRecipientKey(),
						       recipKeyTransInfo.getIASN(), 
						       recipKeyTransInfo.getKeyEncryptionAlgID()));
      } else {
        recipTable.put(Utils.toHexString(recipKeyTransInfo.getSPKI()), 
                       new CMSKeyTransRecipientInfo(contentAuthenticationKey,
						       recipKeyTransInfo.getRecipientKey(),
						       recipKeyTransInfo.getSPKI(), 
						       recipKeyTransInfo.getKeyEncryptionAlgID()));
      }
    } else if (recipKeyInfo instanceof CMSKEKRecipientInfoSpec){
      CMSKEKRecipientInfoSpec recipKEKInfo = 
	(CMSKEKRecipientInfoSpec)recipKeyInfo;
      // A later spec that is equal to an earlier one replaces its entry.
      recipTable.put(recipKEKInfo, 
		     new CMSKEKRecipientInfo(contentAuthenticationKey,
                                                recipKEKInfo));
    }else{
      throw new InvalidInputException("Unrecognized CMSRecipientInfo Type");
    }
    //Content changed, update
    update();
  }

  /**
   * This method adds a KEKRecipientInfo for the given key encryption key.
   *
   * @param   keyEncryptionAlgID Key Encryption Algorithm Identifier
   * @param   key symmetric key encryption key
   * @param   keyID identifier of the key encryption key
   * @param   keyDate Date of the key encryption key
   * @param   kekAttributes Optional other key attributes
   */
  public void addRecipient(AlgorithmIdentifier keyEncryptionAlgID, 
                           SymmetricKey key,
                           byte[] keyID,
                           Date   keyDate,
                           ASN1Sequence kekAttributes)
      throws AlgorithmIdentifierException, CipherException, 
             InvalidKeyException, InvalidInputException{

    CMSKEKRecipientInfoSpec recipSpec = new CMSKEKRecipientInfoSpec(keyEncryptionAlgID,
                                                                    key,
                                                                    keyID,
                                                                    keyDate,
                                                                    kekAttributes);

    recipTable.put(recipSpec, 
                   new CMSKEKRecipientInfo(contentAuthenticationKey,
	                                   recipSpec));
    //Content changed, update
    update();
  }

  /**
   * Verify the Mac Value
   * 
   * @param decryptKey Recipient's Private Key
   * @param cert intended recipient's certificate
   * @throws AuthenticationException, on error
   */
  public void verifyMAC(PrivateKey decryptKey, X509 cert)
      throws AlgorithmIdentifierException, InvalidKeyException,
             CipherException, UnknownRecipientException, 
             InvalidInputException, AuthenticationException {
    // Recipients are keyed by IssuerAndSerialNo, by the hex of a SPKI, or by the KEK spec. For
    // this certificate, the issuer and serial are tried first, then the 64-bit SPKI, then the
    // 160-bit SPKI; the first hit wins.
    IssuerAndSerialNo iasn = new IssuerAndSerialNo(cert);
    CMSKeyTransRecipientInfo recipInfo = 
      (CMSKeyTransRecipientInfo)recipTable.get(iasn);
    //otherwise try spki64, then spki160
    if (recipInfo == null){
      recipInfo = 
	(CMSKeyTransRecipientInfo)recipTable.get(Utils.toHexString(CMSUtils.generateSPKI64(cert)));
    }
    if (recipInfo == null){
      recipInfo = 
	(CMSKeyTransRecipientInfo)recipTable.get(Utils.toHexString(CMSUtils.generateSPKI160(cert)));
    }
    if (recipInfo == null){
      throw new UnknownRecipientException("No matching RecipientInfo found");
    }
    //Replace any previously stored content key
    contentAuthenticationKey = recipInfo.getContentEncryptionKey(decryptKey);
    // The MAC is recomputed from the current content and attributes with the unwrapped key and
    // compared with the MAC that was read or computed earlier.
    byte[] cmac = calculateMAC();
    if (!Utils.areEqual(mac, cmac)){
      throw new AuthenticationException("MAC Verification Failed");
    }
  }
  
  /**
   * Verify the Mac Value
   * 
   * @param kek key enciphering key
   * @param keyID identifier of the kek
   * @throws AuthenticationException, on error
   */
  public void verifyMAC(SymmetricKey kek, byte[] keyID)
      throws AlgorithmIdentifierException, InvalidKeyException,
             CipherException, UnknownRecipientException, 
             InvalidInputException, AuthenticationException {
    verifyMAC(kek, keyID, null);
  }
  
  
  /**
   * Verify the Mac Value
   * 
   * @param kek key enciphering key
   * @param keyID identifier of the kek
   * @param keyDate Date of the kek
   * @throws AuthenticationException, on error
   */
  public void verifyMAC(SymmetricKey kek, byte[] keyID, Date keyDate)
      throws AlgorithmIdentifierException, InvalidKeyException,
             CipherException, UnknownRecipientException, 
             InvalidInputException, AuthenticationException {
    verifyMAC(kek, keyID, keyDate, null);
  }
  
  /**
   * Verify the Mac Value
   * 
   * @param kek key enciphering key
   * @param keyID identifier of the kek
   * @param keyDate Date of the kek
   * @param otherKeyAttr other key attributes relevant to kek
   * @throws AuthenticationException, on error
   */
  public void verifyMAC(SymmetricKey kek, byte[] keyID, Date keyDate, 
                        ASN1Sequence otherKeyAttr)
      throws AlgorithmIdentifierException, InvalidKeyException,
             CipherException, UnknownRecipientException, 
             InvalidInputException, AuthenticationException {
    // The lookup spec is always built with CMS3DESwrap as its algorithm. A stored KEK recipient is
    // found only when its spec equals this one under CMSKEKRecipientInfoSpec's equals and
    // hashCode.
    CMSKEKRecipientInfoSpec recipSpec = 
      new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, 
                                              kek, keyID);
    if (keyDate != null){
      recipSpec.setKeyDate(keyDate);
    }
    if (otherKeyAttr != null){
      recipSpec.setOtherKeyAttribute(otherKeyAttr);
    }
    CMSRecipientInfo recipInfo = (CMSRecipientInfo)recipTable.get(recipSpec);
    if (recipInfo == null){
      throw new UnknownRecipientException("No matching RecipientInfo Found");
    }
    // A hit on a key transport entry is rejected here rather than cast, since KEK and key
    // transport entries share one table.
    if (recipInfo instanceof CMSKEKRecipientInfo){
      //Replace any previously stored content key
      contentAuthenticationKey = 
        ((CMSKEKRecipientInfo)recipInfo).getContentEncryptionKey(kek);
      byte[] cmac = calculateMAC();
      if (!Utils.areEqual(mac, cmac)){
        throw new AuthenticationException("MAC Verification Failed");
      }
    }else{
      throw new CipherException("RecipientInfo is not of type Key Encipherment");
    }
  }

  /**
   * This method is called internally to input the content specific to a
   * CMS 'authenticatedData' object.
   */
   protected void inputContent(InputStream in) throws IOException{
    ASN1SequenceInputStream asnsin = new ASN1SequenceInputStream(in);
    version = new ASN1Integer(asnsin);
    // Only version 0 is accepted; the constructors likewise always set version 0.
    if(!version.equals(0)){
	throw new VersionException("Expected Version 0 But Got " + 
				   version.getValue());
    }
    // The optional originatorInfo is recognised by its implicit [0] tag. The tag is rewritten to
    // SEQUENCE (16) so the OriginatorInfo parser accepts it.
    if (asnsin.getCurrentTag() == 0){
      asnsin.setCurrentTag(16); //SEQUENCE
      originatorInfo = new OriginatorInfo(asnsin);
    } else{
      originatorInfo = null;
    }
    // The recipient table is rebuilt from the stream, discarding any entries added before input.
    recipTable = new Hashtable();
    ASN1SetInputStream asnsetin = new ASN1SetInputStream(asnsin);
    while(asnsetin.hasMoreData()){
      CMSRecipientInfo recipInfo = 
        CMSRecipientInfo.inputInstance(asnsetin);
      // Entries are keyed the same way addRecipient keys them, so the lookups in verifyMAC find
      // parsed recipients.
      if (recipInfo instanceof CMSKeyTransRecipientInfo){
	CMSKeyTransRecipientInfo recipKeyTransInfo = 
	  (CMSKeyTransRecipientInfo)recipInfo;
	if (recipKeyTransInfo.getSPKI() == null){
	  recipTable.put(recipKeyTransInfo.getIASN(), recipKeyTransInfo);
	} else {
	  recipTable.put(Utils.toHexString(recipKeyTransInfo.getSPKI()), 
			 recipKeyTransInfo);
	}
      } else if (recipInfo instanceof CMSKEKRecipientInfo){
	CMSKEKRecipientInfo recipKEKInfo = (CMSKEKRecipientInfo)recipInfo;
	
	recipTable.put(recipKEKInfo.getRecipientInfoSpec(), recipKEKInfo);
      } else{
	throw new IOException("Unknown CMSRecipientInfo Type");
      }
    }
    asnsetin.terminate();
    macAlgID = new AlgorithmIdentifier(asnsin);
    // Implicit tag [1] marks the optional digest algorithm; it is re-tagged as SEQUENCE before
    // parsing.
    if (asnsin.getCurrentTag() == 1){
      asnsin.setCurrentTag(16); //SEQUENCE
      digestAlgID = new AlgorithmIdentifier(asnsin);
    } else {
      digestAlgID = null;
    }
    contentInfo = (new EncapsulatedContentInfo(asnsin)).getCMSContentInfo();
    // Implicit tag [2] marks authenticated attributes, and [3] after the MAC marks unauthenticated
    // ones; both are re-tagged as SET (17).
    if (asnsin.getCurrentTag() == 2){
      asnsin.setCurrentTag(17); //SET
      authenticatedAttributes = new AttributeSet(asnsin);
    } else{
      authenticatedAttributes = null;
    }

    mac = (new ASN1OctetString(asnsin)).getValue();

    // After the MAC only [3] may follow; any other element makes the input invalid.
    if (asnsin.hasMoreData()){
      if(asnsin.getCurrentTag() == 3){
	asnsin.setCurrentTag(17); //SET
	unauthenticatedAttributes = new AttributeSet(asnsin);
      } else{
	throw new IOException("Expected Unauthenticated Attributes");
      }
    }else {
      unauthenticatedAttributes = null;
    }
    asnsin.terminate();
    // These checks run after the whole structure has been read, so a malformed object fails only
    // after every field has already been assigned.
    if ((!contentInfo.getContentType().equals(CMS.id_data))
	&& authenticatedAttributes == null){
      throw new IOException("Content-Type is not CMS.id_data: " + 
			    "AuthenticatedAttributes MUST be present");
    }
    if ((digestAlgID == null && authenticatedAttributes != null) || 
	(digestAlgID != null && authenticatedAttributes == null)){
      throw new InvalidInputException("Digest Algorithm and " +
				      "AuthenticatedAttributes  MUST Both " +
				      "be present or Not at all");
    }
    // A detached input is marked for detached writing, so re-encoding does not try to include
    // content that is not there.
    if (contentInfo.isDetached()){
      writeDetachedObject = true;
    }
  }

  /**
   * Set the Originator Info
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo){
    this.originatorInfo = originatorInfo;
    //Content changed, update
    update();
  } 

  /**
   * Set unauthenticatedAttributes.
   * The method replaces the unauthenticatedAttributes with a new set of values.
   * @param unauthenticatedAttributes the new unauthenticatedAttributes
   */
  public void setUnauthenticatedAttributes(AttributeSet unauthenticatedAttributes){
    this.unauthenticatedAttributes = unauthenticatedAttributes;
    //Content changed, update
    update();
  }

  /**
   * Set authenticatedAttributes.
   * The method replaces the authenticatedAttributes with a new set of values.
   * The MAC is not recalculated.
   * @param authenticatedAttributes is AttributeSet Representing Authenticated Attributes
   * @param digestAlgID the digest algorithm for the authenticatedAttributes
   */
  public void setAuthenticatedAttributes(AttributeSet authenticatedAttributes,
					 AlgorithmIdentifier digestAlgID)
    throws InvalidInputException{
    // Both fields are assigned before the checks, so a rejected pair is still held by the object
    // and update() is not reached. The MAC is never recomputed here.
    this.authenticatedAttributes = authenticatedAttributes;
    this.digestAlgID = digestAlgID;
    if ((this.digestAlgID != null && this.authenticatedAttributes == null)
	|| (this.authenticatedAttributes != null && this.digestAlgID == null)) {
      throw new InvalidInputException("Expected both Digest Algorithm and " +
				      "AuthenticatedAttributes");
    }
    
    // This throws if no enclosed content has been set.
    if ((!contentInfo.getContentType().equals(CMS.id_data))
	&& this.authenticatedAttributes == null){
      throw new InvalidInputException("Authenticated Content is not id-data:" +
				      " AuthenticatedAttributes MUST be present");
    }
    //Content changed, update
    update();
  }

  /**
   * Call this method if any state-changing method is used
   */
  protected void update(){
    super.update();
    // Clearing the cache makes the next getExposedContent call rebuild the encoding from the
    // current fields.
    exposedContent = null;  //force recalculating
  } 
}
