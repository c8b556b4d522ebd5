package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.SymmetricKey;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.VersionException;

/**
 * The CMSEncryptedDataInputStream is designed for reading CMS EncryptedData
 * objects directly from an input stream. This removes the requirement to
 * construct a CMSEncryptedDataContentInfo object and any in-memory copies of
 * the content prior to decrypting it.
 */
public class CMSEncryptedDataInputStream extends CMSInputStream
{
  /**
   * True when the input comes from a connector. That stream starts directly at the EncryptedData
   * SEQUENCE with no ContentInfo wrapper. The flag decides both parsing and termination.
   */
  private final boolean          readingFromConnector;
  private SymmetricKey           contentEncryptionKey;

  private ASN1ObjectID           enclosedContentType;
  private ASN1Integer            version;
  private AttributeSet           unprotectedAttributes;

  /**
   * Both flags make their ensure methods run only once.
   */
  private boolean                readInitial = false;
  private boolean                terminated = false;

  private ASN1ConstructedInputStream ci_in;    // CMS ContentInfo
  private ASN1ConstructedInputStream cic_in;   // CMS Content [0] Constructor
  private ASN1ConstructedInputStream ed_in;    // Encrypted Data
  private ECIInputStream             eci_in;   // Encrypted Content Info

  /**
   * Construct a CMSEncryptedDataInputStream that reads its input from an
   * underlying InputStream. The stream must contain an ASN.1 encoded
   * ContentInfo object.
   * @param in An ASN.1 ContentInfo object wrapped around a CMS.EncryptedData.
   * @param contentEncryptionKey The Symmetric encryption key for this stream
   * used to decrypt the enclosed content.
   */
  public CMSEncryptedDataInputStream(InputStream in, SymmetricKey contentEncryptionKey)
  {
    super(in);

    this.contentEncryptionKey = contentEncryptionKey;
    readingFromConnector = false;
  }

  /**
   * Construct a CMSEncryptedDataInputStream that reads its input from an underlying CMSConnector.
   * This Constructor assumes that the first Object in the Connector will be a
   * CMS EncryptedData object.
   *
   * @param connector the CMSInputConnector which connects to an ASN.1
   * sequence of bytes
   * @param contentEncryptionKey The Symmetric encryption key for this stream
   * used to decrypt the enclosed content.
   */
  public CMSEncryptedDataInputStream(CMSInputConnector connector, SymmetricKey contentEncryptionKey)
  {
    super(connector.getInputStream());

    this.contentEncryptionKey = contentEncryptionKey;
    readingFromConnector = true;
  }

  /**
   * Read the initial parts of the EncryptedData object up to the encrypted
   * content, thus allowing the data to be read from within the outer sequence.
   */
  private void ensureReadInitial() throws IOException
  {
    // The constructor reads nothing. The first read, skip, available or getter parses the header.
    if (readInitial)
      return;
    
    // We're either going to be reading from a regular input stream or from one
    // of our input connectors.

    if (readingFromConnector == false)
    {
      // If the input stream is not a CMSConnector then the object must be a
      // ContentInfo, which is an ASN1Sequence.
      ci_in = new ASN1SequenceInputStream(this.in);

      // This is a ContentInfo so we need to check OID, leave the ContentInfo
      // sequence behind and find the singled constructed [0] class Content
      if (! CMS.id_encryptedData.equals(new ASN1ObjectID(ci_in)))
          throw new InvalidInputException("Content-type 'id-encryptedData' expected.");

      // Explicit [0] element that holds the EncryptedData.
      cic_in = new ASN1ConstructedInputStream(ci_in,0);

      ed_in  = new ASN1SequenceInputStream(cic_in);
    }
    else
    {
      // A connector stream is already positioned at the EncryptedData SEQUENCE.
      ed_in  = new ASN1SequenceInputStream(this.in);
    }

    // Now read out the Version of the EncryptedData

    version = new ASN1Integer(ed_in);

    // Version 2 implies unprotected attributes
    if (!(version.equals(0) || version.equals(2)))
    {
      throw new VersionException("Expected Version 0 or 2 "
                                 + "But Got: "
                                 + version.getValue());
    }

    // Reads the EncryptedContentInfo header and decrypts with the given key. Unprotected
    // attributes are handled only at termination.
    eci_in = new ECIInputStream(ed_in, contentEncryptionKey);

    readInitial = true;
  }

