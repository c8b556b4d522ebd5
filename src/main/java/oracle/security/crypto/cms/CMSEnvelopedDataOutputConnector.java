/*
 * Exposes a CMSEnvelopedDataOutputStream as a CMSOutputConnector so enveloped output can be
 * chained with other CMS producers. Each constructor builds the stream once from its arguments,
 * getOutputStream hands out that same stream, and getExposedContentType names envelopedData. The
 * OutputStream constructors produce a ContentInfo-wrapped encoding; the connector constructors
 * write a bare EnvelopedData into another connector's stream.
 */
package oracle.security.crypto.cms;

import java.io.OutputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;

/**
 * An output connector to generate a CMS EnvelopedData Object that encapsulates
 * another encoded Object's content.
 */
public class CMSEnvelopedDataOutputConnector
  implements CMSOutputConnector
{
  /**
   * Writing to and closing this stream is what produces the output; the connector itself holds no
   * other state.
   */
  private CMSEnvelopedDataOutputStream edOut;

  public CMSEnvelopedDataOutputConnector(OutputStream out,
    ASN1ObjectID contentType, AlgorithmIdentifier contentEncryptionAlgID,
    Vector recipients)
    throws AlgorithmIdentifierException
  {
    this.edOut = new CMSEnvelopedDataOutputStream(out, contentType,
      contentEncryptionAlgID, recipients);
  }

  public CMSEnvelopedDataOutputConnector(OutputStream out,
    ASN1ObjectID contentType, AlgorithmIdentifier contentEncryptionAlgID,
    Vector recipients, boolean includeContent, OriginatorInfo origInfo,
    AttributeSet unprotectedAttrs)
    throws AlgorithmIdentifierException
  {
    this.edOut = new CMSEnvelopedDataOutputStream(out, contentType,
      contentEncryptionAlgID, recipients, includeContent, origInfo, unprotectedAttrs);
  }

  /**
   * In this form, terminating the enveloped stream also terminates the outer connector's stream,
   * since it is cast to CMSOutputStream.
   */
  public CMSEnvelopedDataOutputConnector(CMSOutputConnector out,
    ASN1ObjectID contentType, AlgorithmIdentifier contentEncryptionAlgID,
    Vector recipients, boolean includeContent)
    throws AlgorithmIdentifierException
  {
    this.edOut = new CMSEnvelopedDataOutputStream(out, contentType,
      contentEncryptionAlgID, recipients, includeContent);
  }

  public CMSEnvelopedDataOutputConnector(CMSOutputConnector out,
    ASN1ObjectID contentType, AlgorithmIdentifier contentEncryptionAlgID,
    Vector recipients, boolean includeContent, OriginatorInfo origInfo,
    AttributeSet unprotectedAttrs)
    throws AlgorithmIdentifierException
  {
    this.edOut = new CMSEnvelopedDataOutputStream(out, contentType,
      contentEncryptionAlgID, recipients, includeContent, origInfo, unprotectedAttrs);
  }

  /**
   * Always envelopedData, whatever enclosed contentType was passed in.
   */
  public ASN1ObjectID getExposedContentType()
  {
    return CMS.id_envelopedData;
  }

  public OutputStream getOutputStream()
  {
    return this.edOut;
  }
}
