package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Set;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.Certificate;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.DigestInfo;
import oracle.security.crypto.core.MessageDigest;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.core.Signature;
import oracle.security.crypto.core.SignatureException;
import oracle.security.crypto.util.OutputGenerationException;
import oracle.security.crypto.util.Utils;

/**
 * The <code>CMSSignedDataOutputStream</code> is a
 * bare-bones version of the 
 * functionality of the <code>CMSSignedDataOutputConnector</code>.
 * Unlike the <code> CMSSignedDataOutputConnector,
 * </code> which is an implementation of the
 * <code>CMSOutputConnector</code>, the
 * <code>CMSSignedDataOutputStream</code> does not have the ability
 * to wrap an outer CMS content type.  (Thus a <code>ContentInfo</code>
 * wrapper, for instance, cannot be applied to a <code>CMSSignedDataOutputStream</code>,
 * but it can be applied to a <code>CMSSignedDataOutputConnector</code>.)
 * For more information on the
 * CMS <code>SignedData</code>
 * content type, see RFC 2630.
 *
 * @see oracle.security.crypto.cms.CMSSignedDataOutputConnector
 */
public class CMSSignedDataOutputStream extends CMSOutputStream 
{
  /**
   * Maps each distinct digest AlgorithmIdentifier to one MessageDigest. Signers that share an
   * algorithm share one digest, so the content is hashed once per algorithm.
   */
  private Hashtable digestTable;
  private Vector certificates, crls, signers;
  private ASN1ObjectID contentType;
  /**
   * writingToConnector false means this stream writes and closes the outer ContentInfo wrapper
   * itself.
   */
  private boolean createExternalSignatures=false, writingToConnector, terminated=false;
  private CIOutputStream content_out;
  /**
   * Set once the SignedData prefix is written, so the prefix is emitted exactly once, at the first
   * write or at terminate.
   */
  private boolean prefaceOutput = false;

  /**
   * Constructor for a <code>CMSSignedDataOutputStream</code> object.
   * @param out
   *	The OutputStream to wrap
   * @param signers
   *	List of signer information specifications.  Each element of the
   *	list is an instance of <code>CMSSignerInfoSpec</code>.
   * @param certificates
   *	Certificates that can be used to verify the signatures.
   *	Use null if no certificates are being "distributed" here.
   * @param crls
   *	Optional certificate revocation lists that can be used to verify
   *	the signatures.
   *	Use null if none are being "distributed" here.
   * @exception AlgorithmIdentifierException if a signer's digest
   *	algorithm is not supported.
   */
  public CMSSignedDataOutputStream(OutputStream out, Vector signers,
	Vector certificates, Vector crls) throws AlgorithmIdentifierException
  { 
    // Defaults to id-data content and createExternalSignatures false.
    this(out, signers, certificates, crls, CMS.id_data, false);
  }

  /**
   * Constructor for a <code>CMSSignedDataOutputStream</code> object.
   * @param out
   *	The OutputStream to wrap
   * @param signers
   *	List of signer information specifications.  Each element of the
   *	list is an instance of <code>CMSSignerInfoSpec</code>.
   * @param certificates
   *	Certificates that can be used to verify the signatures.
   *	Use null if no certificates are being "distributed" here.
   * @param crls
   *	Optional certificate revocation lists that can be used to verify
   *	the signatures.
   *	Use null if none are being "distributed" here.
   * @param contentType
   *	the detached content's <code>ASN1ObjectID</code> content type (as 
   *	indicated in RFC 2630 as "id-data").	
   * @exception AlgorithmIdentifierException if a signer's digest
   *	algorithm is not supported.
   */
  public CMSSignedDataOutputStream(OutputStream out, Vector signers,
				   Vector certificates,
				   Vector crls, ASN1ObjectID contentType) 
                                   throws AlgorithmIdentifierException
  { 
    this(out, signers, certificates, crls, contentType, false);
  }

