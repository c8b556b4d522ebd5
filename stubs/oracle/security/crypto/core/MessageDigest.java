/* Stand-in for the outside library's oracle.security.crypto.core.MessageDigest, written from
   the callers in the cms code: only the members they call, handing on to
   java.security.MessageDigest. */
package oracle.security.crypto.core;

import java.security.NoSuchAlgorithmException;

public class MessageDigest
{
  /** Digests by OID (RFC 3370, RFC 5754): OID, JDK name. */
  private static final String[] NAMES = {
    "1.2.840.113549.2.5", "MD5",
    "1.3.14.3.2.26", "SHA-1",
    "2.16.840.1.101.3.4.2.4", "SHA-224",
    "2.16.840.1.101.3.4.2.1", "SHA-256",
    "2.16.840.1.101.3.4.2.2", "SHA-384",
    "2.16.840.1.101.3.4.2.3", "SHA-512"
  };

  private java.security.MessageDigest engine;
  private byte[] digestBits;

  private MessageDigest(java.security.MessageDigest engine)
  {
    this.engine = engine;
  }

  public static MessageDigest getInstance(AlgorithmIdentifier alg)
    throws AlgorithmIdentifierException
  {
    try
    {
      return new MessageDigest(java.security.MessageDigest.getInstance(jdkName(alg)));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new AlgorithmIdentifierException(e.getMessage());
    }
  }

  /** The digest of data alone (what update fed in before is dropped); kept for getDigestBits. */
  public byte[] computeDigest(byte[] data)
  {
    engine.reset();
    digestBits = engine.digest(data);
    return digestBits;
  }

  /** Ends the digest of what update fed in; the result is then given by getDigestBits. */
  public void computeCurrent()
  {
    digestBits = engine.digest();
  }

  /** The result of the last computeDigest or computeCurrent. */
  public byte[] getDigestBits()
  {
    return digestBits;
  }

  public void update(byte b)
  {
    engine.update(b);
  }

  public void update(byte[] b, int off, int len)
  {
    engine.update(b, off, len);
  }

  /** The JDK name of the digest alg stands for, e.g. SHA-256. */
  static String jdkName(AlgorithmIdentifier alg)
    throws AlgorithmIdentifierException
  {
    if (alg != null)
      for (int i = 0; i < NAMES.length; i += 2)
        if (NAMES[i].equals(alg.getOID().toString()))
          return NAMES[i + 1];
    throw new AlgorithmIdentifierException("Not a supported digest algorithm: " + alg);
  }
}
