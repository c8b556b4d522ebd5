/* Stand-in for the outside library's oracle.security.crypto.core.Cipher, written from the callers
   in the cms code: only the members they call, handing on to javax.crypto.Cipher. Symmetric
   ciphers run in CBC mode (RFC 3370, RFC 3565), RSA key transport is PKCS#1 v1.5. */
package oracle.security.crypto.core;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;

public class Cipher
{
  static final String RC2_CBC = "1.2.840.113549.3.2";

  /** CBC ciphers by OID: JDK transformation, JDK key algorithm, key length, IV length. */
  private static final String[][] CBC = {
    {"1.3.14.3.2.7", "DES/CBC/NoPadding", "DES", "8", "8"},
    {"1.2.840.113549.3.7", "DESede/CBC/NoPadding", "DESede", "24", "8"},
    {RC2_CBC, "RC2/CBC/NoPadding", "RC2", "16", "8"},
    {"2.16.840.1.101.3.4.1.2", "AES_128/CBC/NoPadding", "AES", "16", "16"},
    {"2.16.840.1.101.3.4.1.22", "AES_192/CBC/NoPadding", "AES", "24", "16"},
    {"2.16.840.1.101.3.4.1.42", "AES_256/CBC/NoPadding", "AES", "32", "16"}
  };

  private javax.crypto.Cipher engine;
  private Key key;
  /** The IV (and RC2 effective key bits); null for RSA. */
  private AlgorithmParameterSpec spec;
  private AlgorithmIdentifier algID;
  /** PKCS#5 padding in the one-shot encrypt/decrypt. */
  private boolean pad;
  private int mode;
  private int blockSize;

  private Cipher(String transformation, Key key, AlgorithmParameterSpec spec,
                 AlgorithmIdentifier algID, boolean pad, int mode)
    throws AlgorithmIdentifierException, InvalidKeyException
  {
    this.key = key;
    this.spec = spec;
    this.algID = algID;
    this.pad = pad;
    try
    {
      engine = javax.crypto.Cipher.getInstance(transformation);
      init(mode);
    }
    catch (java.security.InvalidKeyException e)
    {
      throw new InvalidKeyException(e.getMessage());
    }
    catch (GeneralSecurityException e)
    {
      throw new AlgorithmIdentifierException(algID + ": " + e.getMessage());
    }
    blockSize = engine.getBlockSize();
  }

  /**
   * A block cipher for alg keyed with key. The IV comes from alg's parameters; when alg has none,
   * a random IV is made and getAlgID returns alg with it. PKCS5 padding is applied by the one-shot
   * encrypt(byte[], boolean) and decrypt(byte[], boolean).
   */
  public static Cipher getInstance(AlgorithmIdentifier alg, SymmetricKey key, Padding padding)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException
  {
    String[] cbc = cbcCipher(alg);
    if (key == null || key.getBytes() == null || key.getBytes().length == 0)
      throw new InvalidKeyException("No key.");
    if (alg.getParams() == null)
    {
      byte[] iv = new byte[Integer.parseInt(cbc[4])];
      RandomBitsSource.getDefault().randomBytes(iv);
      alg = new AlgorithmIdentifier(alg.getOID(), CBCAlgorithmIdentifier.ivParams(alg, iv));
    }
    byte[] keyBytes = key.getBytes();
    return new Cipher(cbc[1], new SecretKeySpec(keyBytes, cbc[2]),
                      paramSpec(alg, keyBytes.length), alg, padding == Padding.PKCS5,
                      javax.crypto.Cipher.ENCRYPT_MODE);
  }

  /** As the 3-argument form, without padding (key wrap on whole blocks). */
  public static Cipher getInstance(AlgorithmIdentifier alg, SymmetricKey key)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException
  {
    return getInstance(alg, key, null);
  }

  /** RSA key transport: encrypts with the recipient's public key. */
  public static Cipher getInstance(AlgorithmIdentifier alg, PublicKey key)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException
  {
    checkRSA(alg);
    if (key == null)
      throw new InvalidKeyException("No key.");
    return new Cipher("RSA/ECB/PKCS1Padding", key.getKey(), null, alg, false,
                      javax.crypto.Cipher.ENCRYPT_MODE);
  }

  /** RSA key transport: decrypts with the recipient's private key. */
  public static Cipher getInstance(AlgorithmIdentifier alg, PrivateKey key)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException
  {
    checkRSA(alg);
    if (key == null)
      throw new InvalidKeyException("No key.");
    return new Cipher("RSA/ECB/PKCS1Padding", key.getKey(), null, alg, false,
                      javax.crypto.Cipher.DECRYPT_MODE);
  }

  /** The block size in bytes (0 for RSA). */
  public int getBlockSize()
  {
    return blockSize;
  }

  /** The algorithm in use, with the IV that was generated when none was given. */
  public AlgorithmIdentifier getAlgID()
  {
    return algID;
  }

  /**
   * Encrypts len bytes (whole blocks) into out at outOff, chaining on from the previous call; no
   * padding. Returns the number of bytes written.
   */
  public int encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
    throws CipherException
  {
    setMode(javax.crypto.Cipher.ENCRYPT_MODE);
    try
    {
      return engine.update(in, inOff, len, out, outOff);
    }
    catch (GeneralSecurityException e)
    {
      throw cipherException(e);
    }
  }

  /** Decrypts whole blocks as encrypt(byte[], int, int, byte[], int) encrypts them. */
  public int decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
    throws CipherException
  {
    setMode(javax.crypto.Cipher.DECRYPT_MODE);
    try
    {
      return engine.update(in, inOff, len, out, outOff);
    }
    catch (GeneralSecurityException e)
    {
      throw cipherException(e);
    }
  }

