/* Stand-in for the outside library's oracle.security.crypto.core.Signature, written from the
   callers in the cms code: signs or verifies a hash the caller has already computed (for RSA the
   DER DigestInfo), handing on to java.security.Signature. */
package oracle.security.crypto.core;

import java.security.GeneralSecurityException;
import java.security.Key;

public class Signature
{
  private java.security.PrivateKey privateKey;
  private java.security.PublicKey publicKey;
  private byte[] hash;
  private byte[] sigBytes;

  private Signature(java.security.PrivateKey privateKey, java.security.PublicKey publicKey)
  {
    this.privateKey = privateKey;
    this.publicKey = publicKey;
  }

  /** A signer; the algorithm follows from the key. */
  public static Signature getInstance(PrivateKey key)
  {
    return new Signature(key.getKey(), null);
  }

  /** A verifier; the algorithm follows from the key. */
  public static Signature getInstance(PublicKey key)
  {
    return new Signature(null, key.getKey());
  }

  /** The value to sign or verify: the hash, or for RSA the DER DigestInfo. */
  public void setHash(byte[] hash)
  {
    this.hash = hash;
  }

  /** The signature to verify. */
  public void setSigBytes(byte[] sig)
  {
    this.sigBytes = sig;
  }

  public byte[] sign()
    throws SignatureException
  {
    try
    {
      java.security.Signature s = engine(privateKey);
      s.initSign(privateKey);
      s.update(hash);
      return s.sign();
    }
    catch (GeneralSecurityException e)
    {
      SignatureException se = new SignatureException(e.getMessage());
      se.initCause(e);
      throw se;
    }
  }

  /** True iff the signature matches; false also when it cannot be checked with this key. */
  public boolean verify()
  {
    try
    {
      java.security.Signature s = engine(publicKey);
      s.initVerify(publicKey);
      s.update(hash);
      return s.verify(sigBytes);
    }
    catch (GeneralSecurityException e)
    {
      return false;
    }
  }

  /**
   * The JDK engine over a prepared hash: NONEwithRSA (PKCS#1 v1.5 over the given DigestInfo),
   * NONEwithDSA (a SHA-1 hash only: the JDK takes exactly 20 bytes), NONEwithECDSA.
   */
  private static java.security.Signature engine(Key key)
    throws GeneralSecurityException
  {
    String alg = key.getAlgorithm();
    return java.security.Signature.getInstance("NONEwith" + (alg.equals("EC") ? "ECDSA" : alg));
  }
}
