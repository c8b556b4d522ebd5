package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.Cipher;
import oracle.security.crypto.core.CipherException;
import oracle.security.crypto.core.InvalidKeyException;
import oracle.security.crypto.core.Padding;
import oracle.security.crypto.core.SymmetricKey;
import oracle.security.crypto.core.SymmetricKeyGenerator;
import oracle.security.crypto.util.OutputGenerationException;

/**
 * An output stream to generate a CMS EnvelopedData Object that encapsulates
 * another encoded Object's content.
 */
public class CMSEnvelopedDataOutputStream extends CMSOutputStream
{
    private ASN1ObjectID enclosedContentType;
    private Cipher cipher;
    private AlgorithmIdentifier contentEncryptionAlgID;
    private ECIOutputStream content_out;

    /**
     * When true, no ContentInfo wrapper is written, and terminate also terminates the wrapped
     * connector stream.
     */
    private boolean writingToConnector;

    private Vector recipients;
    /**
     * One content key is generated per instance and wrapped separately for every recipient.
     */
    private SymmetricKey contentEncryptionKey;

    private boolean terminated = false;
    private boolean writeContent;

    private OriginatorInfo origInfo;
    private AttributeSet unprotectedAttribs;

    /**
     * The header is written lazily, on the first write or on terminate, so construction itself
     * writes nothing.
     */
    private boolean prefaceOutput = false;

    /**
     * instantiate a CMSEnvelopedDataOutputStream with no unprotected
     * attributes
     *
     * @param out the stream to write to.
     * @param cea the algorithm to use for content encryption.
     * @param recipients the recipient info specs of the recipients
     */
    public CMSEnvelopedDataOutputStream(
        OutputStream out,
        AlgorithmIdentifier cea,
        Vector recipients) throws AlgorithmIdentifierException
    {
        this(out, CMS.id_data, cea, recipients, true, null, null);
    }

    /**
     * instantiate a CMSEnvelopedDataOutputStream with no unprotected
     * attributes. Also specify the content type of the data
     *
     * @param out the stream to write to.
     * @param contentType the enclosed content type
     * @param cea the algorithm to use for content encryption.
     * @param recipients the recipient info specs of the recipients
     */
    public CMSEnvelopedDataOutputStream(
        OutputStream out,
        ASN1ObjectID contentType,
        AlgorithmIdentifier cea,
        Vector recipients) throws AlgorithmIdentifierException
    {
        this(out, contentType, cea, recipients, true, null, null);
    }

    /**
     * instantiate a CMSEnvelopeDataOutputStream with no unprotected attributes.
     * Also choose whether to automatically include the enclosed Data with
     * the enveloped data
     *
     * @param out the stream to write to.
     * @param contentType the enclosed content type
     * @param cea the algorithm to use for content encryption.
     * @param recipients the recipient info specs of the recipients
     * @param includeContent whether to automatically include the data in output
     *
     * @exception AlgorithmIdentifierException if called with an unsupported Algorithm Identifier
     */
    public CMSEnvelopedDataOutputStream(
        OutputStream out,
        ASN1ObjectID contentType,
        AlgorithmIdentifier cea,
        Vector recipients,
        boolean includeContent) throws AlgorithmIdentifierException
    {
        this(out, contentType, cea, recipients, includeContent, null, null);
    }

    /**
     * instantiate a CMSEnvelopeDataOutputStream with optional originator info
     * and unprotected attributes. Also choose whether to automatically include
     * the enclosed Data with the enveloped data
     *
     * @param out the stream to write to.
     * @param contentType the enclosed content type
     * @param cea the algorithm to use for content encryption.
     * @param recipients the recipient info specs of the recipients
     * @param includeContent whether to automatically include the data in output
     * @param origInfo originator info if any, or null, to be included in output
     * @param unprotectedAttribs set of unprotected attributes, if any, or null, to be included in output
     *
     * @exception AlgorithmIdentifierException if called with an unsupported Algorithm Identifier
     */
    public CMSEnvelopedDataOutputStream(
        OutputStream out,
        ASN1ObjectID contentType,
        AlgorithmIdentifier cea,
        Vector recipients,
        boolean includeContent,
        OriginatorInfo origInfo,
        AttributeSet unprotectedAttribs) throws AlgorithmIdentifierException
    {
        super(out);

        enclosedContentType = contentType;
        // Cipher setup failures are rethrown as AlgorithmIdentifierException, so the constructor
        // declares a single checked type.
        contentEncryptionKey = SymmetricKeyGenerator.getInstance(cea).generateKey();
        cipher = null;
        try
        {
        cipher = Cipher.getInstance(cea, contentEncryptionKey, Padding.PKCS5);
        }
        catch (InvalidKeyException e)
        {
          throw new AlgorithmIdentifierException(e.toString());
        }
        catch (CipherException e)
        {
          throw new AlgorithmIdentifierException(e.toString());
        }
        contentEncryptionAlgID = cea;
        this.recipients = recipients;
        writeContent = includeContent;
        this.origInfo = origInfo;
        this.unprotectedAttribs = unprotectedAttribs;
        this.writingToConnector = false;
    }

