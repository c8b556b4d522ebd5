/* Stand-in for the outside library's oracle.security.crypto.asn1.ASN1SequenceInputStream, written
   from its callers in the cms code: reads the header of a SEQUENCE and then reads inside it. */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;

public class ASN1SequenceInputStream extends ASN1ConstructedInputStream
{
  public ASN1SequenceInputStream(InputStream in)
    throws IOException
  {
    super(in, checkedHeader(in, 16, 0));
  }
}
