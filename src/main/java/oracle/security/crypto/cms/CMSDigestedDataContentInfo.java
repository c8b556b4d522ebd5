package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.core.MessageDigest;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * A class which constructs and parses CMSDigestedData
 * objects which are held in CMSContentInfo objects.
 *
 * <pre>
 * DigestedData ::= SEQUENCE {
 *     version CMSVersion,
 *     digestAlgorithm DigestAlgorithmIdentifier,
 *     encapContentInfo EncapsulatedContentInfo,
 *     digest Digest }
 * 
 * Digest ::= OCTET STRING
 * </pre>
 */
// This class is not thread-safe, so two (or more) threads
// may not call the same instance of this class.
public class CMSDigestedDataContentInfo extends CMSContentInfo
{
  // The MessageDigest algorithm used 
  // in protecting the content.
  private AlgorithmIdentifier digestAlgID;

  // The enclosed CMSContentInfo.
  private CMSContentInfo contentInfo;

  // The message digest (always included).
  private byte[] digest;

  // The version number for this DigestedData object.
  private ASN1Integer version;

  // The flag governing the writing of empty eContent.
  private boolean writeDetached = false;

  // The raw binary form of this 
  // CMSDigestedDataContentInfo.
  private byte[] exposedContent = null;

  /**
   * Constructs an empty CMSDigestedDataContentInfo object.
   * To be initialized, an input stream should be passed to
   * the input method(InputStream in).
   */
  public CMSDigestedDataContentInfo()
  {
    // Leaves every field null, so getExposedContent returns null until parsed input or setEnclosed
    // supplies an enclosed content info.
    super(CMS.id_digestedData);
  }

  /**
   * Constructs a CMSDigestData by providing the
   * Content Info object being digested and the 
   * digest algorithm to use.
   * 
   * @param ci The Content Info to be digested.
   * @param digestAlgID  Identifies the algorithm 
   *        to use to compute the message digest.
   * @exception AlgorithmIdentifierException If the 
   * digestAlgID is invalid or if it does not represent
   * a valid message digest algorithm.
   */
  public CMSDigestedDataContentInfo(CMSContentInfo ci, 
                          AlgorithmIdentifier digestAlgID)
    throws AlgorithmIdentifierException
  {
    super(CMS.id_digestedData);
    if(ci == null)
      throw new IllegalArgumentException("Null Content Info");

    contentInfo = ci;
    this.digestAlgID = digestAlgID;
    // The digest is computed over the enclosed content at construction time; an unsupported
    // algorithm throws here, and no object is produced.
    digest = ci.computeDigest(MessageDigest.getInstance(digestAlgID));
    // Version follows the enclosed type: 0 for id-data, 2 for any other type. inputContent
    // enforces the same pairing when parsing.
    if(ci.getContentType().equals(CMS.id_data))
      version = new ASN1Integer(0L);
    else
      version = new ASN1Integer(2L);
  }

  /**
   * Constructs a CMSDigestData by providing the
   * Content Info object being digested and the 
   * pre-computed digest value.
   * 
   * @param ci The Content Info to digested.
   * @param digestAlgID  Identifies the algorithm 
   *        to use.
   * @param digest Pre-computed digest value.
   */
  public CMSDigestedDataContentInfo(CMSContentInfo ci, 
                          AlgorithmIdentifier digestAlgID,
                                    byte[] digest)
  {
    super(CMS.id_digestedData);
    if(ci == null)
      throw new IllegalArgumentException("Null Content Info");

    contentInfo = ci;
    this.digestAlgID = digestAlgID;
    // The supplied digest is stored as given and is not checked against the content here; verify()
    // does that comparison.
    if(digest == null)
      throw new IllegalArgumentException("Null Pre-Computed Digest Value");
    else
      this.digest = digest;
    if(ci.getContentType().equals(CMS.id_data))
      version = new ASN1Integer(0L);
    else
      version = new ASN1Integer(2L);
  }

  /**
   * Constructs a CMSDigestedDataContentInfo object by supplying an input stream.
   * The input stream must supply DER-encoded bytes of a 
   * CMSVersion, MessageDigest Algorithm, EncapsulatedContentInfo and 
   * Digest value.
   */
  public CMSDigestedDataContentInfo(InputStream in)
    throws IOException
  {
    super(CMS.id_digestedData);
    input(in);
  }