    /**
     * instantiate a CMSEnvelopedDataOutputStream
     *
     * @param out the connector to write to
     * @param contentType the enclosed content type
     * @param cea the algorithm to use for content encryption.
     * @param recipients the recipient info specs of the recipients
     * @param includeContent whether to automatically include the data in output
     *
     * @exception AlgorithmIdentifierException if called with an unsupported Algorithm Identifier
     */
    public CMSEnvelopedDataOutputStream(
        CMSOutputConnector out,
        ASN1ObjectID contentType,
        AlgorithmIdentifier cea,
        Vector recipients,
        boolean includeContent) throws AlgorithmIdentifierException
    {
        // This variant leaves origInfo and unprotectedAttribs null, so the version and trailer
        // logic treat both as absent.
        super(out.getOutputStream());

        contentEncryptionKey = SymmetricKeyGenerator.getInstance(cea).generateKey();
        this.cipher = null;
        try
        {
        	this.cipher = Cipher.getInstance(cea, contentEncryptionKey, Padding.PKCS5);
        }
        catch (InvalidKeyException e)
        {
          throw new AlgorithmIdentifierException(e.toString());
        }
        catch (CipherException e)
        {
          throw new AlgorithmIdentifierException(e.toString());
        }
        this.contentEncryptionAlgID = cea;
        this.recipients = recipients;
        this.writeContent = includeContent;
        this.enclosedContentType = contentType;
        this.writingToConnector = true;
    }

    /**
     * instantiate a CMSEnvelopedDataOutputStream
     *
     * @param out the connector to write to
     * @param contentType the enclosed content type
     * @param cea the algorithm to use for content encryption.
     * @param recipients the recipient info specs of the recipients
     * @param includeContent whether to automatically include the data in output
     * @param origInfo originator info if any, or null, to be included in output
     * @param unprotectedAttribs set of unprotected attributes, if any, or null, to be included in output
     *
     * @exception AlgorithmIdentifierException if called with an unsupported Algorithm Identifier
     */
    public CMSEnvelopedDataOutputStream(
        CMSOutputConnector out,
        ASN1ObjectID contentType,
        AlgorithmIdentifier cea,
        Vector recipients,
        boolean includeContent,
        OriginatorInfo origInfo,
        AttributeSet unprotectedAttribs) throws AlgorithmIdentifierException
    {
        super(out.getOutputStream());

        enclosedContentType = contentType;
        contentEncryptionKey = SymmetricKeyGenerator.getInstance(cea).generateKey();
        cipher = null;
        try
        {
        cipher = Cipher.getInstance(cea, contentEncryptionKey, Padding.PKCS5);
        }
        catch (InvalidKeyException e)
        {
          throw new AlgorithmIdentifierException(e.toString());
        }
        catch (CipherException e)
        {
          throw new AlgorithmIdentifierException(e.toString());
        }
        contentEncryptionAlgID = cea;
        this.recipients = recipients;
        writeContent = includeContent;
        this.origInfo = origInfo;
        this.unprotectedAttribs = unprotectedAttribs;
        this.writingToConnector = true;
    }

