/*
 * Exposes a CMSCompressedDataOutputStream through the CMSOutputConnector interface so
 * compressed-data output can feed into another connector; callers write plain bytes to
 * getOutputStream and the stream adds the encoding.
 */
package oracle.security.crypto.cms;

import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;

public class CMSCompressedDataOutputConnector implements CMSOutputConnector
{
  private CMSCompressedDataOutputStream cdOut;
  
  /**
   * Fails with AlgorithmIdentifierException unless compAlgID is the zlib algorithm.
   */
  public CMSCompressedDataOutputConnector(OutputStream out, 
                                          AlgorithmIdentifier compAlgID,
                                          ASN1ObjectID contentType)
    throws AlgorithmIdentifierException
  {
    cdOut = new CMSCompressedDataOutputStream(out, compAlgID, contentType);
  }
  /**
   * Nested form: the wrapped stream writes into cout's stream and omits the outer ContentInfo
   * wrapper.
   */
  public CMSCompressedDataOutputConnector(CMSOutputConnector cout,
                                          AlgorithmIdentifier compAlgID,
                                          ASN1ObjectID contentType)
    throws AlgorithmIdentifierException
  {
    cdOut = new CMSCompressedDataOutputStream(cout, compAlgID, contentType);
  }
  
  public ASN1ObjectID getExposedContentType()
  {
    // Always compressed-data, whatever contentType was given.
    return CMS.id_ct_compressedData;
  }

  public OutputStream getOutputStream()
  {
    return cdOut;
  }

}