    /**
     * Sets the cached raw binary form of the DigestedData.
     */
    protected void setExposedContent(byte[] byteREP)
    {
	exposedContent = byteREP;
    }

    /**
     * Returns a byte array of the content octets of the DigestedData.
     */
    protected byte[] getExposedContent()
    {
	// Cached encoding. Every change to the fields must go through update() to clear it, or a stale
	// encoding is returned.
	if(exposedContent == null) {
	    // Without an enclosed content info nothing can be encoded, so callers get null instead of
	    // an exception.
	    if(contentInfo == null)
		return null;  // can't create exposed content now
	    try {
		UnsyncByteArrayOutputStream byteOut = 
		    new UnsyncByteArrayOutputStream();
		// Field order follows the DigestedData SEQUENCE: version, digestAlgorithm,
		// encapContentInfo, digest.
		version.output(byteOut);
		digestAlgID.output(byteOut);
		// Passing !writeDetached ties what is written for eContent to the detached setting.
		EncapsulatedContentInfo eci = 
		    new EncapsulatedContentInfo(contentInfo, 
						!writeDetached);
		eci.output(byteOut);
		ASN1OctetString.outputValue(byteOut, digest);
		byte[] content = byteOut.toByteArray();
		// The content is buffered first because the DER SEQUENCE header carries its total length.
		// For example, 300 content bytes need the long form 30 82 01 2C, a 4-byte header.
		byte[] header = 
		    Utils.toBytes(ASN1Sequence.makeHeader(content.length));
	    
		// Sized to exactly header plus content, so the cached array has no spare bytes.
		FixedByteArrayOutputStream out =
		    new FixedByteArrayOutputStream(header.length +
						   content.length);
		out.write(header, 0, header.length);
		out.write(content, 0, content.length);
		exposedContent = out.toByteArray();
	    }
	    catch(IOException ioe) {
		// internal error
		throw new StreamableOutputException(ioe.toString());
	    }
	    catch(NullPointerException npe) {
		// A null field on an uninitialized object surfaces as StreamableOutputException, not
		// NullPointerException.
		throw new StreamableOutputException
		    ("CMS Object is not initialized: " +npe.toString());	
	    }
	}
	return exposedContent;
    }

    /**
     * Sets whether the enclosed content is written detached
     * rather than enveloped.
     */
    public void writeDetached(boolean detached)
    {
	// reset the detached flag
	writeDetached = detached;
	// must purge the exposedContent cache
	update();
    }

  /**
   * Enclose a Content Info.
   * @param ci The Content Info to be digested.
   */
  public void setEnclosed(CMSContentInfo ci)
  {
    if(ci == null)
      throw new IllegalArgumentException("Null Content Info");

    // must purge the exposedContent cache
    contentInfo = ci;
    update();
  }


  /**
   * Returns an enclosed Content Info.
   */
  public CMSContentInfo getEnclosed()
  {
    return contentInfo;
  }


  /**
   * Returns the enclosed Content Info's Content Type.
   */
  public ASN1ObjectID getEnclosedContentType()
  {
    // Throws NullPointerException when no content info is enclosed.
    return contentInfo.getContentType();
  }


  /**
   * Returns the algorithm used to compute the message digest value.
   */
  public AlgorithmIdentifier getDigestAlgID()
  {
    return digestAlgID;
  }


  /**
   * Returns the message digest of the Content Info.
   */
  public byte[] getDigest()
  {
    return digest;
  }


  /**
   * Returns the BigInteger value of the version of the DigestedData.
   */
  public BigInteger getVersionNumber()
  {
    return version.getValue();
  }

  /**
   * Returns the ASN1Integer value of the version of the DigestedData.
   */
  public ASN1Integer getVersion()
  {
    return version;
  }
  

  /**
   * Returns whether or not the enclosed content is detached.
   */
  public boolean isDetached()
  {
    // we treat our fundamental types as not detached
    if(contentInfo == null)
      return true;
    else {
      // These nested CMS types always count as not detached; any other type reports its own
      // detached state.
      ASN1ObjectID contentType = contentInfo.getContentType();
      if(contentType.equals(CMS.id_digestedData) ||
	 contentType.equals(CMS.id_signedData) ||
	 contentType.equals(CMS.id_ct_authData) ||
	 contentType.equals(CMS.id_encryptedData) ||
	 contentType.equals(CMS.id_envelopedData)) return false;
      else
	return contentInfo.isDetached();
    }
  }