  /**
   * Constructor for a <code>CMSSignedDataOutputStream</code> object.
   * @param out
   *	The OutputStream to wrap
   * @param signers
   *	List of signer information specifications.  Each element of the
   *	list is an instance of <code>CMSSignerInfoSpec</code>.
   * @param certificates
   *	Certificates that can be used to verify the signatures.
   *	Use null if no certificates are being "distributed" here.
   * @param crls
   *	Optional certificate revocation lists that can be used to verify
   *	the signatures.
   *	Use null if none are being "distributed" here.
   * @param contentType
   *	the detached content's <code>ASN1ObjectID</code> content type (as 
   *	indicated in RFC 2630 as "id-data").	
   * @param createExternalSignatures
   *    indicate whether this is an external signature operation.
   * @exception AlgorithmIdentifierException if a signer's digest
   *	algorithm is not supported.
   */
  public CMSSignedDataOutputStream(OutputStream out, Vector signers,
				   Vector certificates,
				   Vector crls, ASN1ObjectID contentType,
				   boolean createExternalSignatures) 
                                   throws AlgorithmIdentifierException
  { 
    super(out);
    this.signers = signers;
    this.certificates = certificates;
    this.crls = crls;	
    this.contentType = contentType;
    this.createExternalSignatures = createExternalSignatures;
    // This stream owns the outer ContentInfo, so terminate writes three end-of-contents markers.
    this.writingToConnector = false;
    initializeDigestTable();
  }

  /**
   * Constructor for a <code>CMSSignedDataOutputStream</code>
   * object.
   * @param out
   *	The CMSOutputConnector to wrap
   * @param signers
   *	List of signer information specifications.  Each element of the
   *	list is an instance of <code>CMSSignerInfoSpec</code>.
   * @param certificates
   *	Certificates that can be used to verify the signatures.
   *	Use null if no certificates are being "distributed" here.
   * @param crls
   *	Optional certificate revocation lists that can be used to verify
   *	the signatures.
   *	Use null if none are being "distributed" here.
   * @param contentType
   *	the detached content's <code>ASN1ObjectID</code> content type (as 
   *	indicated in RFC 2630 as "id-data").	
   * @exception AlgorithmIdentifierException if a signer's digest
   *	algorithm is not supported.
   */
  public CMSSignedDataOutputStream(CMSOutputConnector out, Vector signers,
       Vector certificates, Vector crls, ASN1ObjectID contentType)
							throws AlgorithmIdentifierException
  {
    // Unlike the OutputStream form, this one defaults createExternalSignatures to true.
    this(out, signers, certificates, crls, contentType, true);
  }

  /**
   * Constructor for a <code>CMSSignedDataOutputStream</code>
   * object.
   * @param out
   *	The CMSOutputConnector to wrap
   * @param signers
   *	List of signer information specifications.  Each element of the
   *	list is an instance of <code>CMSSignerInfoSpec</code>.
   * @param certificates
   *	Certificates that can be used to verify the signatures.
   *	Use null if no certificates are being "distributed" here.
   * @param crls
   *	Optional certificate revocation lists that can be used to verify
   *	the signatures.
   *	Use null if none are being "distributed" here.
   * @param contentType
   *	the detached content's <code>ASN1ObjectID</code> content type (as 
   *	indicated in RFC 2630 as "id-data").	
   * @param createExternalSignatures
   *    indicate whether this is an external signature operation.
   * @exception AlgorithmIdentifierException if a signer's digest
   *	algorithm is not supported.
   */
  public CMSSignedDataOutputStream(CMSOutputConnector out, Vector signers,
       Vector certificates, Vector crls, ASN1ObjectID contentType,
       boolean createExternalSignatures) 
                                   throws AlgorithmIdentifierException
  {
    // Writes go to the connector's stream. The connector supplies any outer wrapping, and
    // terminate calls terminate on that stream.
    super(out.getOutputStream());
    this.signers = signers;
    this.certificates = certificates;
    this.crls = crls;	
    this.contentType = contentType;
    this.createExternalSignatures = createExternalSignatures;
    this.writingToConnector = true;
    initializeDigestTable();
  }

  /**
   * signers must be non-null. An empty list gives an empty table. Duplicate algorithms reuse the
   * first digest created, so table keys rely on AlgorithmIdentifier equality.
   */
  private void initializeDigestTable() throws AlgorithmIdentifierException
  {
    AlgorithmIdentifier digestAlgID;
    Enumeration enumeration;

    digestTable = new Hashtable();
    for (enumeration = signers.elements(); enumeration.hasMoreElements();)
    {
      digestAlgID = ((CMSSignerInfoSpec)
				     enumeration.nextElement()).getDigestAlgID();
      if (digestTable.get(digestAlgID) == null)
      {
        // An unsupported algorithm throws AlgorithmIdentifierException here, which escapes the
        // constructor.
        digestTable.put(digestAlgID,MessageDigest.getInstance(digestAlgID));
      }
    }
  }

