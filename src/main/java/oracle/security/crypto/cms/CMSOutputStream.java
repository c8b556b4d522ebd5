package oracle.security.crypto.cms;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * Abstract CMS message output stream.
 *
 */
public abstract class CMSOutputStream extends FilterOutputStream {

    /**
     * Constructs a CMSOutputStream and associates it with the specified
     * OutputStream.
     *
     * @param out the output stream.
     */
    public CMSOutputStream(OutputStream out) {
        // Writes go through to out. Finishing the message is left to terminate(); the inherited
        // close() does not call it.
        super(out);
    }

    /**
     * Finishes the CMS message.
     *
     * @throws IOException if there is a problem during this operation.
     */
    public abstract void terminate()
        throws IOException;

    /**
     * Returns the CMS content object type.
     *
     * @return the CMS content object type value.
     */
    public abstract ASN1ObjectID getExposedContentType();

}
