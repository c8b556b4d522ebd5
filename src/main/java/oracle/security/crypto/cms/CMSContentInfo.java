package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Header;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.MessageDigest;
import oracle.security.crypto.util.InvalidInputException;

/**
 * Abstract base class for the various subtypes of the PKCS#7/CMS 
 * <code>ContentInfo</code> object.
 *
 * For an existing CMS object the type of the object can be determined using
 * the {@link #inputInstance} method.
 */
public abstract class CMSContentInfo implements ASN1Object
{
  /**
   * Encoding headers are cached. A null header means they must be rebuilt from the current
   * content.
   */
  private ASN1ObjectID   contentType;
  private ASN1Header     header;
  private ASN1Header     contentExplTagHeader;
  private ASN1Header     contentOSHeader;

  protected CMSContentInfo(ASN1ObjectID aContentType)
  {
    contentType = aContentType;
  }

  /**
   * Creates a CMSContentInfo object from the InputStream, parsing the
   * contentType field and determining the correct CMS object.  The object
   * is not fully instantiated yet, but contains enough information to be
   * written out or perform other high-level operations.
   * @param in the InputStream that contains a CMS object
   * @return an object that extends CMSContentInfo
   */
  public static CMSContentInfo inputInstance(InputStream in)
    throws IOException
  {
    // Unlike input(), the content type is not known beforehand: the OID read here selects the
    // subclass, which then parses its own content.
    ASN1SequenceInputStream  seq_in = new ASN1SequenceInputStream(in);
    CMSContentInfo ct_info = makeDegenerate(new ASN1ObjectID(seq_in));

    if (ct_info == null)
      throw new InvalidInputException("Unknown/Unsupported content type.");
      
    // Some content types (e.g. detached PKCS7) may not contain any Content,
    // so only read the content if there's data remaining.
    if (seq_in.hasMoreData())
    {
      ASN1ConstructedInputStream  content_in = new ASN1ConstructedInputStream(seq_in, 0);
      ct_info.inputContent(content_in);
      content_in.terminate();
    }
    seq_in.terminate();
    return ct_info;
  }

  /**
   * Maps a content-type OID to an empty instance of the matching subclass, or null for an unknown
   * type. The CMC types are loaded by name.
   */
  static CMSContentInfo makeDegenerate(ASN1ObjectID ct)
  {
    if (ct.equals(CMS.id_data))
      return new CMSDataContentInfo();
    else if (ct.equals(CMS.id_digestedData))
      return new CMSDigestedDataContentInfo();
    else if (ct.equals(CMS.id_signedData))
      return new CMSSignedDataContentInfo();
    else if (ct.equals(CMS.id_encryptedData))
      return new CMSEncryptedDataContentInfo();
    else if (ct.equals(CMS.id_envelopedData))
      return new CMSEnvelopedDataContentInfo();
    else if (ct.equals(CMS.id_ct_authData))
      return new CMSAuthenticatedDataContentInfo();
    else if (ct.equals(CMS.id_ct_receipt))
      return new ESSReceipt();
    else if (ct.equals(CMS.id_ct_TSTInfo))
      return new TSTInfo();
    else if (ct.equals(CMS.id_ct_compressedData))
      return new CMSCompressedDataContentInfo();
    else if (ct.equals(CMS.id_cct_pkiData))
    {
      try 
      {
        // The CMC classes are looked up by name; that library may be absent.
        Class c = Class.forName("oracle.security.crypto.cmc.PKIData");
        if (c != null)
          return (CMSContentInfo)c.newInstance();
        else
          throw new IllegalStateException("CMC library must be installed");
      }
      catch (Exception e)
      {
        // Any failure, including a missing class, a failed instantiation or a class that is not a
        // CMSContentInfo, surfaces as this IllegalStateException.
        throw new IllegalStateException("CMC library must be installed");
      }
    }
    else if (ct.equals(CMS.id_cct_pkiResponse))
    {
      try 
      {
        // The CMC classes are looked up by name; that library may be absent.
        Class c = Class.forName("oracle.security.crypto.cmc.ResponseBody");
        if (c != null)
          return (CMSContentInfo)c.newInstance();
        else
          throw new IllegalStateException("CMC library must be installed");
      }
      catch (Exception e)
      {
        throw new IllegalStateException("CMC library must be installed");
      }
    }
    else
      return null;
    
  }

  /**
   * Returns the contentType of the ASN.1 ContentInfo object.
   * @return the contentType.
   */
  public ASN1ObjectID getContentType()
  {
    return contentType;
  }

  protected abstract byte[]  getExposedContent();

  /**
   * Translates a CMS contentType into a identifying name.
   *
   * @param contentType the ASN.1 ObjectID that represents the content-type
   *
   * @return a <tt>String</tt> with a name describing the Content Type
   */
  public static String contentTypeName(ASN1ObjectID contentType)
  {
    // Known types get a readable name followed by the OID; unknown types return only the OID text.
    if (contentType.equals(CMS.id_data))
      return "data(" + contentType.toString() + ")";
    if (contentType.equals(CMS.id_digestedData))
      return "digested-data(" + contentType.toString() + ")";
    else if (contentType.equals(CMS.id_signedData))
      return "signed-data(" + contentType.toString() + ")";
    else if (contentType.equals(CMS.id_encryptedData))
      return "encrypted-data(" + contentType.toString() + ")";
    else if (contentType.equals(CMS.id_envelopedData))
      return "enveloped-data(" + contentType.toString() + ")";
    else if (contentType.equals(CMS.id_ct_authData))
      return "authenticated-data(" + contentType.toString() + ")";
    else if (contentType.equals(CMS.id_ct_receipt))
      return "ess-receipt(" + contentType.toString() + ")";
    else if (contentType.equals(CMS.id_ct_TSTInfo))
      return "tst-info(" + contentType.toString() + ")";
    else if (contentType.equals(CMS.id_ct_compressedData))
      return "compressed-data(" + contentType.toString() + ")";
    else if (contentType.equals(CMS.id_cct_pkiData))
      return "pki-data(" + contentType.toString() + ")";
    else if (contentType.equals(CMS.id_cct_pkiResponse))
      return "pki-response(" + contentType.toString() + ")";
    else
      return contentType.toString();

  }

