/* Stand-in for the outside library's oracle.security.crypto.asn1.ASN1SetInputStream, written from
   its callers in the cms code: reads the header of a SET and then reads inside it. */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;

public class ASN1SetInputStream extends ASN1ConstructedInputStream
{
  public ASN1SetInputStream(InputStream in)
    throws IOException
  {
    super(in, checkedHeader(in, 17, 0));
  }

  /**
   * Ends the SET; terminate() always skips the elements that were not read.
   */
  public void terminate(boolean skipRemaining)
    throws IOException
  {
    terminate();
  }
}
