/* Stand-in for the outside library's oracle.security.crypto.asn1.ASN1GenericPrimitive, written
   from its callers in the cms code: a primitive element with a context-specific tag (or, when
   read by ASN1Utils.inputASN1Object, any primitive type it has no class for). */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.OutputStream;

public class ASN1GenericPrimitive implements ASN1Object
{
  int identifier;
  private byte[] value;

  public ASN1GenericPrimitive(byte[] value, int tag)
  {
    identifier = 0x80 | tag;
    this.value = value;
  }

  public void output(OutputStream out)
    throws IOException
  {
    ASN1Utils.output(out, identifier, value);
  }
}
