/* Stand-in for the outside library's oracle.security.crypto.cert.X509Extension: written from the
   callers in the cms code (RFC 5280 Extension, kept as its encoding). */
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import oracle.security.crypto.asn1.ASN1Boolean;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;

/**
 * Extension ::= SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN DEFAULT FALSE,
 * extnValue OCTET STRING }.
 */
public class X509Extension implements ASN1Object
{
  private byte[] encoding;
  private ASN1ObjectID type;
  private boolean critical;
  private byte[] value;

  /** Reads one Extension SEQUENCE. */
  public X509Extension(InputStream in) throws IOException
  {
    ASN1Object obj = ASN1Utils.inputASN1Object(in);
    encoding = Utils.toBytes(obj);
    try
    {
      ASN1Sequence seq = (ASN1Sequence) obj;
      type = (ASN1ObjectID) seq.elementAt(0);
      critical = (seq.size() == 3) && ((ASN1Boolean) seq.elementAt(1)).getValue();
      value = ((ASN1OctetString) seq.elementAt(seq.size() - 1)).getValue();
    }
    catch (ClassCastException e)
    {
      throw new InvalidInputException("Bad extension encoding");
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new InvalidInputException("Bad extension encoding");
    }
  }

  public void output(OutputStream out) throws IOException
  {
    out.write(encoding);
  }

  public boolean equals(Object obj)
  {
    return (obj instanceof X509Extension)
      && Arrays.equals(encoding, ((X509Extension) obj).encoding);
  }

  public int hashCode()
  {
    return Arrays.hashCode(encoding);
  }

  public String toString()
  {
    return type + (critical ? " (critical)" : "") + ": " + Utils.toHexString(value);
  }
}
