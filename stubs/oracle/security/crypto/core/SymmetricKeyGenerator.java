/* Stand-in for the outside library's oracle.security.crypto.core.SymmetricKeyGenerator, written
   from the callers in the cms code: random content-encryption keys for the ciphers Cipher knows. */
package oracle.security.crypto.core;

import oracle.security.crypto.util.CryptoUtils;

public class SymmetricKeyGenerator
{
  private AlgorithmIdentifier alg;
  private int keyLength;
  private boolean des;

  private SymmetricKeyGenerator(AlgorithmIdentifier alg, int keyLength, boolean des)
  {
    this.alg = alg;
    this.keyLength = keyLength;
    this.des = des;
  }

  public static SymmetricKeyGenerator getInstance(AlgorithmIdentifier alg)
    throws AlgorithmIdentifierException
  {
    String[] cbc = Cipher.cbcCipher(alg);
    return new SymmetricKeyGenerator(alg, Integer.parseInt(cbc[3]), cbc[2].startsWith("DES"));
  }

  /** A random key of the cipher's length (DES keys with odd parity), carrying the algorithm. */
  public SymmetricKey generateKey()
  {
    byte[] b = new byte[keyLength];
    RandomBitsSource.getDefault().randomBytes(b);
    SymmetricKey key = new SymmetricKey(b, alg);
    if (des)
      CryptoUtils.setKeyParity(key, 1);
    return key;
  }
}
