/* Stand-in for the outside library's oracle.security.crypto.asn1.ASN1Object, written from its
   callers in the cms code: anything that writes its own ASN.1 encoding. */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.OutputStream;

public interface ASN1Object
{
  void output(OutputStream out)
    throws IOException;
}
