/* Stand-in for the outside library's oracle.security.crypto.asn1.ASN1FormatException, written
   from its callers in the cms code: a malformed encoding. */
package oracle.security.crypto.asn1;

import java.io.IOException;

public class ASN1FormatException extends IOException
{
  public ASN1FormatException(String s)
  {
    super(s);
  }
}
