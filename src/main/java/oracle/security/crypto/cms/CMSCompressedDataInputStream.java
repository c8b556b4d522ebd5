package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.zip.InflaterInputStream;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.VersionException;

/**
 * Reads a CMS CompressedData object. The ASN.1 preface is parsed on first use, and the compressed
 * content is inflated as it is read.
 */
public class CMSCompressedDataInputStream extends CMSInputStream 
{
  private ASN1Integer      version;
  private AlgorithmIdentifier
                           compressionAlgID;
  private InflaterInputStream
                           inflater;
  /**
   * When true, the connector has already consumed the outer ContentInfo (content-type OID and [0]
   * tag), so parsing starts at the CompressedData sequence itself.
   */
  private boolean          readingFromConnector;
  private ASN1ObjectID     encapContentType;

  private boolean          readInitial = false;
  private boolean          terminated = false;
  private ASN1ConstructedInputStream ci_in;
  private ASN1ConstructedInputStream cic_in;
  private ASN1ConstructedInputStream cd_in;
  private CIInputStream              content_in;

  /**
   * Constructs a <code>CMSCompressedDataInputStream</code> from an 
   * <code>InputStream</code>.
   *
   * @param in the source <code>InputStream</code>.
   **/
  public CMSCompressedDataInputStream(InputStream in)
  {
    super(in); 
    readingFromConnector = false;
  }
  
  /**
   * Constructs a <code>CMSCompressedDataInputStream</code> from a 
   * <code>CMSInputConnector</code>.
   *
   * @param conn the source <code>CMSInputConnector</code>.
   **/
  public CMSCompressedDataInputStream(CMSInputConnector conn)
  {
    super(conn.getInputStream()); 
    readingFromConnector = true;
  }
  
  /**
   * Parses everything up to the encapsulated content, once only. Every reader calls this first so
   * the inflater starts right after the headers; the order of the fields follows the
   * CompressedData structure.
   */
  private void ensureReadInitial()
    throws IOException
  {

    if (!readInitial)
    {
      if (!readingFromConnector)
      {
        ci_in = new ASN1SequenceInputStream(in);
        // The outer content type must be id-compressedData. Any other value is rejected before the
        // rest is parsed.
        if (!CMS.id_ct_compressedData.equals(new ASN1ObjectID(ci_in)))
          throw new InvalidInputException("Content-type 'id-compressedData' expected.");
        
        // Tag 0 is the explicit [0] content field of the ContentInfo.
        cic_in = new ASN1ConstructedInputStream(ci_in, 0);
        
        cd_in = new ASN1SequenceInputStream(cic_in);
      }
      else
        cd_in = new ASN1SequenceInputStream(in);
        
      version = new ASN1Integer(cd_in);
      // Only version 0 is accepted; the writer always emits 0.
      if (!version.equals(0))
        throw new VersionException("Expected Version 0 but got Version " + version.getValue());
        
      compressionAlgID = new AlgorithmIdentifier(cd_in);
      content_in = new CIInputStream(cd_in);
      encapContentType = content_in.getContentType();
      
      // The default Inflater expects zlib-wrapped data, matching what the output stream writes.
      inflater = new InflaterInputStream(content_in);
      
      readInitial = true;
    }  
  }

  /**
   * Verifies the validity of the <tt>CMSCompressedDataInputStream</tt>.  It does
   * consistency checks and verifies that all of the remaining data in the
   * underlying stream has been read.  If any errors are detected an exception
   * is thrown.
   *
   * This is typically called after reading the last bites of data from the
   * <tt>CMSCompressedDataInputStream</tt> to ensure that everything worked
   * as expected.
   *
   * @exception IOException if an I/O error occurs.
   */
  public void terminate()
    throws IOException
  {
    // Runs at most once, closing the nested encodings from innermost to outermost. The two outer
    // streams exist only when this stream parsed the ContentInfo wrapper itself.
    if (!terminated)
    {
      ensureReadInitial();
      content_in.ensureTerminated();
      cd_in.terminate();
      if (!readingFromConnector)
      {
        cic_in.terminate();
        ci_in.terminate();
      }
      terminated = true;
    }
  }

  /**
   * Returns the PKCS#7/CMS Version number of the compressed data object.
   * @return the Version number.
   */
  public BigInteger getVersionNumber()
    throws IOException
  {
    ensureReadInitial();
    
    return version.getValue();
  }

  /**
   * Returns the PKCS#7/CMS Version object of the compressed data object.
   * @return the Version object.
   */
  public ASN1Integer getVersion()
    throws IOException
  {
    ensureReadInitial();
    
    return version;
  }

  /**
   * Returns the CMS CompressionAlgId.
   * @return the CompressionAlgId.
   */
  public AlgorithmIdentifier getCompressionAlgID()
    throws IOException
  {
    ensureReadInitial();
    
    return compressionAlgID;
  }

  /**
   * Returns the PKCS#7/CMS Content Type object of the compressed data object.
   * @return the ContentType object.
   */
  public ASN1ObjectID getEnclosedContentType()
    throws IOException
  {
    ensureReadInitial();
    
    return encapContentType;
  }

  public int read() throws IOException 
  {
    ensureReadInitial();
    
    int i =  inflater.read();
    // Reaching the end of the decompressed data triggers terminate(), so the trailing consistency
    // checks run without an explicit call.
    if (i == -1)
      terminate();
    return i;
  }
  
  public int read(byte[] bytes, int offset, int length)
    throws IOException
  {
    ensureReadInitial();
    
    int i =  inflater.read(bytes, offset, length);
    if (i == -1)
      terminate();
    return i;
  }

  public int available() throws IOException 
  {
    ensureReadInitial();
    return inflater.available();
  }

  public long skip(long n) throws IOException
  {
    ensureReadInitial();
    return inflater.skip(n);
  }

  /**
   * Mark and reset are not supported: mark() does nothing and reset() always throws.
   */
  public boolean markSupported()
  {
    return false;
  }
  
  public void mark(int readlimit)
  {
  }

  public void reset() throws IOException
  {
    throw new IOException("mark/reset not supported");
  }

}
