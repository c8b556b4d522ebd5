/* Stand-in for the outside library's oracle.security.crypto.core.SymmetricKey, written from the
   callers in the cms code: raw key bytes and, optionally, the algorithm they are meant for. */
package oracle.security.crypto.core;

public class SymmetricKey
{
  private byte[] keyBytes;
  private AlgorithmIdentifier algID;

  /** A key whose algorithm is not stated; Cipher uses it for the algorithm it is given. */
  public SymmetricKey(byte[] keyBytes)
  {
    this(keyBytes, null);
  }

  public SymmetricKey(byte[] keyBytes, AlgorithmIdentifier alg)
  {
    this.keyBytes = keyBytes;
    this.algID = alg;
  }

  /** The key's algorithm, or null when it was not given. */
  public AlgorithmIdentifier getAlgID()
  {
    return algID;
  }

  /** The key's own array (not a copy): CryptoUtils.setKeyParity changes it in place. */
  public byte[] getBytes()
  {
    return keyBytes;
  }
}
