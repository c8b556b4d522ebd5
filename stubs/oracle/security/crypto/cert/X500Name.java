/* Stand-in for the outside library's oracle.security.crypto.cert.X500Name: written from the
   callers in the cms code; holds the DER Name and compares through
   javax.security.auth.x500.X500Principal. */
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.OutputStream;

import javax.security.auth.x500.X500Principal;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.util.InvalidInputException;

/**
 * An X.500 distinguished name (RFC 5280 Name), kept as its DER encoding.
 */
public class X500Name implements ASN1Object
{
  private byte[] encoding;
  private X500Principal principal;

  /** From the DER encoding of a Name. */
  X500Name(byte[] encoding) throws IOException
  {
    try
    {
      principal = new X500Principal(encoding);
    }
    catch (IllegalArgumentException e)
    {
      throw new InvalidInputException("Bad X.500 name: " + e.getMessage());
    }
    this.encoding = encoding;
  }

  /** Writes the DER Name. */
  public void output(OutputStream out) throws IOException
  {
    out.write(encoding);
  }

  /** Names are equal when X500Principal finds them equal (RFC 5280 matching). */
  public boolean equals(Object obj)
  {
    return (obj instanceof X500Name) && principal.equals(((X500Name) obj).principal);
  }

  public int hashCode()
  {
    return principal.hashCode();
  }

  public String toString()
  {
    return principal.getName(X500Principal.RFC2253);
  }
}