  private void ensurePrefaceOutput() throws IOException
  {
    ASN1Set digestSet;
    Enumeration enumeration;

    if (!prefaceOutput)
    {
          // Output the outer contentType indicating "signedData"
      if (!writingToConnector)
      {
        // SEQUENCE (tag 16) with the signedData OID, then a context [0] header. Both are closed
        // later by end-of-contents markers in terminate.
        ASN1Utils.outputHeader(out, 16, 0);
        CMS.id_signedData.output(out);
        ASN1Utils.outputHeader(out, 0, 128);
      }

          // Prefix of version/digest algs/content type
      ASN1Utils.outputHeader(out, 16, 0);

          // Determine if we need to use version 3 or 1
      boolean version1OK = true;
      // Version is 1 only when no signer uses SPKI, every certificate is X509, and the content
      // type is id-data. Otherwise it is 3.
      if (signers != null)
        for (enumeration = signers.elements(); enumeration.hasMoreElements() &&
             version1OK; )
          if (((CMSSignerInfoSpec)enumeration.nextElement()).isSPKI())
            version1OK = false;
      if (certificates != null)
        for (enumeration = certificates.elements(); enumeration.hasMoreElements() &&
           version1OK; ) {
           if (!(((Certificate)enumeration.nextElement()) instanceof X509))
            version1OK = false;
        }
      // contentType must be non-null here.
      if (!contentType.equals(CMS.id_data))
        version1OK = false;
      if (version1OK)
        ASN1Integer.outputValue(out, 1);
      else
        ASN1Integer.outputValue(out, 3);

      // digestAlgorithms comes from the table keys, so each algorithm appears once, in Hashtable
      // order.
      digestSet = new ASN1Set(digestTable.keys());
      digestSet.setEncodingType(0);
      digestSet.output(out);
      content_out = new CIOutputStream(out, contentType, createExternalSignatures);
      // The flag is true only when at least one signer is present.
      content_out.writeInitial(!(signers == null || signers.size() <= 0)); 
      prefaceOutput = true;
    } 
  }

  /**
   * Writes certificates [0], crls [1] and the signerInfos SET after the content. The table digests
   * must already be finished by terminate.
   */
  private void writeSDBodyFinal() throws IOException
  {
    AttributeSet authenticatedAttributes;
    byte[] sig;
    Enumeration enumeration;
    CMSSignerInfoSpec signerInfoSpec;
    PrivateKey signerKey;
    CMSSignerInfo signerInfo;
    MessageDigest digest;

    if (certificates != null)
    {
      // A null list omits the field entirely. An empty list writes an empty [0].
      ASN1Utils.outputHeader(out, 0, 128);
      for (enumeration = certificates.elements(); enumeration.hasMoreElements(); )
        ((ASN1Object)enumeration.nextElement()).output(out);
      ASN1Utils.outputEndOfContents(out);
    }
    if (crls != null)
    {
      ASN1Utils.outputHeader(out, 1, 128);
      for (enumeration = crls.elements(); enumeration.hasMoreElements(); )
        ((CRL)enumeration.nextElement()).output(out);
      ASN1Utils.outputEndOfContents(out);
    }

      // output signerInfos
    ASN1Utils.outputHeader(out, 17, 0);
    // signers must be non-null here, even though the version check tolerates null.
    for (enumeration = signers.elements(); enumeration.hasMoreElements(); )
    {
      signerInfoSpec = (CMSSignerInfoSpec)enumeration.nextElement();
      digest = (MessageDigest)digestTable.get(signerInfoSpec.getDigestAlgID());
      authenticatedAttributes = signerInfoSpec.getAuthenticatedAttributes();
      // For id-data without authenticated attributes, the content digest is signed directly.
      // Otherwise contentType and messageDigest attributes are added, and the digest of the
      // encoded attributes is signed.
      if (contentType.equals(CMS.id_data) && authenticatedAttributes == null)
        sig = digest.getDigestBits();
      else
      {
        if (authenticatedAttributes == null)
          authenticatedAttributes = new AttributeSet();
        else
          authenticatedAttributes = (AttributeSet) authenticatedAttributes.clone();
        authenticatedAttributes.addAttribute(CMS.id_contentType, contentType);
        authenticatedAttributes.addAttribute(CMS.id_messageDigest,
          new ASN1OctetString(digest.getDigestBits()));
        try
        {
          // A fresh instance is needed because the table digest is shared with other signers and
          // already holds the content digest.
          digest = MessageDigest.getInstance(signerInfoSpec.getDigestAlgID());
          sig = digest.computeDigest(Utils.toBytes(authenticatedAttributes));
        }
        catch (AlgorithmIdentifierException e)
        {
          // Wrapped because the write and terminate paths declare only IOException.
          throw new IOException(e.toString());
        }
      }
      signerKey = signerInfoSpec.getSignerKey();
      if (signerInfoSpec.getDigestEncryptionAlgID().
                              equals(AlgID.rsaEncryption))
      {
        // For rsaEncryption the hash is wrapped in a DigestInfo before signing. Other algorithms
        // sign the bare hash.
        sig = Utils.toBytes(new DigestInfo(signerInfoSpec.getDigestAlgID(), sig));
      }
      try {
        Signature signer = Signature.getInstance(signerKey);
        // The hash is computed above, so the signer is given the value rather than the data.
        signer.setHash(sig);
        sig = signer.sign();
      } catch (SignatureException se) {
        throw new OutputGenerationException(se);
      }
      // Non-SPKI signers are identified by getIASN(). SPKI signers use getSPKI() (64 or 160 bits),
      // which is why the preface switches to version 3 for them.
      if (!signerInfoSpec.isSPKI())
      {
        signerInfo = new CMSSignerInfo(signerInfoSpec.getIASN(),
          signerInfoSpec.getDigestAlgID(),
          signerInfoSpec.getDigestEncryptionAlgID(),
          authenticatedAttributes,
          signerInfoSpec.getUnauthenticatedAttributes(), sig);
      }
      else
      {
        signerInfo = new CMSSignerInfo(signerInfoSpec.getSPKI(),
          signerInfoSpec.getDigestAlgID(),
          signerInfoSpec.getDigestEncryptionAlgID(),
          authenticatedAttributes,
          signerInfoSpec.getUnauthenticatedAttributes(), sig);
      }
      signerInfo.output(out);
    }
    ASN1Utils.outputEndOfContents(out);
  }

