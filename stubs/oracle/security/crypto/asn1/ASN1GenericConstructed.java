/* Stand-in for the outside library's oracle.security.crypto.asn1.ASN1GenericConstructed, written
   from its callers in the cms code: a constructed element with a context-specific tag (or, when
   read by ASN1Utils.inputASN1Object, any constructed type it has no class for). */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class ASN1GenericConstructed implements ASN1Object
{
  int identifier;
  private Vector elements;
  private int encodingType;

  /**
   * [tag] EXPLICIT around one element.
   */
  public ASN1GenericConstructed(ASN1Object element, int tag)
  {
    this(new Vector(), tag);
    elements.addElement(element);
  }

  /**
   * [tag] holding the elements, as an IMPLICIT SET OF or SEQUENCE OF.
   */
  public ASN1GenericConstructed(Vector elements, int tag)
  {
    identifier = 0xa0 | tag;
    this.elements = elements;
  }

  public ASN1GenericConstructed(Enumeration elements, int tag)
  {
    this(ASN1Utils.toVector(elements), tag);
  }

  /**
   * Type 2 writes the elements in DER SET OF order; any other type writes them as given.
   */
  public void setEncodingType(int type)
  {
    encodingType = type;
  }

  public void output(OutputStream out)
    throws IOException
  {
    ASN1Utils.output(out, identifier, ASN1Utils.contents(elements, encodingType == 2));
  }

  public static void outputValue(OutputStream out, Enumeration elements, int tag)
    throws IOException
  {
    new ASN1GenericConstructed(elements, tag).output(out);
  }
}