    /**
     * Output order is fixed: ContentInfo header and [0], EnvelopedData header, version, originator
     * info, recipient infos, then the encrypted content header.
     */
    private void ensurePrefaceOutput() throws IOException
    {
      if (!prefaceOutput)
      {
        // If not writing to a connector, then we need to wrap this in
        // the ContentInfo structure
        if (!writingToConnector)
        {
            // ContentInfo header
            ASN1Utils.outputHeader(out, 16, 0);

            CMS.id_envelopedData.output(out);

            // The ContentInfo SEQUENCE and its [0] are opened with indefinite length. terminate
            // closes both with end-of-contents markers.
            ASN1Utils.outputHeader(out, 0, 128);
        }

        // EnvelopedData header
        ASN1Utils.outputHeader(out, 16, 0);

        // Version 0, or 2 if originator info, non-IASN recipients
        // or unprotected attribs are present
        boolean v0 = true;

        // Example: one key-transport recipient identified by issuer and serial, with no originator
        // info or attributes, gives version 0. Adding a KEK recipient gives 2.
        if (this.origInfo != null)
            v0 = false;

        Enumeration recipientEnum = recipients.elements();
        // The loop stops as soon as version 2 is decided.
        while (v0 && recipientEnum.hasMoreElements())
        {
            CMSRecipientInfoSpec recipient = (CMSRecipientInfoSpec)recipientEnum.nextElement();
            if (!(recipient instanceof CMSKeyTransRecipientInfoSpec))
              v0 = false;
            else if (((CMSKeyTransRecipientInfoSpec)recipient).getSPKI() != null)
              v0 = false;
        }

        if (this.unprotectedAttribs != null)
            v0 = false;

        if (v0)
          ASN1Integer.outputValue(out, 0);
        else
          ASN1Integer.outputValue(out, 2);

        // Originator info is written with implicit tag [0], which the reader rewrites back to
        // SEQUENCE.
        if (this.origInfo != null)
        {
            ((ASN1GenericConstructed)ASN1Utils.addImplicitTag(this.origInfo, 0)).output(out);
        }

        // RecipientInfos SET header
        ASN1Utils.outputHeader(out, 17, 0);

        try
        {
          // First, iterate over the recipients and write out the Recipient Info
          Enumeration recipientInfoSpecEnum = this.recipients.elements();
          while (recipientInfoSpecEnum.hasMoreElements())
          {
            CMSRecipientInfoSpec recipientInfoSpec = (CMSRecipientInfoSpec)recipientInfoSpecEnum.nextElement();

            if (recipientInfoSpec instanceof CMSKeyTransRecipientInfoSpec)
            {
                CMSKeyTransRecipientInfoSpec keyTransRecipientInfoSpec = (CMSKeyTransRecipientInfoSpec)recipientInfoSpec;

                // The recipient is identified by issuer and serial unless an SPKI is given,
                // matching the version test above.
                if (keyTransRecipientInfoSpec.getSPKI() == null)
                {
                    CMSKeyTransRecipientInfo keyTransRecipientInfo
                        = new CMSKeyTransRecipientInfo(this.contentEncryptionKey,
                            keyTransRecipientInfoSpec.getRecipientKey(),
                            keyTransRecipientInfoSpec.getIASN(),
                            keyTransRecipientInfoSpec.getKeyEncryptionAlgID());
                    keyTransRecipientInfo.output(out);
                }
                else
                {
                    CMSKeyTransRecipientInfo keyTransRecipientInfo
                        = new CMSKeyTransRecipientInfo(this.contentEncryptionKey,
                            keyTransRecipientInfoSpec.getRecipientKey(),
                            keyTransRecipientInfoSpec.getSPKI(),
                            keyTransRecipientInfoSpec.getKeyEncryptionAlgID());
                    keyTransRecipientInfo.output(out);
                }
            }
            else if (recipientInfoSpec instanceof CMSKEKRecipientInfoSpec)
            {
                CMSKEKRecipientInfoSpec kekRecipientInfoSpec = (CMSKEKRecipientInfoSpec)recipientInfoSpec;
                // KEK recipient infos carry implicit tag [2] within the SET.
                CMSKEKRecipientInfo kekRecipientInfo
                    = new CMSKEKRecipientInfo(this.contentEncryptionKey,
                        kekRecipientInfoSpec);

                ((ASN1GenericConstructed)ASN1Utils.addImplicitTag(kekRecipientInfo, 2)).output(out);
            }
            else
            {
                // Any other spec type aborts with the EnvelopedData header already partly written.
                throw new IOException("unknown CMSRecipientInfo ");
            }
          }
        }
        catch (CipherException e)
        {
          // Key-wrapping failures are reported as OutputGenerationException.
          throw new OutputGenerationException(e);
        }
        catch (InvalidKeyException e)
        {
          throw new OutputGenerationException(e);
        }
        catch (AlgorithmIdentifierException e)
        {
          throw new OutputGenerationException(e);
        }
        // Closes the RecipientInfos SET, which was opened with indefinite length.
        ASN1Utils.outputEndOfContents(out);

        // Init the stream encryption
        content_out = new ECIOutputStream(out, cipher, enclosedContentType);
        // writeContent is passed on to ECIOutputStream, which handles the includeContent choice.
        content_out.writeInitial(writeContent);

        prefaceOutput = true;
      }
    }

    /**
     * Output the data & other various Object instances
     * that have been added to this stream.
     */
    public void terminate() throws IOException
    {
      ensurePrefaceOutput();

      // Finishes the encrypted content before the trailing attributes, which must follow it.
      content_out.writeFinal();

      // unprotectedAttributes, if present
      if (unprotectedAttribs != null)
      {
        // Unprotected attributes carry implicit tag [1], the tag the reader expects after the
        // content.
        ASN1Utils.addImplicitTag(unprotectedAttribs, 1).output(out);
      }

      // Close EnvelopedData SEQUENCE
      ASN1Utils.outputEndOfContents(out);

      // One end-of-contents closes EnvelopedData. Two more close [0] and ContentInfo when this
      // stream wrote them. Otherwise out must be a CMSOutputStream, which is terminated in turn.
      if (!writingToConnector)
      {
        // close CMS Content [0]
        ASN1Utils.outputEndOfContents(out);

        // and ContentInfo
        ASN1Utils.outputEndOfContents(out);
      }
      else
      {
        ((CMSOutputStream)out).terminate();
      }

      terminated = true;
    }

    public void write(int b) throws java.io.IOException
    {
      ensurePrefaceOutput();
      content_out.write(b);
    }

    public void write(byte[] b, int offset, int len) throws java.io.IOException
    {
      ensurePrefaceOutput();
      content_out.write(b, offset, len);
    }

    /**
     * Only close checks terminated. terminate itself writes the trailer each time it is called.
     */
    public void close() throws IOException
    {
        if ( ! terminated)
            terminate();

        super.close();
    }

    public ASN1ObjectID getExposedContentType()
    {
      // return content type = EnvelopedData
      return CMS.id_envelopedData;
    }
}
