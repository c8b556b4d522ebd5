/* Stand-in for the outside library's oracle.security.crypto.cert.AttributeSet: written from the
   callers in the cms code (RFC 5652 SignedAttributes / Attributes, DER encoded). */
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Set;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.asn1.ASN1Utils;

/**
 * SET OF Attribute, one Attribute per type. Its encoding is DER: the attributes, and the values
 * of each, sorted by their encodings (as ASN1Set writes them); this is what the signed and
 * authenticated attribute digests are computed over.
 */
public class AttributeSet implements ASN1Object, Cloneable
{
  private Vector attributes = new Vector();

  /** An empty set. */
  public AttributeSet()
  {
  }

  /** Reads a SET OF Attribute. */
  public AttributeSet(InputStream in) throws IOException
  {
    ASN1SetInputStream set = new ASN1SetInputStream(in);
    while (set.hasMoreData())
    {
      ASN1SequenceInputStream seq = new ASN1SequenceInputStream(set);
      Attribute attr = new Attribute(new ASN1ObjectID(seq));
      ASN1SetInputStream values = new ASN1SetInputStream(seq);
      while (values.hasMoreData())
      {
        attr.getValues().addElement(ASN1Utils.inputASN1Object(values));
      }
      values.terminate();
      seq.terminate();
      attributes.addElement(attr);
    }
    set.terminate();
  }

  /** Adds the value to the attribute of that type, making the attribute if there is none. */
  public void addAttribute(ASN1ObjectID type, ASN1Object value)
  {
    Attribute attr = find(type);
    if (attr == null)
    {
      attr = new Attribute(type);
      attributes.addElement(attr);
    }
    attr.getValues().addElement(value);
  }

  /** Adds the attribute's values (to the attribute of the same type if there is one). */
  public void addAttribute(Attribute attr)
  {
    Attribute old = find(attr.getType());
    if (old == null)
    {
      attributes.addElement(attr.copy());
    }
    else
    {
      old.getValues().addAll(attr.getValues());
    }
  }

  /**
   * The values of the attributes of that type (every attribute of the type, should an input
   * repeat it), or null when there are none.
   */
  public Vector getAttributeValues(ASN1ObjectID type)
  {
    Vector v = null;
    for (int i = 0; i < attributes.size(); i++)
    {
      Attribute attr = (Attribute) attributes.elementAt(i);
      if (attr.getType().equals(type))
      {
        if (v == null)
        {
          v = new Vector();
        }
        v.addAll(attr.getValues());
      }
    }
    return v;
  }

  /** The number of attributes. */
  public int size()
  {
    return attributes.size();
  }

  /** The attributes, each a SEQUENCE; the ASN1Set writes them in DER order. */
  public ASN1Set toASN1Set()
  {
    Vector seqs = new Vector();
    for (int i = 0; i < attributes.size(); i++)
    {
      seqs.addElement(((Attribute) attributes.elementAt(i)).toASN1Sequence());
    }
    return new ASN1Set(seqs);
  }

  /** Writes the DER SET OF Attribute. */
  public void output(OutputStream out) throws IOException
  {
    toASN1Set().output(out);
  }

  /** A copy that can be changed without changing this set. */
  public Object clone()
  {
    AttributeSet c = new AttributeSet();
    for (int i = 0; i < attributes.size(); i++)
    {
      c.attributes.addElement(((Attribute) attributes.elementAt(i)).copy());
    }
    return c;
  }

  private Attribute find(ASN1ObjectID type)
  {
    for (int i = 0; i < attributes.size(); i++)
    {
      Attribute attr = (Attribute) attributes.elementAt(i);
      if (attr.getType().equals(type))
      {
        return attr;
      }
    }
    return null;
  }
}
