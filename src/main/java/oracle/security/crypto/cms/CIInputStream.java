package oracle.security.crypto.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;

/**
 * An InputStream for reading the content information part of a CMS
 * object.
 */

class CIInputStream extends FilterInputStream
{
    private ASN1ConstructedInputStream ci_in;
    private ASN1ConstructedInputStream cic_in;
    private InputStream                body_in;
    private boolean                    terminated = false;
    private ASN1ObjectID               eContentType;

    /**
     * Construct a new CMS input stream.  This reads the CMS object
     * identifier and, if present, the eContent header around the
     * inner data.
     *
     * @param in        The underlying input stream.
     */

    CIInputStream(InputStream in) throws IOException
    {
        super(in);

        ci_in = new ASN1SequenceInputStream (in);
        eContentType = new ASN1ObjectID (ci_in);
        // The eContent field is optional. When it is absent, the sequence is closed here, so every
        // read reports end of stream and available and skip return 0.
        if (ci_in.hasMoreData())
        {
            cic_in = new ASN1ConstructedInputStream (ci_in, 0);
            body_in = new OSInputStream (cic_in);
        }
        else
        {
            ci_in.terminate();
            terminated = true;
        }
    }

    ASN1ObjectID getContentType()
    {
	return eContentType;
    }

    void ensureTerminated() throws IOException
    {
        // What is left of the body is read first. The [0] wrapper is terminated before the
        // enclosing sequence, inner first. The flag makes repeated calls harmless.
        if (!terminated)
        {
            while (body_in.read() != -1)
                ;
            cic_in.terminate();
            ci_in.terminate();
        }
        terminated = true;
    }

    public int read() throws IOException
    {
        if (terminated)
        {
            return -1;
        }
        int c = body_in.read();
        if (c == -1)
        {
            // End of the body only ends the octet string. The [0] wrapper and the outer sequence
            // are still closed here, before end of stream is reported.
            ensureTerminated();
        }
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (terminated)
        {
            return -1;
        }
        int c = body_in.read(b, off, len);
        if (c == -1)
        {
            ensureTerminated();
        }
        return c;
    }

    public int available() throws IOException
    {
        if (terminated)
        {
            return 0;
        }
        return body_in.available();
    }

    public long skip(long n) throws IOException
    {
        if (terminated)
        {
            return 0;
        }
        return body_in.skip(n);
    }

    /**
     * Mark and reset are refused because bytes already read cannot be replayed.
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
        throw new IOException ("mark/reset not supported");
        
    }

}
