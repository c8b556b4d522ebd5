package oracle.security.crypto.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1SetInputStream;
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
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
   This class is used to read a CMS AuthenticatedData Object from an input source.
   <p>
   To read a ContentInfo Object with Content Type value 'data' composed of plain text:
   <pre><code>
  CMSAuthenticatedDataInputStream authData = 
     new CMSAuthenticatedDataInputStream(inputStream, privateKey, cert);
   </code></pre>
   Once created, the user can either read the content from the returned authData object or they
   can access the parameters associated with the CMS AuthenticatedData Object via a number of accessor methods.
    
   @see oracle.security.crypto.cms.CMSAuthenticatedDataOutputStream
*/

public class CMSAuthenticatedDataInputStream  extends CMSInputStream {
  /**
   * When true, the source is already positioned inside the outer ContentInfo, so parsing starts at
   * the AuthenticatedData SEQUENCE and ci_in and cic_in stay null.
   */
  private final boolean readingFromConnector;
  private PrivateKey recipientPrivateKey;
  private SymmetricKey keyEncryptionKey;
  private IssuerAndSerialNo recipientIASN;
  private ASN1ObjectID enclosedContentType = CMS.id_data;
  private OriginatorInfo origInfo;
  private AttributeSet authenticatedAttribs;
  private AttributeSet unauthenticatedAttribs;
  private ASN1Integer version;
  private byte[] recipientSPKI64;
  private byte[] recipientSPKI160;
  private MessageDigest md;
  private ByteArrayOutputStream bos;
  private byte bosData[];
  private AlgorithmIdentifier macAlgorithm;
  private AlgorithmIdentifier digestAlgID;
  private byte[] macCode;
  private boolean readInitial = false;
  private boolean terminated  = false;
  private ASN1ConstructedInputStream ci_in;
  private ASN1ConstructedInputStream cic_in;
  private ASN1ConstructedInputStream ad_in;
  private CIInputStream content_in;
  private byte[] contentAuthenticationKey = null;

  /**
     Initializes a CMSAuthenticatedDataInputStream
     @param in the InputStream from which authenticated data is read
     @param recipientPrivateKey the PrivateKey corresponding to the intended Recipient Public Key
     @param cert the X.509 certificate corresponding to the recipients private key
     */
  public CMSAuthenticatedDataInputStream(InputStream in,
				   PrivateKey recipientPrivateKey,
				   X509 cert) {
    super(in);
    this.recipientPrivateKey = recipientPrivateKey;
    recipientIASN = new IssuerAndSerialNo(cert);
    recipientSPKI64 = CMSUtils.generateSPKI64(cert);
    recipientSPKI160 = CMSUtils.generateSPKI160(cert);
    readingFromConnector = false;
  }
  /**
     Initializes a CMSAuthenticatedDataInputStream
     @param conn a CMSInputConnector which provides the actual Input Stream (See {@link oracle.security.crypto.cms.CMSInputConnector CMSInputConnector}).
     @param recipientPrivateKey the PrivateKey corresponding to the intended Recipient Public Key
     @param cert the X.509 certificate corresponding to the recipients private key
     */
  public CMSAuthenticatedDataInputStream(CMSInputConnector conn,
				   PrivateKey recipientPrivateKey,
				   X509 cert) {
    super(conn.getInputStream());
    this.recipientPrivateKey = recipientPrivateKey;
    recipientIASN = new IssuerAndSerialNo(cert);
    recipientSPKI64 = CMSUtils.generateSPKI64(cert);
    recipientSPKI160 = CMSUtils.generateSPKI160(cert);
    readingFromConnector = true;
  }
  /**
     Initializes a CMSAuthenticatedDataInputStream
     @param in the InputStream from which authenticated data is read
     @param keyEncryptionKey a Symmetric key used to encrypt the content authentication key.
     */
  public CMSAuthenticatedDataInputStream(InputStream in,
				   SymmetricKey keyEncryptionKey) {
    super(in);
    this.keyEncryptionKey = keyEncryptionKey;
    readingFromConnector = false;
  }
  /**
     Initializes a CMSAuthenticatedDataInputStream
     @param conn a CMSInputConnector that supplies the actual data to read (See{@link oracle.security.crypto.cms.CMSInputConnector CMSInputConnector}).
     @param keyEncryptionKey a Symmetric key used to encrypt the content authentication key.
     */
  public CMSAuthenticatedDataInputStream(CMSInputConnector conn,
				   SymmetricKey keyEncryptionKey) {
    super(conn.getInputStream());
    this.keyEncryptionKey = keyEncryptionKey;
    readingFromConnector = true;
  }

