/* Stand-in for the outside library's oracle.security.crypto.core.PublicKey, written from the
   callers in the cms code: a JDK public key, written as its SubjectPublicKeyInfo (RFC 5280). */
package oracle.security.crypto.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;

public class PublicKey implements ASN1Object
{
  private java.security.PublicKey key;

  public PublicKey(java.security.PublicKey key)
  {
    this.key = key;
  }

  /** The algorithm field of the SubjectPublicKeyInfo. */
  public AlgorithmIdentifier getAlgID()
  {
    try
    {
      return new AlgorithmIdentifier(
        new ASN1SequenceInputStream(new ByteArrayInputStream(key.getEncoded())));
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }

  public void output(OutputStream out)
    throws IOException
  {
    out.write(key.getEncoded());
  }

  public boolean equals(Object obj)
  {
    return obj instanceof PublicKey
      && Arrays.equals(key.getEncoded(), ((PublicKey)obj).key.getEncoded());
  }

  public int hashCode()
  {
    return Arrays.hashCode(key.getEncoded());
  }

  java.security.PublicKey getKey()
  {
    return key;
  }
}
