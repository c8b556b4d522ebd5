package oracle.security.crypto.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * Base for CMS readers over the raw encoded input. terminate must consume whatever trails the
 * content.
 */
public abstract class CMSInputStream
    extends FilterInputStream
{
  public CMSInputStream(InputStream in)
    {
        super(in);
    }

    /**
     * Getter for enclosed content type
     *
     * @return a ASN1ObjectID instance containing the enclosed Content Type Object ID
     *
     * @exception IOException if the data stream cannot be read or parsed
     */
    public abstract ASN1ObjectID getEnclosedContentType() throws IOException;

    /*
     * Read to and consume remaining possible attributes etc
     *
     * @exception IOException if IO Exception occurs OR if problem parsing
     */
    public abstract void terminate() throws IOException;
}
