/* Stand-in for the outside library's oracle.security.crypto.asn1.ASN1Set, written from its
   callers in the cms code: a SET OF elements. */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class ASN1Set implements ASN1Object
{
  private Vector elements;
  private int encodingType = 2;

  public ASN1Set()
  {
    elements = new Vector();
  }

  public ASN1Set(Vector elements)
  {
    this.elements = elements;
  }

  public ASN1Set(Enumeration elements)
  {
    this(ASN1Utils.toVector(elements));
  }

  public void addElement(ASN1Object element)
  {
    elements.addElement(element);
  }

  public Enumeration elements()
  {
    return elements.elements();
  }

  /**
   * Type 2, the default, writes the elements in DER order; any other type writes them as given.
   */
  public void setEncodingType(int type)
  {
    encodingType = type;
  }

  public void output(OutputStream out)
    throws IOException
  {
    ASN1Utils.output(out, 0x31, ASN1Utils.contents(elements, encodingType == 2));
  }
}