  /**
   * Parses everything before the encapsulated content: version, optional originator info,
   * recipients, MAC algorithm, optional digest algorithm and the content type. It runs once, on
   * first use. Every getter that returns a header field depends on it.
   */
  private void ensureReadInitial() throws java.io.IOException {
    if (!readInitial) {
      int recipientFound=0;
      // Parse loop, check sequence of ci object-id 
      if (!readingFromConnector) {
	ci_in = new ASN1SequenceInputStream(in);
	if (!CMS.id_ct_authData.equals(new ASN1ObjectID(ci_in))) {
	  throw new InvalidInputException("Content-type 'authenticatedData' expected.");
	}
	
	cic_in = new ASN1ConstructedInputStream(ci_in,0);
      
	ad_in = new ASN1SequenceInputStream(cic_in);
      }
      else {
	ad_in = new ASN1SequenceInputStream(in);
      }
      version = new ASN1Integer(ad_in);
      if (! (version.equals(0) || version.equals(2)) ) {
	throw new VersionException("Expected Version 0 or 2 but Got "+version.getValue());
      }

      // Implicit [0] OriginatorInfo. It is retagged as SEQUENCE (16) so the OriginatorInfo parser
      // accepts it.
      if (ad_in.getCurrentTag() == 0) {
	// SEQUENCE
	ad_in.setCurrentTag(16);
	origInfo = new OriginatorInfo(ad_in);
      }

      try {
	   // Loop through the RecipientInfos
        ASN1SetInputStream recipients = new ASN1SetInputStream(ad_in);
        // Stops at the first entry whose key can be unwrapped with the key supplied. A KEK entry
        // matches when the keyEncryptionKey given unwraps it; its identifier is not compared.
        while (recipients.hasMoreData() && (recipientFound == 0)) {
	  CMSRecipientInfo recInfo;

	  recInfo = CMSRecipientInfo.inputInstance(recipients);

	  if (recInfo instanceof CMSKeyTransRecipientInfo) {
	    CMSKeyTransRecipientInfo kri = (CMSKeyTransRecipientInfo)recInfo;
	    // A null SPKI means the entry names its recipient by issuer and serial number. Otherwise
	    // the SPKI is compared, as hex text, with both values derived from the certificate.
	    if (kri.getSPKI() == null) {
	      if (kri.getIASN().equals(recipientIASN)) {
		// With the symmetric-key constructors this is null, so key-transport entries never match.
		if (recipientPrivateKey != null) {
		  recipientFound = 1;
		  contentAuthenticationKey = kri.getContentAuthenticationKey(recipientPrivateKey);
		} 
	      }
	    }
	    else { 
	      if (Utils.toHexString(kri.getSPKI()).equals(Utils.toHexString(recipientSPKI64))) {
		if (recipientPrivateKey != null) { 
		  recipientFound = 1;
		  contentAuthenticationKey = kri.getContentAuthenticationKey(recipientPrivateKey);
		}
	      }
	      else if (Utils.toHexString(kri.getSPKI()).equals(Utils.toHexString(recipientSPKI160))) {
		if (recipientPrivateKey != null) { 
		  recipientFound=1;
		  contentAuthenticationKey = kri.getContentAuthenticationKey(recipientPrivateKey);
		}
	      }
	    }
	  }
	  else if (recInfo instanceof CMSKEKRecipientInfo) {
	    CMSKEKRecipientInfo kri = (CMSKEKRecipientInfo)recInfo;
	    // A KEK entry that the key does not unwrap (the checksum fails) is another's.
	    if (keyEncryptionKey != null) {
	      try {
		contentAuthenticationKey = kri.getContentAuthenticationKey(keyEncryptionKey);
		recipientFound = 1;
	      }
	      catch (InvalidKeyException e) {
	      }
	    }
	  }

        }
        // Also reached for an empty recipient set.
        if (recipientFound == 0) {
	  throw new InvalidInputException("Recipient not found.");
        }

        // Skips any entries after the match, so ad_in then sits on the MAC algorithm.
        recipients.terminate(true);

      }
      catch (InvalidKeyException e) {
        throw new InvalidInputException(e);
      }
      catch (CipherException e) {
        throw new InvalidInputException(e);
      }
      catch (AlgorithmIdentifierException e) {
        throw new InvalidInputException(e);
      }



      macAlgorithm = new AlgorithmIdentifier(ad_in);

      // Implicit [1] digest algorithm, retagged as SEQUENCE. ensureTerminated requires it exactly
      // when authenticated attributes are present.
      if (ad_in.getCurrentTag() == 1) {
	// Match Input Tag to implicit tag (SEQUENCE)
	ad_in.setCurrentTag(16);
	digestAlgID = new AlgorithmIdentifier(ad_in);
      }

      
      // Move to the Content

      content_in = new CIInputStream(ad_in);
      enclosedContentType = content_in.getContentType(); 

      if (digestAlgID != null) {
	try {
	  md = MessageDigest.getInstance(digestAlgID);
	}
	catch (AlgorithmIdentifierException e) {
	  throw new IOException("Message Digest Algorithm not Supported "+e.toString());
	}
      }

      
      // Buffers every content byte read, so a MAC over the raw content can be computed without
      // authenticated attributes. Memory grows with content size.
      bos = new ByteArrayOutputStream();


      readInitial = true;
    }
  }