  /**
   * Terminate the content of this stream and finish out the structure.
   * Once terminated, only the <code>close()</code> method can be
   * called on the stream.
   */
  public void terminate() throws IOException
  {
    Enumeration enumeration;

    // Must run before writeSDBodyFinal, which reads getDigestBits from these digests.
    for (enumeration = digestTable.elements(); enumeration.hasMoreElements(); )
      ((MessageDigest)enumeration.nextElement()).computeCurrent();
    // Writes the prefix even when no content was written, so an empty stream still yields a
    // complete structure.
    ensurePrefaceOutput();
    content_out.writeFinal();
    writeSDBodyFinal();

      // close the SignedData structure and, if not connected, the outer wrapper
    ASN1Utils.outputEndOfContents(out);
    // Three markers close SignedData, [0] and the ContentInfo SEQUENCE. In connector mode, out
    // must be a CMSOutputStream for the cast.
    if (!writingToConnector) 
    {
      ASN1Utils.outputEndOfContents(out);
      ASN1Utils.outputEndOfContents(out);
    }
    else
      ((CMSOutputStream)out).terminate();
    // Only close checks this flag. Calling terminate twice would write the trailer again.
    terminated = true;
  }

  /**
   * Write the specified byte to this output stream.
   */
  public void write(int b) throws IOException
  {
    Enumeration enumeration;

    // Every content byte goes into every digest before reaching the content stream.
    for (enumeration = digestTable.elements(); enumeration.hasMoreElements(); )
      ((MessageDigest)enumeration.nextElement()).update((byte)b);
    ensurePrefaceOutput();
    content_out.write(b);
  }

  /**
   * Write len bytes from the specified byte array 
   * starting at offset off to this output stream.
   */
  public void write(byte b[], int off, int len)
    throws IOException
  {
    Enumeration enumeration;

    for (enumeration = digestTable.elements(); enumeration.hasMoreElements(); )
      ((MessageDigest)enumeration.nextElement()).update(b, off, len);
    ensurePrefaceOutput();
    content_out.write(b, off, len);
  }

  /**
   * Close this output stream and releases any system resources 
   * associated with the stream, terminating it first if needed.
   */
  public void close() throws IOException
  {
    // Ensures close always produces a finished structure before the underlying stream is closed.
    if (!terminated)
      terminate();
    super.close();
  }

  /**
   * Same constant as the connector, regardless of the inner content type.
   */
  public ASN1ObjectID getExposedContentType()
  {
    return CMS.id_signedData;
  }
}
