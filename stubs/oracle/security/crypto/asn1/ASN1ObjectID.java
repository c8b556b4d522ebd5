/* Stand-in for the outside library's oracle.security.crypto.asn1.ASN1ObjectID, written from its
   callers in the cms code: an OBJECT IDENTIFIER, equal to another with the same arcs. */
package oracle.security.crypto.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.StringTokenizer;

public class ASN1ObjectID implements ASN1Object
{
  // The contents octets of the DER encoding.
  private byte[] value;

  /**
   * @param dotted the arcs in dotted form, e.g. "1.2.840.113549.1.7.1"
   */
  public ASN1ObjectID(String dotted)
  {
    StringTokenizer st = new StringTokenizer(dotted, ".");
    BigInteger first = new BigInteger(st.nextToken());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeArc(out, first.multiply(BigInteger.valueOf(40)).add(new BigInteger(st.nextToken())));
    while (st.hasMoreTokens())
      writeArc(out, new BigInteger(st.nextToken()));
    value = out.toByteArray();
  }

  public ASN1ObjectID(InputStream in)
    throws IOException
  {
    value = ASN1Utils.inputPrimitive(in, 6);
    if (value.length == 0 || (value[value.length - 1] & 0x80) != 0)
      throw new ASN1FormatException("Malformed OBJECT IDENTIFIER");
  }

  private static void writeArc(ByteArrayOutputStream out, BigInteger arc)
  {
    for (int i = (arc.bitLength() - 1) / 7; i > 0; i--)
      out.write(0x80 | arc.shiftRight(7 * i).intValue() & 0x7f);
    out.write(arc.intValue() & 0x7f);
  }

  public void output(OutputStream out)
    throws IOException
  {
    ASN1Utils.output(out, 6, value);
  }

  public int length()
  {
    return new ASN1Header(6, 0, 0, value.length).totalLength();
  }

  public boolean equals(Object obj)
  {
    return obj instanceof ASN1ObjectID && Arrays.equals(value, ((ASN1ObjectID)obj).value);
  }

  public int hashCode()
  {
    return Arrays.hashCode(value);
  }

  /**
   * Returns the arcs in dotted form.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    BigInteger arc = BigInteger.ZERO;
    for (int i = 0; i < value.length; i++)
    {
      arc = arc.shiftLeft(7).or(BigInteger.valueOf(value[i] & 0x7f));
      if ((value[i] & 0x80) != 0)
        continue;
      if (sb.length() == 0)
      {
        int first = Math.min(arc.divide(BigInteger.valueOf(40)).intValue(), 2);
        arc = arc.subtract(BigInteger.valueOf(40 * first));
        sb.append(first);
      }
      sb.append('.').append(arc);
      arc = BigInteger.ZERO;
    }
    return sb.toString();
  }
}
