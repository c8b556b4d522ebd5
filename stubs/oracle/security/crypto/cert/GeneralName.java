/* Stand-in for the outside library's oracle.security.crypto.cert.GeneralName: written from the
   callers in the cms code (RFC 5280 GeneralName, kept as its encoding). */
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.util.Utils;

/**
 * A GeneralName CHOICE (a context-tagged element), kept as its encoding and compared by it.
 */
public class GeneralName implements ASN1Object
{
  private byte[] encoding;

  /** Reads one GeneralName. */
  public GeneralName(InputStream in) throws IOException
  {
    encoding = Utils.toBytes(ASN1Utils.inputASN1Object(in));
  }

  /** A directoryName: [4] EXPLICIT Name. */
  GeneralName(X500Name name)
  {
    encoding = Utils.toBytes(new ASN1GenericConstructed(name, 4));
  }

  public void output(OutputStream out) throws IOException
  {
    out.write(encoding);
  }

  public boolean equals(Object obj)
  {
    return (obj instanceof GeneralName) && Arrays.equals(encoding, ((GeneralName) obj).encoding);
  }

  public int hashCode()
  {
    return Arrays.hashCode(encoding);
  }

  /** A directoryName as its name text, any other choice as its tag number and hex encoding. */
  public String toString()
  {
    if ((encoding[0] & 0xff) == 0xa4)
    {
      // skip the DER [4] header to reach the Name
      int hdr = (encoding[1] & 0x80) == 0 ? 2 : 2 + (encoding[1] & 0x7f);
      try
      {
        return new X500Name(Arrays.copyOfRange(encoding, hdr, encoding.length)).toString();
      }
      catch (IOException e)
      {
        // not a valid Name: fall through to the hex form
      }
    }
    return "[" + (encoding[0] & 0x1f) + "] " + Utils.toHexString(encoding);
  }
}