  /**
   * Returns a human-readable version of this CMSDigestedDataContentInfo.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer(32);
    // Needs version, digestAlgID and contentInfo to be set; an uninitialized instance throws
    // NullPointerException here.
    sb.append("Version: "+version.intValue()+"\n");
    sb.append("DigestAlgID: "+digestAlgID.toString()+"\n");
    sb.append("Encapsulated Content-Type: "+contentInfo.getContentType()+"\n");
    if(isDetached()) {
      sb.append("detached CMS 'digestedData' object \n");
    }
    else {
      sb.append("CMS 'digestedData' object, encloses "+contentInfo.toString()+"\n");
    }
    sb.append("Digest: "+Utils.toHexString(digest));
    return sb.toString();
  }


    public int hashCode()
    {
	try {
	    UnsyncByteArrayOutputStream byteOut = 
		new UnsyncByteArrayOutputStream();
	    // The hash is derived from the bytes written by output, so instances with the same
	    // encoding hash alike.
	    output(byteOut);
	    return((new String(byteOut.toByteArray())).hashCode());
	}
	catch(IOException ioe) {
	    // internal error
	    throw new StreamableOutputException(ioe.toString());
	}
    }


    public boolean equals(Object o)
    {
	if(o instanceof CMSDigestedDataContentInfo) {
	    return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((CMSDigestedDataContentInfo)o));
	}
	else {
	    return false;
	}
    }


  /**
   * Verifies the message digest of the enclosed Content Info
   * against the supplied digest. If a digest is not present, then
   * the process throws a AuthenticationException.
   *
   * @exception AuthenticationException If the DigestedData is corrupt.
   * @exception AlgorithmIdentifierException If the message digest 
   * algorithm is not supported.
   */
  public void verify()
    throws AuthenticationException, AlgorithmIdentifierException 
  {
      // A new digest instance on each call keeps repeated verify calls independent.
      MessageDigest md = 
	  MessageDigest.getInstance(digestAlgID);
      byte[] calcedDig = contentInfo.computeDigest(md);
      if(!Utils.areEqual(calcedDig,digest))
	  throw new AuthenticationException("Message digest is incorrect.");
  }


  /**
   * Subclasses must be able to call inputContent.  
   */
  protected void inputContent(InputStream in)
    throws IOException
  {
    // Fields are read in the fixed DigestedData order; reading them out of order would misparse
    // the stream.
    ASN1SequenceInputStream sin = new ASN1SequenceInputStream(in);
    version = new ASN1Integer(sin);
    // Only versions 0 and 2 are accepted up front. The pairing of version with content type is
    // checked once the content has been read.
    if(!version.equals(0) && !version.equals(2))
      throw new VersionException("Expected Version 0 or 2 but got Version "+version.getValue());
	
    digestAlgID = new AlgorithmIdentifier(sin);
      contentInfo = new EncapsulatedContentInfo(sin).getCMSContentInfo();
      digest = (new ASN1OctetString(sin)).getValue();
      // Note we must be sure to make the stream
      // terminated so we have the parameters
      sin.terminate();

      // check for the proper version number
      if(contentInfo.getContentType().equals(CMS.id_data)
	 && !version.equals(0))
	  throw new VersionException("Expected Version 0 for id-data content type but got Version "+version.getValue());
      // Any type other than id-data requires version 2, matching the constructors.
      if(!contentInfo.getContentType().equals(CMS.id_data)
	 && !version.equals(2))
	  throw new VersionException("Expected Version 2 for non id-data content type but got Version "+version.getValue());

      // A detached enclosed content marks this object detached too, so a re-encoding keeps it
      // detached.
      if(contentInfo.isDetached())
	  writeDetached = true;
      // set detached if the enclosed is detached
  }


  /**
   * Called to "signal" to subclasses that something changed.
   * Gives subclasses the ability to react.
   */
  protected void update()
  {
    super.update();
    // Clearing the cache makes the next getExposedContent call re-encode from the current fields.
    exposedContent = null;
  }
}
