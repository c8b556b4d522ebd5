/* Stand-in for the outside library's oracle.security.crypto.asn1.ASN1Sequence, written from its
   callers in the cms code: a SEQUENCE of elements, written in DER. */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class ASN1Sequence implements ASN1Object
{
  private Vector elements;

  public ASN1Sequence()
  {
    elements = new Vector();
  }

  public ASN1Sequence(Vector elements)
  {
    this.elements = elements;
  }

  /**
   * Reads a SEQUENCE; its elements are read as ASN1Utils.inputASN1Object reads them.
   */
  public ASN1Sequence(InputStream in)
    throws IOException
  {
    elements = ASN1Utils.readElements(new ASN1SequenceInputStream(in));
  }

  public static ASN1Header makeHeader(int bodyLength)
  {
    return new ASN1Header(16, 0, 1, bodyLength);
  }

  public void addElement(ASN1Object element)
  {
    elements.addElement(element);
  }

  public ASN1Object elementAt(int index)
  {
    return (ASN1Object)elements.elementAt(index);
  }

  public int size()
  {
    return elements.size();
  }

  public ASN1Header getHeader()
  {
    return makeHeader(contents().length);
  }

  public void output(OutputStream out)
    throws IOException
  {
    ASN1Utils.output(out, 0x30, contents());
  }

  public int length()
  {
    return getHeader().totalLength();
  }

  private byte[] contents()
  {
    try
    {
      return ASN1Utils.contents(elements, false);
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }
}
