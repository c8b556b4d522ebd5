/* Stand-in for the outside library's oracle.security.crypto.asn1.ASN1Integer, written from its
   callers in the cms code: an INTEGER. */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class ASN1Integer implements ASN1Object
{
  private BigInteger value;

  public ASN1Integer(long value)
  {
    this(BigInteger.valueOf(value));
  }

  public ASN1Integer(BigInteger value)
  {
    this.value = value;
  }

  public ASN1Integer(InputStream in)
    throws IOException
  {
    byte[] contents = ASN1Utils.inputPrimitive(in, 2);
    if (contents.length == 0)
      throw new ASN1FormatException("Empty INTEGER");
    value = new BigInteger(contents);
  }

  public BigInteger getValue()
  {
    return value;
  }

  public int intValue()
  {
    return value.intValue();
  }

  public boolean equals(int value)
  {
    return this.value.equals(BigInteger.valueOf(value));
  }

  public void output(OutputStream out)
    throws IOException
  {
    ASN1Utils.output(out, 2, value.toByteArray());
  }

  public static void outputValue(OutputStream out, int value)
    throws IOException
  {
    new ASN1Integer(value).output(out);
  }

  public static BigInteger inputValue(InputStream in)
    throws IOException
  {
    return new ASN1Integer(in).getValue();
  }

  public String toString()
  {
    return value.toString();
  }
}