  /** Same as encrypt(in, true). */
  public byte[] encrypt(byte[] in)
    throws CipherException
  {
    return encrypt(in, true);
  }

  /** Same as decrypt(in, true). */
  public byte[] decrypt(byte[] in)
    throws CipherException
  {
    return decrypt(in, true);
  }

  /**
   * Encrypts the whole of in; with pad true the cipher's padding (if any) is added. The next call
   * starts again from the IV.
   */
  public byte[] encrypt(byte[] in, boolean pad)
    throws CipherException
  {
    setMode(javax.crypto.Cipher.ENCRYPT_MODE);
    try
    {
      if (pad && this.pad)
      {
        int n = blockSize - in.length % blockSize;
        byte[] padded = new byte[in.length + n];
        System.arraycopy(in, 0, padded, 0, in.length);
        for (int i = in.length; i < padded.length; i++)
          padded[i] = (byte)n;
        in = padded;
      }
      return engine.doFinal(in);
    }
    catch (GeneralSecurityException e)
    {
      throw cipherException(e);
    }
  }

  /**
   * Decrypts the whole of in; with unpad true the cipher's padding (if any) is checked and
   * removed. Bad padding (as from a wrong key) gives a CipherException.
   */
  public byte[] decrypt(byte[] in, boolean unpad)
    throws CipherException
  {
    setMode(javax.crypto.Cipher.DECRYPT_MODE);
    byte[] out;
    try
    {
      out = engine.doFinal(in);
    }
    catch (GeneralSecurityException e)
    {
      throw cipherException(e);
    }
    if (!unpad || !pad)
      return out;
    int n = out.length == 0 ? 0 : out[out.length - 1] & 0xff;
    if (n == 0 || n > blockSize)
      throw new CipherException("Invalid padding.");
    for (int i = out.length - n; i < out.length; i++)
      if ((out[i] & 0xff) != n)
        throw new CipherException("Invalid padding.");
    byte[] plain = new byte[out.length - n];
    System.arraycopy(out, 0, plain, 0, plain.length);
    return plain;
  }

  /**
   * Drops the key and the engine; the JDK keeps its own copy of the key bytes, which cannot be
   * wiped from here. The caller's SymmetricKey is left as it is.
   */
  public void erase()
  {
    engine = null;
    key = null;
  }

  /** The CBC table row for alg. */
  static String[] cbcCipher(AlgorithmIdentifier alg)
    throws AlgorithmIdentifierException
  {
    String oid = alg(alg);
    for (int i = 0; i < CBC.length; i++)
      if (CBC[i][0].equals(oid))
        return CBC[i];
    throw new AlgorithmIdentifierException("Not a supported cipher: " + alg);
  }

  /**
   * The IV from alg's parameters: an OCTET STRING, or for RC2 also
   * SEQUENCE { rc2ParameterVersion INTEGER, iv OCTET STRING } (RFC 3370, 5.2).
   */
  private static AlgorithmParameterSpec paramSpec(AlgorithmIdentifier alg, int keyLength)
    throws AlgorithmIdentifierException
  {
    boolean rc2 = alg(alg).equals(RC2_CBC);
    ASN1Object params = alg.getParams();
    // With the IV alone, RC2 uses the whole key.
    int bits = Math.min(keyLength * 8, 1024);
    if (rc2 && params instanceof ASN1Sequence && ((ASN1Sequence)params).size() == 2
        && ((ASN1Sequence)params).elementAt(0) instanceof ASN1Integer)
    {
      bits = rc2Bits(((ASN1Integer)((ASN1Sequence)params).elementAt(0)).intValue());
      params = ((ASN1Sequence)params).elementAt(1);
    }
    if (!(params instanceof ASN1OctetString))
      throw new AlgorithmIdentifierException("Bad parameters for " + alg);
    byte[] iv = ((ASN1OctetString)params).getValue();
    return rc2 ? new RC2ParameterSpec(bits, iv) : new IvParameterSpec(iv);
  }

  /** Effective key bits for an RC2 parameter version (RFC 3370, 5.2). */
  private static int rc2Bits(int version)
    throws AlgorithmIdentifierException
  {
    switch (version)
    {
      case 160: return 40;
      case 120: return 64;
      case 58: return 128;
    }
    if (version >= 256)
      return version;
    throw new AlgorithmIdentifierException("Unsupported RC2 parameter version " + version);
  }

  private static void checkRSA(AlgorithmIdentifier alg)
    throws AlgorithmIdentifierException
  {
    if (!AlgID.rsaEncryption.equals(alg))
      throw new AlgorithmIdentifierException("Not a supported key transport algorithm: " + alg);
  }

  private static String alg(AlgorithmIdentifier alg)
    throws AlgorithmIdentifierException
  {
    if (alg == null)
      throw new AlgorithmIdentifierException("No algorithm.");
    return alg.getOID().toString();
  }

  private void init(int m)
    throws GeneralSecurityException
  {
    if (spec == null)
      engine.init(m, key);
    else
      engine.init(m, key, spec);
    mode = m;
  }

  /** Switches between encryption and decryption; the chaining starts again from the IV. */
  private void setMode(int m)
    throws CipherException
  {
    if (engine == null)
      throw new CipherException("The cipher has been erased.");
    if (m == mode)
      return;
    try
    {
      init(m);
    }
    catch (GeneralSecurityException e)
    {
      throw cipherException(e);
    }
  }

  private static CipherException cipherException(Exception e)
  {
    CipherException ce = new CipherException(e.getMessage());
    ce.initCause(e);
    return ce;
  }
}
