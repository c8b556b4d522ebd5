/* Stand-in for the outside library's oracle.security.crypto.asn1.ASN1Utils, written from its
   callers in the cms code (and the other stand-ins, which read elements of any type with
   inputASN1Object(InputStream)). */
package oracle.security.crypto.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

public class ASN1Utils
{
  /**
   * Writes the header of a constructed element of indefinite length; outputEndOfContents ends it.
   */
  public static void outputHeader(OutputStream out, int tag, int tagClass)
    throws IOException
  {
    new ASN1Header(tag, tagClass, 1, -1).output(out);
  }

  public static void outputEndOfContents(OutputStream out)
    throws IOException
  {
    out.write(0);
    out.write(0);
  }

  /**
   * Returns an object whose encoding is that of obj with its tag replaced by the context-specific
   * [tag]: an ASN1GenericConstructed for a constructed encoding, else an ASN1GenericPrimitive.
   */
  public static ASN1Object addImplicitTag(ASN1Object obj, int tag)
  {
    try
    {
      ByteArrayInputStream in = new ByteArrayInputStream(encode(obj));
      ASN1Header h = new ASN1Header(in);
      if (h.getEncodingMethod() == 0)
        return new ASN1GenericPrimitive(readFully(in, h.getBodyLength()), tag);
      return new ASN1GenericConstructed(readElements(new ASN1ConstructedInputStream(in, h)), tag);
    }
    catch (IOException e)
    {
      throw new IllegalArgumentException(e.toString());
    }
  }

  public static ASN1Object inputASN1Object(byte[] encoding)
    throws IOException
  {
    return inputASN1Object(new ByteArrayInputStream(encoding));
  }

  /**
   * Reads one element of any type, of definite or indefinite length. The universal types that the
   * callers cast to are returned as their classes; any other element is kept with its own tag and
   * contents, so that writing it again gives the DER encoding back.
   */
  public static ASN1Object inputASN1Object(InputStream in)
    throws IOException
  {
    PushbackInputStream p = new PushbackInputStream(in);
    int id = ASN1Header.readByte(p);
    p.unread(id);
    switch (id)
    {
      case 0x01: return new ASN1Boolean(p);
      case 0x02: return new ASN1Integer(p);
      case 0x04:
      case 0x24: return new ASN1OctetString(p);
      case 0x06: return new ASN1ObjectID(p);
      case 0x30: return new ASN1Sequence(p);
      case 0x31: return new ASN1Set(readElements(new ASN1SetInputStream(p)));
    }
    ASN1Header h = new ASN1Header(p);
    if (h.getEncodingMethod() == 0)
    {
      ASN1GenericPrimitive gp = new ASN1GenericPrimitive(readFully(p, h.getBodyLength()), 0);
      gp.identifier = id;
      return gp;
    }
    ASN1GenericConstructed gc =
      new ASN1GenericConstructed(readElements(new ASN1ConstructedInputStream(p, h)), 0);
    gc.identifier = id;
    return gc;
  }

  /**
   * Reads every element left in the stream, then ends it.
   */
  static Vector readElements(ASN1ConstructedInputStream in)
    throws IOException
  {
    Vector v = new Vector();
    while (in.hasMoreData())
      v.addElement(inputASN1Object(in));
    in.terminate();
    return v;
  }

  static Vector toVector(Enumeration e)
  {
    return new Vector(Collections.list(e));
  }

  static byte[] readFully(InputStream in, int len)
    throws IOException
  {
    byte[] b = new byte[len];
    for (int off = 0, n; off < len; off += n)
      if ((n = in.read(b, off, len - off)) < 0)
        throw new ASN1FormatException("Unexpected end of input");
    return b;
  }

  /**
   * Reads a primitive element with the given universal tag and returns its contents.
   */
  static byte[] inputPrimitive(InputStream in, int tag)
    throws IOException
  {
    ASN1Header h = new ASN1Header(in);
    h.checkTag(tag);
    if (h.getEncodingMethod() != 0)
      throw new ASN1FormatException("Primitive element expected");
    return readFully(in, h.getBodyLength());
  }

  /**
   * Writes a DER element: the identifier octet, the length and the contents.
   */
  static void output(OutputStream out, int identifier, byte[] contents)
    throws IOException
  {
    new ASN1Header(identifier & 0x1f, identifier & 0xc0, (identifier >> 5) & 1, contents.length)
      .output(out);
    out.write(contents);
  }

  /**
   * Returns the encodings of the elements one after another; sorted, they are the contents of a
   * DER SET OF (X.690, 11.6).
   */
  static byte[] contents(Vector elements, boolean sorted)
    throws IOException
  {
    byte[][] encodings = new byte[elements.size()][];
    for (int i = 0; i < encodings.length; i++)
      encodings[i] = encode((ASN1Object)elements.elementAt(i));
    if (sorted)
      Arrays.sort(encodings, new Comparator()
      {
        public int compare(Object a, Object b)
        {
          return Arrays.compareUnsigned((byte[])a, (byte[])b);
        }
      });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < encodings.length; i++)
      out.write(encodings[i]);
    return out.toByteArray();
  }

  static byte[] encode(ASN1Object obj)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    obj.output(out);
    return out.toByteArray();
  }
}
