package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.MessageDigest;

/**
 * An OutputStream to which content may be written
 * to create a DER-encoded DigestedData object
 * (optionally wrapped in an ASN.1 ContentInfo
 * when not writing to a connector).
 * This is therefore a stream to which the unprotected
 * content is written, and from which the DigestedData 
 * object comes as it is being written.
 * A typical scenario which uses this class: 
 * A transaction is taking place in which
 * data is to be sent protected by a 
 * message digest. However, time and space 
 * is important, so the data should not be 
 * buffered in memory or a file.
 * This class will write directly to a 
 * connected OutputStream.
 *
 * The encoding uses indefinite-length headers, so
 * terminate (or close) <b>must</b> be called to write
 * the digest and the end-of-contents markers.
 */
public class CMSDigestedDataOutputStream
  extends CMSOutputStream 
{
  private MessageDigest md;
  private AlgorithmIdentifier digestAlgID;
  private boolean writingToConnector;
  private boolean terminated = false;
  private boolean writeEContentInfo;
  private ASN1ObjectID contentType;
  private CIOutputStream content_out;
  private boolean prefaceOutput = false;
    

  /**
   * Writes everything before the content exactly once, on the first write or on terminate.
   */
  private void ensurePrefaceOutput()
    throws IOException
  {
    if(!prefaceOutput) {

      if(!writingToConnector) {
	// Write ASN.1 contentinfo wrapper to out:
	// SEQUENCE (tag 16), the type OID, then the context-specific [0]
	ASN1Utils.outputHeader(out,16,0);
	CMS.id_digestedData.output(out);
	// All headers here are indefinite-length, so each needs a matching end-of-contents in
	// terminate.
	ASN1Utils.outputHeader(out,0,128);
      }
      ASN1Utils.outputHeader(out,16,0);
      // Output Version & AlgorithmIdentifier
      if(contentType.equals(CMS.id_data))
	ASN1Integer.outputValue(out,0);
      else
	ASN1Integer.outputValue(out,2);
      digestAlgID.output(out);
      content_out = new CIOutputStream(out,contentType,!writeEContentInfo);
      content_out.writeInitial();
      prefaceOutput = true;
    }
  }


  public CMSDigestedDataOutputStream(OutputStream out, 
			      AlgorithmIdentifier digestAlgID, 
			      ASN1ObjectID contentType)
    throws AlgorithmIdentifierException
  {
    this(out,digestAlgID,contentType,true);
  }

  public CMSDigestedDataOutputStream(OutputStream out, 
			     AlgorithmIdentifier digestAlgID, 
			     ASN1ObjectID contentType,
			     boolean writeEContentInfo)
    throws AlgorithmIdentifierException
  {
    super(out);
    // The algorithm is resolved in the constructor, so an unsupported one fails before any byte is
    // written.
    this.md = MessageDigest.getInstance(digestAlgID);
    this.digestAlgID = digestAlgID;
    this.contentType = contentType;
    this.writeEContentInfo = writeEContentInfo;
    writingToConnector = false;
  }

  public CMSDigestedDataOutputStream(CMSOutputConnector out, 
			      AlgorithmIdentifier digestAlgID, 
			      ASN1ObjectID contentType)
    throws AlgorithmIdentifierException
  {
    this(out,digestAlgID,contentType,true);
  }

  public CMSDigestedDataOutputStream(CMSOutputConnector out, 
			      AlgorithmIdentifier digestAlgID, 
			      ASN1ObjectID contentType,
			      boolean writeEContentInfo)
    throws AlgorithmIdentifierException
  {
    super(out.getOutputStream());
    this.md = MessageDigest.getInstance(digestAlgID);
    this.digestAlgID = digestAlgID;
    this.contentType = contentType;
    this.writeEContentInfo = writeEContentInfo;
    writingToConnector = true;
  }


  /**
   * Terminates the output of content through
   * this DigestedData output stream.
   * The digest of the written content is computed and
   * written, and the DigestedData object is completed.
   * This method must be called
   * to insure that the DigestedData object is
   * properly formed.
   */
  public void terminate()
    throws IOException
  {
    // Still yields a complete object when no content was written.
    ensurePrefaceOutput(); // in case no data was written

    content_out.writeFinal();

    // Output Variable-len Parts
    md.computeCurrent();
    ASN1OctetString.outputValue(out,md.getDigestBits());

    // Output "end-of-content's"
    ASN1Utils.outputEndOfContents(out); // completes the encapcontent
    // Without a connector, ensurePrefaceOutput opened three indefinite-length headers, so three
    // end-of-contents are written in all.
    if(!writingToConnector) {
      ASN1Utils.outputEndOfContents(out); // completes contentinfo seq
      ASN1Utils.outputEndOfContents(out); // "optional" 0-byte
    }
    else {
      ((CMSOutputStream)out).terminate();
    }

    terminated = true;
  }

  public void write(int b)
    throws IOException
  {
    // Only content bytes are hashed; header bytes written by ensurePrefaceOutput are never fed to
    // md.
    md.update((byte)b);
    ensurePrefaceOutput();
    content_out.write(b);
  }


  public void write(byte[] b, int off, int len)
    throws IOException
  {
    md.update(b,off,len);
    ensurePrefaceOutput();
    content_out.write(b,off,len);
  }


  public void close()
    throws IOException
  {
    // Closing alone completes the object when terminate was not called.
    if(!terminated) terminate();
    super.close();
  }

  /**
   * Returns the exposed content type of the composite object.
   */
  public ASN1ObjectID getExposedContentType()
  {
      return CMS.id_digestedData;
  }
  
}
