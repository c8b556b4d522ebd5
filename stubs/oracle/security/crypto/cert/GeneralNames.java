/* Stand-in for the outside library's oracle.security.crypto.cert.GeneralNames: written from the
   callers in the cms code (RFC 5280 GeneralNames). */
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;

/**
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName.
 */
public class GeneralNames implements ASN1Object
{
  private Vector names = new Vector();

  /** Holds the name as one directoryName. */
  public GeneralNames(X500Name name)
  {
    names.addElement(new GeneralName(name));
  }

  /** Reads a GeneralNames SEQUENCE. */
  public GeneralNames(InputStream in) throws IOException
  {
    ASN1SequenceInputStream seq = new ASN1SequenceInputStream(in);
    while (seq.hasMoreData())
    {
      names.addElement(new GeneralName(seq));
    }
    seq.terminate();
  }

  /** The names, a Vector of GeneralName. */
  public Vector getGeneralNames()
  {
    return names;
  }

  public boolean containsGeneralName(GeneralName name)
  {
    return names.contains(name);
  }

  public void output(OutputStream out) throws IOException
  {
    new ASN1Sequence(names).output(out);
  }

  public String toString()
  {
    return names.toString();
  }
}