  /**
   * Reads the fields after the content: optional [2] authenticated attributes, the MAC octet
   * string, then optional [3] unauthenticated attributes. It then closes the enclosing structures.
   * ad_in must already be past the content.
   */
  private void ensureTerminated() throws java.io.IOException {
    if (!terminated) {
      if (ad_in.getCurrentTag() == 2) {
	// SET
	ad_in.setCurrentTag(17);
	authenticatedAttribs = new AttributeSet(ad_in);
      }
      macCode = (new ASN1OctetString(ad_in)).getValue();

      // Anything after the MAC other than [3] is rejected.
      if (ad_in.hasMoreData()) {
	if (ad_in.getCurrentTag() != 3) {
	  throw new InvalidInputException("Expected Unauthenticated Attributes");
	}
	// SET
	ad_in.setCurrentTag(17);
	unauthenticatedAttribs = new AttributeSet(ad_in);
      }
      ad_in.terminate();
      // The outer wrappers exist only when reading directly from a stream.
      if (!readingFromConnector) {
	cic_in.terminate();
	ci_in.terminate();
      }
      // Finish the content digest
      if (md != null) {
	// Finalizes the content hash that verifyMAC compares with the messageDigest attribute.
	md.computeCurrent();
      }

      bosData = bos.toByteArray();
      bos.close();

      // check AuthenticatedAttributes
      if (!enclosedContentType.equals(CMS.id_data)) {
	if (authenticatedAttribs == null) {
	  throw new IOException("AuthenticatedAttributes MUST be present if the "+
		   " Encapsulated Content-Type is not CMS.id_data ");
	}
      }

      // Digest algorithm and authenticated attributes must both be present or both be absent.
      if ((digestAlgID == null && authenticatedAttribs != null) ||
	  (digestAlgID != null && authenticatedAttribs == null)) {
	throw new InvalidInputException("Digest Algorithm and AuthenticatedAttributes "+
		 " MUST Both be present or Not at all");
      }

      terminated = true;
    }
  }

  /**
     Returns the [inner] Content type of the CMS AuthenticatedData Object. 
     @return an ASN1ObjectID which represents the inner content type.
     @see oracle.security.crypto.asn1.ASN1ObjectID
     */
  public ASN1ObjectID getEnclosedContentType() throws IOException {
    ensureReadInitial();
    return enclosedContentType;
  }