  /**
   * Returns true if the CMS object returned from {@link #inputInstance}
   * was degenerate (appears to not have a valid Content field).
   * This implementation always returns false.
   */
  public boolean isDegenerate()
  {
    return false;
  }

  /**
   * Returns true if the CMS object is lacking its content.
   */
  public abstract boolean isDetached();

  protected abstract void setExposedContent(byte[] content);

  /**
   * Computes a MessageDigest of the Content of the CMS object using the
   * <tt>MessageDigest</tt> passed in.
   * @param digest The <tt>MessageDigest</tt> to be used to compute
   * the digest of the <tt>CMSContentInfo</tt> object.
   * @return A byte array containing the digest inputed using digest.
   */
  public byte[] computeDigest(MessageDigest digest)
  {
    byte[] con = getExposedContent();
    // Absent (detached) content is digested as an empty byte array.
    return digest.computeDigest(con == null ? new byte[0] : con);
  }

  /**
   * Reads and initializes the CMSContentInfo from an InputStream.
   * @param in the InputStream from which to read.
   */
  public void input(InputStream in)
    throws IOException
  {
    ASN1SequenceInputStream  seq_in = new ASN1SequenceInputStream(in);
    ASN1ObjectID              ctype = new ASN1ObjectID(seq_in);
    // The OID read must match the type this instance was built for.
    if (!ctype.equals(contentType))
      throw new ASN1FormatException("Content type '" +
          contentTypeName(contentType) + "' expected.");
          
    // Some content types (e.g. detached PKCS7) may not contain any Content,
    // so only read the content if there's data remaining.
    if (seq_in.hasMoreData())
    {
      ASN1ConstructedInputStream  content_in = new ASN1ConstructedInputStream(seq_in, 0);
      inputContent(content_in);
      content_in.terminate();
    }
    seq_in.terminate();
    // The content has just been replaced, so the cached headers must be recomputed.
    update();
  }

  /**
   * Reads the content of the CMS object from an InputStream.
   * The content type is not checked by this method, as it is usually
   * already determined by the {@link #inputInstance} method.
   * This method should only be called by implementations of CMSContentInfo.
   * To read a CMSContentInfo object from an InputStream, use the
   * {@link #input} or {@link #inputInstance} methods.
   * 
   * @param in the InputStream from which to read.
   */
  protected abstract void inputContent(InputStream in)
    throws IOException;

  /**
   * Writes the CMSContentInfo to an OutputStream.  An IOException is thrown
   * if the CMS object has no content.
   * @param out the OutputStream to which the CMSContentInfo is written.
   * @see #isDetached
   */
  public void output(OutputStream out)
    throws IOException
  {
    // A detached object cannot be written. length(), by contrast, still returns a size for it.
    if (getExposedContent() == null)
      throw new IOException("Content is NULL; CMS Object has not been properly initialized");

    prepareHeaders();
    header.output(out);
    contentType.output(out);
    contentExplTagHeader.output(out);
    // Only id-data wraps its bytes in an OCTET STRING header here. For every other type, the
    // exposed content is written as already-encoded bytes.
    if (contentType.equals(CMS.id_data))
      contentOSHeader.output(out);
    out.write(getExposedContent());
  }

  /**
   * Returns the length of the CMSContentInfo object with its content
   * as it would be if written to a stream.
   */
  public int length()
  {
    // For a detached object this is the length of a sequence holding only the OID.
    prepareHeaders();
    return header.totalLength();
  }

  /**
   * Updates internal state after the object is changed.  This method
   * should be called if changes to the object are made, so that the
   * encoding headers are recomputed.
   */
  protected void update()
  {
      header = null;
  }

  /**
   * Builds the headers lazily and keeps them until update() clears them. Example with short-form
   * lengths: 3 bytes of id-data give an OCTET STRING of 2+3=5 bytes, the [0] wrapper 2+5=7, and
   * the sequence 2 + OID length + 7.
   */
  private void prepareHeaders()
  {
    if (header == null)
    {
        if (getExposedContent() != null)
        {
            int len = getExposedContent().length;
            if (contentType.equals(CMS.id_data))
            {
                contentOSHeader = ASN1OctetString.makeHeader(len);
                len = contentOSHeader.totalLength();
            }
            // Explicit [0] tag whose length covers the (possibly wrapped) content.
            contentExplTagHeader = new ASN1Header(0, 128, 1, len);
            header = ASN1Sequence.makeHeader(contentType.length() +
                                        contentExplTagHeader.totalLength());
        }
        else
        {
            // Detached: the sequence holds only the content-type OID.
            header = ASN1Sequence.makeHeader(contentType.length());
        }
    }
  }
}
