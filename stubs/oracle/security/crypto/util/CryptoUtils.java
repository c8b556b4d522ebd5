/* Stand-in for the outside library's oracle.security.crypto.util.CryptoUtils: only the static
   helpers the cms code calls, written from those callers. */
package oracle.security.crypto.util;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1Header;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.core.PublicKey;
import oracle.security.crypto.core.SymmetricKey;

public class CryptoUtils
{
  /**
   * Returns the SHA-1 hash of the subjectPublicKey BIT STRING value (without its unused-bits
   * octet), the key identifier of RFC 5280, 4.2.1.2, method 1.
   */
  public static byte[] generateKeyID(PublicKey key)
  {
    try
    {
      ASN1SequenceInputStream spki = new ASN1SequenceInputStream(
        new UnsyncByteArrayInputStream(Utils.toBytes(key)));
      ASN1Utils.inputASN1Object(spki);
      ASN1Header bits = new ASN1Header(spki);
      spki.read();
      byte[] value = new byte[bits.getBodyLength() - 1];
      readFully(spki, value);
      return java.security.MessageDigest.getInstance("SHA-1").digest(value);
    }
    catch (Exception e)
    {
      throw new StreamableOutputException(e.toString());
    }
  }

  /**
   * Sets each byte of the key to odd (parity 1) or even parity, in place.
   */
  public static void setKeyParity(SymmetricKey key, int parity)
  {
    byte[] b = key.getBytes();
    for (int i = 0; i < b.length; i++)
      if (!hasParity(b[i], parity))
        b[i] ^= 1;
  }

  public static boolean checkKeyParity(SymmetricKey key, int parity)
  {
    byte[] b = key.getBytes();
    for (int i = 0; i < b.length; i++)
      if (!hasParity(b[i], parity))
        return false;
    return true;
  }

  private static boolean hasParity(byte b, int parity)
  {
    return (Integer.bitCount(b & 0xff) & 1) == parity;
  }

  private static void readFully(InputStream in, byte[] b)
    throws IOException
  {
    for (int off = 0, n; off < b.length; off += n)
      if ((n = in.read(b, off, b.length - off)) < 0)
        throw new IOException("Unexpected end of input");
  }
}
