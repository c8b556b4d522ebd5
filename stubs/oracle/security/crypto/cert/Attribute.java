/* Stand-in for the outside library's oracle.security.crypto.cert.Attribute: written from the
   callers in the cms code (RFC 5652 Attribute). */
package oracle.security.crypto.cert;

import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1Set;

/**
 * Attribute ::= SEQUENCE { attrType OBJECT IDENTIFIER, attrValues SET OF AttributeValue }.
 */
public class Attribute
{
  private ASN1ObjectID type;
  private Vector values = new Vector();

  /** An attribute of the given type with one value. */
  public Attribute(ASN1ObjectID type, ASN1Object value)
  {
    this.type = type;
    values.addElement(value);
  }

  /** An attribute with no values yet. */
  Attribute(ASN1ObjectID type)
  {
    this.type = type;
  }

  ASN1ObjectID getType()
  {
    return type;
  }

  /** The values, in the order added; AttributeSet adds to this Vector. */
  Vector getValues()
  {
    return values;
  }

  /** A copy with its own Vector of values. */
  Attribute copy()
  {
    Attribute a = new Attribute(type);
    a.values.addAll(values);
    return a;
  }

  /** The DER form (the ASN1Set sorts the values by their encodings). */
  ASN1Sequence toASN1Sequence()
  {
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(type);
    seq.addElement(new ASN1Set(values));
    return seq;
  }
}
