/* Stand-in for the outside library's oracle.security.crypto.util.Utils: only the static helpers
   the cms code calls, written from those callers. */
package oracle.security.crypto.util;

import java.io.IOException;
import java.util.Arrays;

import oracle.security.crypto.asn1.ASN1Object;

public class Utils
{
  private static final String HEX = "0123456789abcdef";

  /**
   * Returns the encoding of the object; a failure to encode is unchecked.
   */
  public static byte[] toBytes(ASN1Object obj)
  {
    UnsyncByteArrayOutputStream out = new UnsyncByteArrayOutputStream();
    try
    {
      obj.output(out);
    }
    catch (IOException e)
    {
      throw new StreamableOutputException(e.toString());
    }
    return out.toByteArray();
  }

  public static boolean areEqual(byte[] a, byte[] b)
  {
    return Arrays.equals(a, b);
  }

  public static String plural(int n, String noun)
  {
    return n + " " + noun + (n == 1 ? "" : "s");
  }

  public static String toHexString(byte[] b)
  {
    if (b == null)
      return "null";
    StringBuffer sb = new StringBuffer(2 * b.length);
    for (int i = 0; i < b.length; i++)
      sb.append(HEX.charAt((b[i] >> 4) & 0xf)).append(HEX.charAt(b[i] & 0xf));
    return sb.toString();
  }

  public static byte[] fromHexString(String s)
  {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }
}
