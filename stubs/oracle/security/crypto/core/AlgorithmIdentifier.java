/* Stand-in for the outside library's oracle.security.crypto.core.AlgorithmIdentifier, written from
   the callers in the cms code: AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER,
   parameters ANY OPTIONAL } (RFC 5280, 4.1.1.2). */
package oracle.security.crypto.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;

public class AlgorithmIdentifier implements ASN1Object
{
  private ASN1ObjectID oid;
  /** The parameters as read or given; null when absent. */
  private ASN1Object params;

  /**
   * The algorithm oid with the given parameters (null: no parameters field).
   */
  public AlgorithmIdentifier(ASN1ObjectID oid, ASN1Object params)
  {
    this.oid = oid;
    this.params = params;
  }

  /**
   * Reads an AlgorithmIdentifier; the parameters are kept as read.
   */
  public AlgorithmIdentifier(InputStream in)
    throws IOException
  {
    ASN1SequenceInputStream seq = new ASN1SequenceInputStream(in);
    oid = new ASN1ObjectID(seq);
    if (seq.hasMoreData())
      params = ASN1Utils.inputASN1Object(seq);
    seq.terminate();
  }

  public ASN1ObjectID getOID()
  {
    return oid;
  }

  /** The parameters, or null when absent. */
  ASN1Object getParams()
  {
    return params;
  }

  public void output(OutputStream out)
    throws IOException
  {
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(oid);
    if (params != null)
      seq.addElement(params);
    seq.output(out);
  }

  /**
   * Compares the algorithm only: parsed identifiers carry IVs or NULL parameters that the
   * constants they are compared with do not.
   */
  public boolean equals(Object obj)
  {
    return obj instanceof AlgorithmIdentifier
      && oid.equals(((AlgorithmIdentifier)obj).oid);
  }

  public int hashCode()
  {
    return oid.hashCode();
  }

  public String toString()
  {
    return oid.toString();
  }

  /** The ASN.1 NULL, the parameters of rsaEncryption and of PKCS#1 digest algorithms. */
  static ASN1Object asn1Null()
  {
    try
    {
      return ASN1Utils.inputASN1Object(new byte[] {5, 0});
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }
}
