package oracle.security.crypto.cms;

import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;

/**
 * This is the class which provides a vehicle for easily creating
 * output streams for use when processing CMS objects
 * in stream fashion.
 */
public class CMSDigestedDataOutputConnector implements CMSOutputConnector
{
  /**
   * getOutputStream always returns this one stream, so all writes build a single DigestedData
   * encoding.
   */
  private CMSDigestedDataOutputStream digOut;


  public CMSDigestedDataOutputConnector(OutputStream out, 
			     AlgorithmIdentifier digestAlgID, 
			     ASN1ObjectID contentType,
			     boolean writeEContentInfo)
    throws AlgorithmIdentifierException
  {
    // Built on a plain stream, the output is wrapped in a ContentInfo; built on a connector, it is
    // written without the wrapper.
    digOut = new CMSDigestedDataOutputStream(out,digestAlgID,contentType,writeEContentInfo);
  }


  public CMSDigestedDataOutputConnector(CMSOutputConnector con, 
			     AlgorithmIdentifier digestAlgID, 
			     ASN1ObjectID contentType,
			     boolean writeEContentInfo)
    throws AlgorithmIdentifierException
  {
    digOut = new CMSDigestedDataOutputStream(con,digestAlgID,contentType,writeEContentInfo);
  }

  /**
   * Returns the exposed content type of the composite object.
   */ 
  public ASN1ObjectID getExposedContentType()
  {
    // Constant, so it is valid before anything is written.
    return CMS.id_digestedData;
  }
      


  public OutputStream getOutputStream()
  {
    return digOut;
  }

}
