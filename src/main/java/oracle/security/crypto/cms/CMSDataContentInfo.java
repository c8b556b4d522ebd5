package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.util.Utils;

/**
 *  Concrete subclass of {@link CMSContentInfo} that implements a PKCS#7/CMS
 * <code>id-data</code> object.
 *
 * <p>The <code>CMSDataContentInfo</code> object 
 * defines the OID and a typed content of a <b><code>
 * oid-data</code></b> object, although it can contain any kind of data.
 * </p>
 *
 * @see CMSDigestedDataContentInfo
 * @see CMSSignedDataContentInfo
 */

public class CMSDataContentInfo extends CMSContentInfo
{
  /**
   * Null means the object is detached.
   */
  private byte[] documentBytes;

  public CMSDataContentInfo()
  {
    super(CMS.id_data);
  }

  /**
   * Constructs a new object with the given the content as a byte array.
   */
  public CMSDataContentInfo(byte[] docBytes)
  {
    super(CMS.id_data);
    // The array is stored as given, so later changes to it show through this object.
    documentBytes = docBytes;
  }

  /**
   * Constructs a <code>CMSDataContentInfo</code> object from an 
   * <code>InputStream</code>.  See the {@link CMSContentInfo#input} 
   * method documentation for more information.
   * @param in the InputStream from which to read.
   */
  public CMSDataContentInfo(InputStream in)
    throws IOException
  {
    super(CMS.id_data);
    // input() rejects any content type other than id-data.
    input(in);
  }

  protected void setExposedContent(byte[] content)
  {
    documentBytes = content;
  }

  protected byte[]  getExposedContent()
  {
    return documentBytes;
  }

  public boolean isDetached()
  {
    return documentBytes == null;
  }

  public String toString()
  {
    StringBuffer sbuf = new StringBuffer();
    if (documentBytes == null)
      sbuf.append("detached CMS 'data' object");
    else
      sbuf.append("CMS 'data' object, " + Utils.plural(documentBytes.length,"byte"));
      
    return sbuf.toString();
  }

  /**
   * Returns the data (as a byte array) of a data object.
   */
  public byte[] getData()
  {
    return documentBytes;
  }

  protected void inputContent(InputStream in)
    throws IOException
  {
    documentBytes = new ASN1OctetString(in).getValue();
  }
  
  public int hashCode()
  {
    if (documentBytes == null)
      return 0;
    // Hashes the content bytes via the platform default charset. Equal arrays always give equal
    // hashes, consistent with equals(), and detached objects hash to 0.
    return new String(documentBytes).hashCode();
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof CMSDataContentInfo))
      return false;

    // Equality depends only on the content bytes.
    return Utils.areEqual(documentBytes,
      ((CMSDataContentInfo)obj).getData());
  }

  protected void update()
  {
    super.update();
  }
}
