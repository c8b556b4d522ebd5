/* Stand-in for the outside library's oracle.security.crypto.core.HMAC, written from the callers in
   the cms code: HMAC (RFC 2104) over the digest the AlgorithmIdentifier names, by
   javax.crypto.Mac. */
package oracle.security.crypto.core;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMAC
{
  private Mac mac;

  /** HMAC with the digest hashAlg (e.g. SHA-1 gives HmacSHA1) and the raw key bytes. */
  public HMAC(AlgorithmIdentifier hashAlg, byte[] key)
    throws AlgorithmIdentifierException
  {
    String name = "Hmac" + MessageDigest.jdkName(hashAlg).replace("-", "");
    try
    {
      mac = Mac.getInstance(name);
      mac.init(new SecretKeySpec(key, name));
    }
    catch (GeneralSecurityException e)
    {
      throw new AlgorithmIdentifierException(e.getMessage());
    }
  }

  /** The MAC of data. */
  public byte[] computeDigest(byte[] data)
  {
    return mac.doFinal(data);
  }
}