  /**
     Causes the underlying data stream to be verified. That is it reads any underlying bytes
     from the ASN.1 [outer] Sequence and checks the MAC.
     @exception oracle.security.crypto.core.AuthenticationException if the MAC does not authenticate
     */
  public void verifyMAC() throws AuthenticationException  {
    // Only bytes passed through read() reach the digest and the buffer. Read all content through
    // this stream before verifying, or the MAC check fails.
    if (!readInitial) {
      throw new AuthenticationException("No input read");
    }
    try {
      ensureTerminated();
    } catch (IOException e) {
      throw new AuthenticationException("Not at end of stream");
    }

    // Without authenticated attributes, the HMAC covers the buffered content bytes. With them, it
    // covers the DER encoding of the attribute set, once contentType and messageDigest have been
    // checked.
    byte[] dataToMAC = bosData;
    if (md != null) {
      byte[] calcdHash = md.getDigestBits();
      ASN1ObjectID ct;
      try {
	// The contentType attribute must have exactly one value, equal to the enclosed content type.
	Vector v = authenticatedAttribs.getAttributeValues(CMS.id_contentType);
	if (v != null) {
	  if (v.size() == 1) {
	    ct = (ASN1ObjectID) v.elementAt(0);
	  }
	  else {
	    throw new AuthenticationException("The 'contentType' attribute is not single valued");
	  }
	}
	else {
	  throw new AuthenticationException("The 'contentType' attribute is missing");
	}
      }
      catch (ClassCastException e) {
	throw new AuthenticationException("The value of the 'contentType' attribute has the wrong type");
      }
      if (!(ct.equals(enclosedContentType))) {
	throw new AuthenticationException("The value of the 'contentType' attribute is incorrect");
      }

      byte[] msd;
      try {
	Vector v = authenticatedAttribs.getAttributeValues(CMS.id_messageDigest);
	if (v != null) {
	  if (v.size() == 1) {
	    msd = ((ASN1OctetString) v.elementAt(0)).getValue();
	  }
	  else {
	    throw new AuthenticationException("The 'messageDigest' attribute is not single valued");
	  }
	}
	else {
	  throw new AuthenticationException("The 'messageDigest' attribute is missing");
	}
      }
      catch (ClassCastException e) {
	throw new AuthenticationException("The value of the 'messageDigest' attribute has the wrong type");
      }

      // The messageDigest attribute must equal the hash of the content actually read.
      if (!(Utils.areEqual(calcdHash,msd))) {
	// Hashes are Not Equal
	throw new AuthenticationException("The value of the 'messageDigest' attribute is incorrect");
      }
      dataToMAC = Utils.toBytes(authenticatedAttribs);
    }

    try {
      AlgorithmIdentifier hashAlgorithm=null;
      // Only hmac_SHA_1 is accepted; any other MAC algorithm fails verification.
      if (macAlgorithm.equals(CMS.hmac_SHA_1)) {
	hashAlgorithm = AlgID.sha_1;
      } else {
	// Only HMAC with SHA-1 is supported
	throw new AuthenticationException("unsupported HMAC Algorithm: "+macAlgorithm);
      }
      HMAC hmac = new HMAC(hashAlgorithm, contentAuthenticationKey);
      if (dataToMAC == null)      
        dataToMAC= new byte[0];
      byte[] computedMac = hmac.computeDigest(dataToMAC);
      if (!Utils.areEqual(macCode,computedMac)) {
      throw new AuthenticationException( " MAC is invalid");
      }
    } catch (AlgorithmIdentifierException e) {
      throw new AuthenticationException(e.toString());
    }
  }

  /**
     Implements InputStream.read(). 
     
     @return the next byte of data, or -1 if the end of the stream is
     reached.

     @exception java.io.IOException if an I/O error occurs.
     */
  public int read() throws IOException {
    ensureReadInitial();
    // End of content (-1) triggers parsing of the trailing fields, so attributes and MAC become
    // available once the content has been read to its end.
    int ch = content_in.read();
    if (ch == -1) { 
      ensureTerminated();
      return ch;
    }
    else {
      if (md != null) {
	md.update((byte)ch);
      } 
      bos.write((byte) ch);
    }
    return ch;
  }
  /**
     Returns an estimate of the number of bytes that can be read (or
     skipped over) from this input stream without blocking by the next
     caller of a method for this input stream.  The next caller might
     be the same thread or another thread.

     @return the number of bytes that can be read from this input stream
     without blocking.

     @exception IOException if an I/O error occurs.
     */
  public int available() throws IOException {
    // Even this triggers header parsing, which can throw for a bad structure or an unmatched
    // recipient.
    ensureReadInitial(); 
    return content_in.available();
  }


/**
     Implements InputStream.read(byte[], int, int). 
     
     @param b is the array into which the data is read.
     @param off is the int offset into b.
     @param len is the int maximum number of bytes to read.
     @return the total number of bytes read into the buffer, or -1 if the end of the stream is
     reached.

     @exception java.io.IOException if an I/O error occurs.
     */
  public int read(byte[] b,int off,int len) throws IOException {
    ensureReadInitial();
    // With len 0 and a result of 0, nothing is digested or buffered.
    int num = content_in.read(b,off,len);
    if (num == -1) {
      ensureTerminated();
      return num;
    }
    else {
      if (md != null) {
	md.update(b,off,num);
      }
      bos.write(b,off,num);
    }
    return num;
  }
    