  /**
   * Terminate the 'ed' input stream if it is not terminated already,
   * reading the header if not yet read, the rest of the content, then any
   * unprotected attributes.
   *
   * If the underlying input stream is not a CMSConnector then the enclosing
   * ContentInfo is also terminated.
   */
  private void ensureTerminated() throws IOException
  {
    if (terminated)
      return;
    ensureReadInitial();
    // What is left of the content is read first, so that what follows it can be parsed.
    while (eci_in.read() != -1)
      ;

    // Stays null when nothing follows the encrypted content.
    unprotectedAttributes = null;

    if (ed_in.hasMoreData())
    {
      // The only element allowed after the content is the [1] attribute set.
      if (ed_in.getCurrentTag() != 0x01)
        throw new InvalidInputException("Expected Unauthenticated Attributes");
      // Retags IMPLICIT [1] as universal SET (0x11) so AttributeSet can parse it.
      ed_in.setCurrentTag( 0x11 );
      unprotectedAttributes = new AttributeSet(ed_in);
    }

    ed_in.terminate();

    // Closes the wrappers opened in ensureReadInitial, innermost first. Connector input never
    // opened them.
    if (!readingFromConnector)
    {
      cic_in.terminate();
      ci_in.terminate();
    }
    terminated = true;
  }

  /**
   * Read the next byte of decrypted content.
   * @return the next byte of data, or -1 if the end of the
   * stream is reached.
   * @exception IOException if an I/O error occurs.
   */
  public int read() throws IOException
  {
    ensureReadInitial();
    int b;
    b = eci_in.read();
    // End of content triggers reading the trailing attributes, so they are ready without another
    // call.
    if (b == -1)
    {
      ensureTerminated();
    }
    return b;
  }

  /**
   * Read decrypted content into the given byte array.
   * @exception IOException if an I/O error occurs.
   */
  public int read(byte[] b, int off, int len) throws IOException
  {
    ensureReadInitial();
    int r;
    r = eci_in.read(b, off, len);
    if (r == -1)
    {
      ensureTerminated();
    }
    return r;
  }

  /**
   * Get the currently available number of data bytes that
   * may be read from this stream.
   * @return The currently available number of data bytes.
   */
  public int available() throws IOException
  {
    ensureReadInitial();
    return eci_in.available();
  }

  /**
   * Skip bytes of this stream.
   * @param n The number of bytes to be skipped.
   * @return the actual number of bytes skipped.
   * @exception IOException if an I/O error occurs.
   */
  public long skip(long n) throws IOException
  {
    ensureReadInitial();
    return eci_in.skip(n);
  }

  /**
   * Tests if this input stream supports marks.
   * @return always returns false.
   */
  public boolean markSupported()
  {
    return false;
  }

  /**
   * Marks are not supported; this method does nothing.
   * @param readlimit the maximum limit of bytes that can be read before the
   * mark position becomes invalid.
   */
  public void mark(int readlimit)
  {
    // Intentionally empty, because marks are not supported.
    ;
  }

  /**
   * Marks are not supported; this method always throws.
   * @exception IOException always.
   */
  public void reset() throws IOException
  {
    throw new IOException("mark/reset not supported");
  }

  /**
   * Ensure that the input stream is terminated such that the stream
   * points at whatever follows the EncryptedData object.
   */
  public void terminate() throws IOException
  {
    ensureTerminated();
  }

  /**
   * Get the CMS version number for this CMS EncryptedData object.
   */
  public BigInteger getVersionNumber() throws IOException
  {
    ensureReadInitial();
    return version.getValue();
  }

  /**
   * Get the CMS version number for this CMS EncryptedData object.
   */
  public ASN1Integer getVersion() throws IOException
  {
    ensureReadInitial();
    return version;
  }

  /**
   * Get the ASN.1 Object Identifier for the content that is enclosed
   * in this CMS EncryptedData object.
   */
  public ASN1ObjectID getEnclosedContentType() throws IOException
  {
    ensureReadInitial();
    return eci_in.getContentType();
  }

  /**
   * Get the symmetric encryption algorithm used to encrypt the content
   * that is enclosed in this CMS EncryptedData object.
   */
  public AlgorithmIdentifier getContentEncryptionAlgID() throws IOException
  {
    ensureReadInitial();
    return eci_in.getContentEncryptionAlgID();
  }

  /**
   * Get the set of unprotected attributes that adorn this CMS EncryptedData 
   * object. Returns null if none are present.
   */
  public AttributeSet getUnprotectedAttributes() throws IOException
  {
    ensureTerminated(); // Attributes not available until all content is read
    return unprotectedAttributes;
  }
}
