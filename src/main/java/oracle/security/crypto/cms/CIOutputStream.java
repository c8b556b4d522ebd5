package oracle.security.crypto.cms;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Utils;

/**
 * An OutputStream for writing the content information part of a CMS
 * object.
 */

class CIOutputStream extends FilterOutputStream
{
    /**
     * Small writes are gathered here so each emitted chunk can hold up to 512 bytes rather than
     * one value per call.
     */
    private int                          BUF_SIZE = 512;
    private byte[]                       buf = new byte[BUF_SIZE];
    private int                          count = 0;
    private boolean                      createExternalSignatures;
    private ASN1ObjectID                 contentType;
    private boolean                      wroteContentHeader = false;

    /**
     * Construct a new CMS output stream.  This is used to add a CMS
     * object identifer and eContent header around the inner data.
     *
     * @param out       The underlying output stream.
     * @param contentType The object identifer for the CMS encapsulated
     *                  data.
     * @param createExternalSignatures If false, then the encapsulated
     *                  data will be included in the stream following
     *                  the content header.  If true, then the
     *                  encapsulated data is not included.
     */

    CIOutputStream (OutputStream out, ASN1ObjectID contentType, boolean createExternalSignatures)
    {
        super (out);
        this.contentType = contentType;
        this.createExternalSignatures = createExternalSignatures;
    }

    void writeInitial() throws IOException
    {
        writeInitial (true);
    }

    void writeInitial (boolean includeContent) throws IOException
    {
        // SEQUENCE
        ASN1Utils.outputHeader (out, 16, 0);
        contentType.output (out);
        // With external signatures no [0] or octet string header is written, and processChunk
        // drops every byte. Only the sequence and content type are emitted.
        if (includeContent && (! createExternalSignatures))
        {
            // context-specific [0], then OCTET STRING
            ASN1Utils.outputHeader (out, 0, 128);
            ASN1Utils.outputHeader (out, 4, 0);
            wroteContentHeader = true;
        }
    }

    private void processChunk (byte[] b, int off, int len) throws IOException
    {
        if (! createExternalSignatures)
        {
            ASN1OctetString.outputValue (out, b, off, len);
        }
    }


    private void flushBuffer() throws IOException
    {
        if (count > 0)
        {
            processChunk (buf, 0, count);
            count = 0;
        }
    }

    void writeFinal() throws IOException
    {
        // Buffered bytes must go out before the end markers, or they would land outside the octet
        // string.
        flushBuffer();
        // Each header opened must get one end-of-contents. There are two for the octet string and
        // [0] when they were written, and always one for the sequence.
        if (wroteContentHeader)
        {
            ASN1Utils.outputEndOfContents (out);
            ASN1Utils.outputEndOfContents (out);
        }
        ASN1Utils.outputEndOfContents (out);
    }

    public void write (int b) throws IOException
    {
        buf[count++] = (byte)b;
        if (count == BUF_SIZE)
        {
            flushBuffer();
        }
    }

    public void write (byte[] b, int off, int len) throws IOException
    {
        // With count 500, a 12-byte write fits and fills the buffer, which is flushed. A 13-byte
        // write first flushes the 500 bytes, then goes out as its own chunk, keeping byte order.
        if (len <= BUF_SIZE-count)
        {
            System.arraycopy (b, off, buf, count, len);
            count += len;
            if (count == BUF_SIZE)
            {
                flushBuffer();
            }
        }
        else
        {
            flushBuffer();
            processChunk (b, off, len);
        }
    }

    public void flush() throws IOException
    {
        flushBuffer();
        out.flush();
    }
}