  /**
     Not supported; always throws an IOException.

     @exception IOException always
     */
  public long skip(long num) throws IOException {
    throw new IOException("Skip not implemented.");
  }
    
  /**
     @return false
     */
  public boolean markSupported() {
    return false;
  }
    
  /**
     Not implemented.

     @param readlimit ignored
     */
  public void mark(int readlimit) {
  }
    
  /**
     Not supported; always throws an IOException.

     @exception IOException always
     */
  public void reset() throws IOException {
    throw new IOException("mark/reset not supported");
  }


  /**
     This method should be called when all content is read and if you wish to process any attributes
     embedded in the Authenticated Data object.
     */
  public void terminate() throws IOException {
    // content_in is set only by ensureReadInitial, so the header is read first if it was not.
    // Draining the remaining content here bypasses the digest and buffer.
    if (!terminated) {
      ensureReadInitial();
      content_in.ensureTerminated();
      ensureTerminated();
    }
  }
  /**
     Returns the Originator info.
     @return an instance of OriginatorInfo.
     @see oracle.security.crypto.cms.OriginatorInfo
     */
  public OriginatorInfo getOriginatorInfo() throws IOException {
    ensureReadInitial();
    return origInfo;
  }
  /**
     Returns the AttributeSet object encoded in the Authenticated Attributes field of the Authenticated Data Object.
     @return an instance of AttributeSet
     @see oracle.security.crypto.cert.AttributeSet
     */
  public AttributeSet getAuthenticatedAttributes() throws IOException {
    // Before the content is fully read, this drains the rest, and those bytes are excluded from
    // the MAC check.
    terminate();
    return authenticatedAttribs;
  }
  /**
     Returns the AttributeSet object encoded in the Unauthenticated Attributes field of the Authenticated Data Object.
     @return an instance of AttributeSet
     @see oracle.security.crypto.cert.AttributeSet
     */
  public AttributeSet getUnauthenticatedAttributes() throws IOException {
    terminate();
    return unauthenticatedAttribs;
  }
  /**
     Returns the AuthenticatedData version as a big integer. 
     @return an BigInteger representing the Version of the AuthenticatedData Object
     */
  public BigInteger getVersionNumber() throws IOException {
    ensureReadInitial();
    return version.getValue();
  }
  /**
     Returns the AuthenticatedData version as an ASN1Integer object. 
     @return an ASN1Integer representing the Version of the AuthenticatedData Object
     */
  public ASN1Integer getVersion() throws IOException {
    ensureReadInitial();
    return version;
  }
  /**
     Returns the Algorithm Identifier for the MAC algorithm.
     @return an instance of AlgorithmIdentifier.
     @see oracle.security.crypto.core.AlgorithmIdentifier
     */
  public AlgorithmIdentifier getMACAlgID() throws IOException {
    ensureReadInitial();
    return macAlgorithm;
  }
  /**
     Returns the Algorithm Identifier for the Message Digest algorithm.
     @return an instance of AlgorithmIdentifier.
     @see oracle.security.crypto.core.AlgorithmIdentifier
     */
  public AlgorithmIdentifier getDigestAlgID() throws IOException {
    ensureReadInitial();
    return digestAlgID;
  }
  /**
     Returns the MAC code associated with the AuthenticatedData Object. The MAC is not available
     until the data is read. 
     @return an array of bytes represent the MAC code.
     */
  public byte[] getMAC() throws IOException {
    // Same draining rule as getAuthenticatedAttributes.
    terminate();
    return macCode;
  }
}
