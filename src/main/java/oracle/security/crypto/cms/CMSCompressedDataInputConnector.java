package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * Adapts CMSCompressedDataInputStream to CMSInputConnector. getInputStream() always returns the
 * same stream.
 */
public class CMSCompressedDataInputConnector
	implements CMSInputConnector
{
       private CMSCompressedDataInputStream digIn;

       public CMSCompressedDataInputConnector(InputStream in)
       {
          digIn = new CMSCompressedDataInputStream(in);
       }

       public CMSCompressedDataInputConnector(CMSInputConnector in)
       {
          digIn = new CMSCompressedDataInputStream(in);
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
