/*
 * Adapts CMSCompressedDataInputStream to the CMSInputConnector interface, built either on a raw
 * stream or on another connector so that decoders can be chained.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

public class CMSCompressedDataInputConnector
	implements CMSInputConnector
{
       private CMSCompressedDataInputStream cdIn;

       public CMSCompressedDataInputConnector(InputStream in)
       {
          cdIn = new CMSCompressedDataInputStream(in);
       }

       public CMSCompressedDataInputConnector(CMSInputConnector con)
       {
          cdIn = new CMSCompressedDataInputStream(con);
       }

       public ASN1ObjectID getEnclosedContentType()
          throws IOException
       {
            return cdIn.getEnclosedContentType();
       }


        /**
         * Returns the same stream object each time, so all reads through it share one position.
         */
        public InputStream getInputStream()
        {
             return cdIn;
        }
}
