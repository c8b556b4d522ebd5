package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;

/**
 * Writes a CMS CompressedData object and zlib-compresses the bytes written to it. Each header
 * opened in the preface is closed by an end-of-contents in terminate().
 */
public class CMSCompressedDataOutputStream extends CMSOutputStream
{
  private DeflaterOutputStream
                           deflater;
  private AlgorithmIdentifier
                           compressionAlgID;
  /**
   * When true, the outer ContentInfo wrapper is left to the connector's stream and is not written
   * here.
   */
  private boolean          writingToConnector;
  
  private boolean          terminated = false;
  private boolean          writeEContentInfo;
  private ASN1ObjectID     contentType;
  
  private CIOutputStream   content_out;

  private boolean          prefaceOutput = false;

  /**
   * Constructs a <code>CMSCompressedDataOutputStream</code> wrapper for the 
   * given <code>OutputStream</code> and given 
   * AlgorithmIdentifier and content type.
   *
   * @param outStream the stream to which CMS object is written.
   * @param compAlgID Algorithm Identifier of the compression algorithm.
   * @param encContentType the content type (ASN1ObjectID) that is about to be
   * written to the stream.
   **/
  public CMSCompressedDataOutputStream(OutputStream outStream,
                                       AlgorithmIdentifier compAlgID,
                                       ASN1ObjectID encContentType)
    throws AlgorithmIdentifierException
  {
    super(outStream);
    
    // Only zlib compression is accepted. Anything else throws before a byte is written.
    if (!compAlgID.equals(CMS.id_alg_zlibCompress))
      throw new AlgorithmIdentifierException("Unsupported Compression Algorithm: " + compAlgID);
    
    this.compressionAlgID = compAlgID;
    this.contentType = encContentType;
    writeEContentInfo = true;
    
    writingToConnector = false;
  }
  
  /**
   * Constructs a <code>CMSCompressedDataOutputStream</code> wrapper for the 
   * given {@link oracle.security.crypto.cms.CMSOutputConnector} and given 
   * AlgorithmIdentifier.
   *
   * @param outConn the stream to which CMS object is written.
   * @param compAlgId Algorithm Identifier of the compression algorithm.
   * @param encContentType the content type (ASN1ObjectID) that is about to be
   * written to the stream.
   **/
  public CMSCompressedDataOutputStream(CMSOutputConnector outConn,
                                       AlgorithmIdentifier compAlgId,
                                       ASN1ObjectID encContentType)
    throws AlgorithmIdentifierException
  {
    super(outConn.getOutputStream());
    
    if (!compAlgId.equals(CMS.id_alg_zlibCompress))
      throw new AlgorithmIdentifierException("Unsupported Compression Algorithm: " + compAlgId);

    compressionAlgID = compAlgId;
    contentType = encContentType;
    writeEContentInfo = true;
    
    writingToConnector = true;
  }
  
  /**
   * Writes the headers once, before the first content byte or at terminate(), so even an empty
   * input produces a complete object.
   */
  private void ensurePrefaceOutput()
    throws IOException
  {
    if (!prefaceOutput)
    {
      if (!writingToConnector)
      {
        // ContentInfo wrapper: universal tag 16 (SEQUENCE), the compressed-data OID, then the
        // context-class [0] tag.
        ASN1Utils.outputHeader(out, 16, 0);
        CMS.id_ct_compressedData.output(out);
        ASN1Utils.outputHeader(out, 0, 128);
      }
      ASN1Utils.outputHeader(out, 16, 0);
      // Version 0, the only value the input stream accepts.
      ASN1Integer.outputValue(out, 0);
      compressionAlgID.output(out);
      content_out = new CIOutputStream(out, contentType, false);
      
      content_out.writeInitial();
      
      // The default Deflater produces zlib format, matching id_alg_zlibCompress.
      deflater = new DeflaterOutputStream(content_out);
      
      prefaceOutput = true;
    }
  }

  /**
   * The <CODE>terminate</CODE> method must be called when all the data to be
   * compressed has been written to the <CODE>CMSCompressedDataOutputStream</CODE>.
   * Omitting a call to terminate will leave the CMS object in
   * an invalid state.  If there ar problems an exception is
   * thrown.
   *
   * @exception java.io.IOException if an I/O error occurs.
   */
  public void terminate() throws IOException 
  {
    ensurePrefaceOutput();
  
    // Order matters: finish() pushes the remaining compressed bytes into content_out before
    // writeFinal() closes the encapsulated content. The end-of-contents that follows closes the
    // CompressedData sequence.
    deflater.finish();
    content_out.writeFinal();
    ASN1Utils.outputEndOfContents(out);
    if (!writingToConnector)
    {
      // These two close the [0] tag and the ContentInfo sequence opened in the preface.
      ASN1Utils.outputEndOfContents(out);
      ASN1Utils.outputEndOfContents(out);
    }
    else
      ((CMSOutputStream) out).terminate();
    
    terminated = true;
  }

  public void write(int w) throws IOException 
  {
    ensurePrefaceOutput();
  
    deflater.write(w);
  }


  public void write(byte[] b, int off, int len) throws IOException 
  {
    ensurePrefaceOutput();
    
    deflater.write(b, off, len);
  }

  public void close() throws IOException
  {
    // Terminates only if not done yet, so close() after an explicit terminate() adds no second set
    // of end-of-contents.
    if (!terminated)
      terminate();
    super.close();
  }
  
  public ASN1ObjectID getExposedContentType()
  {
    return CMS.id_ct_compressedData;
  }
  
}
