package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * This is the class which provides a vehicle for easily creating
 * input streams for use when processing CMS objects
 * in stream fashion.
 */
public class CMSDigestedDataInputConnector implements CMSInputConnector
{
  /**
   * getInputStream always returns this one stream, so all reads advance the same DigestedData
   * parse.
   */
  private CMSDigestedDataInputStream digIn;

  public CMSDigestedDataInputConnector(InputStream in)
  {
    digIn = new CMSDigestedDataInputStream(in);
  }

  public CMSDigestedDataInputConnector(CMSInputConnector con)
  {
    // A stream built from a connector expects the bare DigestedData SEQUENCE, with no ContentInfo
    // wrapper.
    digIn = new CMSDigestedDataInputStream(con);
  }

  public ASN1ObjectID getEnclosedContentType()
    throws IOException
  {
    return digIn.getEnclosedContentType();
  }

  public InputStream getInputStream()
  {
    return digIn;
  }

}
