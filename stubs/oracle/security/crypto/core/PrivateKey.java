/* Stand-in for the outside library's oracle.security.crypto.core.PrivateKey, written from the
   callers in the cms code: a JDK private key, written as its PKCS#8 PrivateKeyInfo. */
package oracle.security.crypto.core;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import oracle.security.crypto.asn1.ASN1Object;

public class PrivateKey implements ASN1Object
{
  private java.security.PrivateKey key;

  public PrivateKey(java.security.PrivateKey key)
  {
    this.key = key;
  }

  public void output(OutputStream out)
    throws IOException
  {
    out.write(key.getEncoded());
  }

  public boolean equals(Object obj)
  {
    return obj instanceof PrivateKey
      && Arrays.equals(key.getEncoded(), ((PrivateKey)obj).key.getEncoded());
  }

  public int hashCode()
  {
    return Arrays.hashCode(key.getEncoded());
  }

  java.security.PrivateKey getKey()
  {
    return key;
  }
}
