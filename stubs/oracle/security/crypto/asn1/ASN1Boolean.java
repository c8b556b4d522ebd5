/* Stand-in for the outside library's oracle.security.crypto.asn1.ASN1Boolean, written from its
   callers in the cms code: a BOOLEAN. */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ASN1Boolean implements ASN1Object
{
  private boolean value;

  public ASN1Boolean(boolean value)
  {
    this.value = value;
  }

  public ASN1Boolean(InputStream in)
    throws IOException
  {
    byte[] contents = ASN1Utils.inputPrimitive(in, 1);
    if (contents.length != 1)
      throw new ASN1FormatException("Malformed BOOLEAN");
    value = contents[0] != 0;
  }

  public boolean getValue()
  {
    return value;
  }

  public void output(OutputStream out)
    throws IOException
  {
    ASN1Utils.output(out, 1, new byte[] { (byte)(value ? 0xff : 0) });
  }
}
