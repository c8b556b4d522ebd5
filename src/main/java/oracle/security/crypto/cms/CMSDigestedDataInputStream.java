package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.core.MessageDigest;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * An InputStream from which unwrapped DigestedData may be read.
 * Two modes of input are supported: input that directly accepts encoded 
 * DigestedData (DigestedData ::= SEQUENCE ... ), or input that accepts
 * the ASN.1 ContentInfo wrapper (ContentInfo ::= SEQUENCE { contentType 
 * ...}) as well.
 */
public class CMSDigestedDataInputStream
  extends CMSInputStream
{
  private ASN1Integer version;
  private AlgorithmIdentifier digestAlgID;
  private byte[] digest;
  private MessageDigest md;
  private byte[] computedDigest;
  private boolean readingFromConnector;
  private ASN1ObjectID eContentType;

  private boolean readInitial = false;
  private boolean terminated = false;

  private ASN1ConstructedInputStream ci_in;
  private ASN1ConstructedInputStream cic_in;
  private ASN1ConstructedInputStream dd_in;
  private CIInputStream content_in;

  /**
   * Lazily parses everything before the content: the optional wrapper, version, algorithm and the
   * EncapsulatedContentInfo header. Every accessor and read calls this first.
   */
  private void ensureReadInitial()
    throws IOException
  {
    if(!readInitial) {
      // A plain stream carries the ContentInfo wrapper (type OID, then [0]). A connector's stream
      // starts directly at the DigestedData SEQUENCE.
      if(!readingFromConnector) {
	ci_in = new ASN1SequenceInputStream(in);
	if(!CMS.id_digestedData.equals(new ASN1ObjectID(ci_in)))
	  throw new InvalidInputException("Content-type 'id-digestedData' expected.");
	// Opens the [0] field of ContentInfo that holds the DigestedData.
	cic_in = new ASN1ConstructedInputStream(ci_in,0);
	dd_in = new ASN1SequenceInputStream(cic_in);
      }
      else {
	dd_in = new ASN1SequenceInputStream(in);
      }

      // Read the digestedData, returning
      // the plain text as the data is read.

      // read the CMS Version and check it
      version = new ASN1Integer(dd_in);
      if(!version.equals(0) && !version.equals(2))
	throw new VersionException("Expected Version 0 or 2 but got Version "+version.getValue());
      
      // read the DigestAlgorithmIdentifier
      digestAlgID = new AlgorithmIdentifier(dd_in);
      try {
	// The digest instance exists before any content byte is read, so read() can hash from the
	// first byte.
	md = MessageDigest.getInstance(digestAlgID);
      }
      catch(AlgorithmIdentifierException aie) {
	// An unsupported or badly parameterised algorithm is reported as invalid input.
	throw new InvalidInputException("Unrecognized algorithm identifier or invalid parameters");
      }

      // read EncapsulatedContentInfo
      content_in = new CIInputStream(dd_in);
      // The content type is needed here to check the version pairing: id-data needs 0, every other
      // type needs 2.
      eContentType = content_in.getContentType();
      // check for proper version
      if(eContentType.equals(CMS.id_data) &&
	 !version.equals(0))
	throw new VersionException("Expected Version 0 but got Version "+version.getValue());
      if(!eContentType.equals(CMS.id_data) && 
	 !version.equals(2))
	throw new VersionException("Expected Version 2 but got Version "+version.getValue());
      // Set only after every check passes, so a failure above leaves readInitial false.
      readInitial = true;
    }
  }


  /**
   * Terminates the input of content from this input stream,
   * reading the stored digest and computing the digest of
   * the content read so far.
   */
  public void terminate()
    throws IOException
  {
    // Guarded so that both read() at end of content and verify() can call this.
    if(!terminated) {
      ensureReadInitial();
      // The content must be finished before the digest OCTET STRING that follows it can be read.
      content_in.ensureTerminated();
      digest = ASN1OctetString.inputValue(dd_in);
      dd_in.terminate();
      // Inner constructs are closed before outer ones, in reverse of the order they were opened.
      if(!readingFromConnector) {
	cic_in.terminate();
	ci_in.terminate();
      }
      // The computed digest covers only bytes passed to md by read(); bytes dropped by skip() are
      // not included.
      md.computeCurrent();
      computedDigest = md.getDigestBits();
      terminated = true;
    }
  }


  /**
   * Constructs an input stream which will read content from an
   * underlying connector.
   */
  public CMSDigestedDataInputStream(CMSInputConnector con)
  {
    super(con.getInputStream());
    readingFromConnector = true;
  }


  /**
   * Constructs an input stream which will read content from
   * the underlying stream.
   * 
   * @param in The stream from which the digested content will be read.
   */
  public CMSDigestedDataInputStream(InputStream in)
  {
    super(in);
    readingFromConnector = false;
  }


  /**
   * Returns the version number of this DigestedData.
   */
  public BigInteger getVersionNumber()
    throws IOException
  {
    ensureReadInitial();
    return version.getValue();
  }

  /**
   * Returns the version number of this DigestedData.
   */
  public ASN1Integer getVersion()
    throws IOException
  {
    ensureReadInitial();
    return version;
  }

  /**
   * Returns the message digest of this DigestedData,
   * or null if the stream has not been terminated yet.
   */
  public byte[] getDigest()
    throws IOException
  {
    return digest;
  }

  /**
   * Returns the algorithm identifier used for the 
   * message digest of this DigestedData.
   */
  public AlgorithmIdentifier getDigestAlgID()
    throws IOException
  {
    ensureReadInitial();
    return digestAlgID;
  }

  /**
   * Verifies the Digest on the stream.
   */
  public void verify()
    throws AuthenticationException, IOException
  {
    // Some accessor or read must run first; otherwise content_in and md are unset.
    if(!readInitial)
      throw new AuthenticationException("No input read");
    terminate();
    if(!Utils.areEqual(computedDigest,digest))
      throw new AuthenticationException("Message digest is incorrect");
  }


  /**
   * Returns the content type of the enclosed information
   * if read() or read(byte[]) are used.
   * 
   * @return content type, a id-data OID for 
   *         data in an octet string.
   */
  public ASN1ObjectID getEnclosedContentType()
    throws IOException
  {
    ensureReadInitial();
    return eContentType;
  }


  /**
   * Reads the enclosed plain text until a terminator is reached,
   * at which point the rest of the DigestedData object is read and
   * the digest of the content is computed.
   */
  public int read()
    throws IOException
  {
    ensureReadInitial();
    int r = content_in.read();
    // -1 marks the end of the content and triggers reading the stored digest.
    if(r == -1)  // this means EOF has been read
      terminate();
    else
      md.update((byte)r);
    return r;
  }


  /**
   * Reads up to the terminator, at which the rest of the DigestedData
   * object is read and the digest of the content is computed.
   *
   * @param b Buffer in which to read.
   * @param off Offset at which to store read bytes.
   * @param len The maximum number of bytes to read.
   */
  public int read(byte[] b, int off, int len)
    throws IOException
  {
    ensureReadInitial();
    int r = content_in.read(b,off,len);
    if(r == -1)  // this means EOF has been read
      terminate();
    else
      md.update(b,off,r);
    return r;
  }


  /**
   * Returns the available bytes from this stream.
   */
  public int available()
    throws IOException
  {
    ensureReadInitial();
    return content_in.available();
  }


  /**
   * Skips n bytes on the stream.
   */
  public long skip(long n) 
    throws IOException
  {
    ensureReadInitial();
    return content_in.skip(n);
  }

  /**
   * Returns false - mark is not supported. 
   */
  public boolean markSupported()
  {
    return false;
  }


  /**
   * Does nothing.
   */
  public void mark(int readLimits)
  {
  }

  /**
   * Throws an exception. Not supported.
   */
  public void reset()
    throws IOException
  {
    throw new IOException("mark/reset not supported");
  }
}
