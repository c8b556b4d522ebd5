/*
 * Decodes a CMS EnvelopedData stream lazily, for a recipient given either as a certificate plus
 * private key or as a key encryption key. The first call to read, skip, available or a header
 * getter runs ensureReadInitial. That parses the optional ContentInfo wrapper, the version, any
 * originator info and the RecipientInfos set, recovers the content-encryption key for our
 * recipient and opens an ECIInputStream over the encrypted content. Reads then pass straight to
 * that stream. When it returns -1, or when terminate or getUnprotectedAttribs is called,
 * ensureTerminated drains what is left, parses the optional [1] attributes and closes the nested
 * structures. The readInitial and terminated flags make each phase run at most once.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.CipherException;
import oracle.security.crypto.core.InvalidKeyException;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.core.SymmetricKey;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * This class provides the functionality to decode a CMS EnvelopedData Object
 * for a recipient identified either by a private key and certificate or by a
 * key encryption key.
 */
public class CMSEnvelopedDataInputStream extends CMSInputStream
{
    /**
     * True for the connector constructors, whose stream begins directly at the EnvelopedData
     * SEQUENCE; ci_in and cic_in are then never assigned and must not be terminated.
     */
    private final boolean readingFromConnector;
    /**
     * Only the certificate constructors set this and the IASN/SPKI fields; only the other two
     * constructors set keyEncryptionKey.
     */
    private PrivateKey recipientPrivateKey;
    private SymmetricKey keyEncryptionKey;
    private IssuerAndSerialNo recipientIASN;

    // data is the default enclosed content type
    private ASN1ObjectID enclosedContentType = CMS.id_data;

    private OriginatorInfo origInfo;
    private AttributeSet unprotectedAttribs;
    private ASN1Integer version;

    /**
     * Two SPKI-based identifiers derived from the recipient certificate, matched against a
     * key-transport entry's SPKI by comparing hex strings.
     */
    private byte[] recipientSPKI64;
    private byte[] recipientSPKI160;
    
    private boolean readInitial = false;
    private boolean terminated = false;

    /**
     * Nested readers, outermost first: ContentInfo SEQUENCE, its [0] content, then the
     * EnvelopedData SEQUENCE that all later parsing reads from.
     */
    private ASN1ConstructedInputStream ci_in;
    private ASN1ConstructedInputStream cic_in;
    private ASN1ConstructedInputStream ed_in;

    /**
     * Decrypting reader over EncryptedContentInfo, created as the last step of ensureReadInitial;
     * every read goes through it.
     */
    private ECIInputStream eci_in;

    public CMSEnvelopedDataInputStream(
      InputStream in, PrivateKey recipientPrivateKey, X509 recipientCertificate)
    {
        super(in);
        this.recipientPrivateKey = recipientPrivateKey;
        this.recipientIASN = new IssuerAndSerialNo(recipientCertificate);
        this.recipientSPKI64 = CMSUtils.generateSPKI64(recipientCertificate);
        this.recipientSPKI160 = CMSUtils.generateSPKI160(recipientCertificate);
        this.readingFromConnector = false;
    }

    public CMSEnvelopedDataInputStream(
      CMSInputConnector ic, PrivateKey recipientPrivateKey, X509 recipientCertificate)
    {
        super(ic.getInputStream());
        this.recipientPrivateKey = recipientPrivateKey;
        this.recipientIASN = new IssuerAndSerialNo(recipientCertificate);
        this.recipientSPKI64 = CMSUtils.generateSPKI64(recipientCertificate);
        this.recipientSPKI160 = CMSUtils.generateSPKI160(recipientCertificate);
        this.readingFromConnector = true;
    }

    public CMSEnvelopedDataInputStream(
      InputStream in, SymmetricKey keyEncryptionKey)
    {
        super(in);
        this.keyEncryptionKey = keyEncryptionKey;
        this.readingFromConnector = false;
    }

    public CMSEnvelopedDataInputStream(
      CMSInputConnector ic, SymmetricKey keyEncryptionKey)
    {
        super(ic.getInputStream());
        this.keyEncryptionKey = keyEncryptionKey;
        this.readingFromConnector = true;
    }

    private void ensureReadInitial() throws IOException
    {
      if (!readInitial)
      {
        // If we're not reading from a connector, then
        // the input stream is wrapped in the CMS ContentInfo
        // structure - parse that and throw exception if
        // we read non-CMS data

        if (!readingFromConnector)
        {
          // Wrapper form: ContentInfo ::= SEQUENCE { contentType OID, [0] content }, so the OID
          // must be envelopedData before going further.
          ci_in = new ASN1SequenceInputStream(this.in);
          ASN1ObjectID contentType = new ASN1ObjectID(ci_in);
          if (!CMS.id_envelopedData.equals(contentType))
            throw new InvalidInputException("Content-type 'envelopedData' expected.");

          cic_in = new ASN1ConstructedInputStream(ci_in, 0);

          ed_in = new ASN1SequenceInputStream(cic_in);
        }
        else
        {
          ed_in = new ASN1SequenceInputStream(this.in);
        }

        // read version - 0 or 2 expected
        version = new ASN1Integer(ed_in);
        // Any other version value, e.g. 1 or 3, stops parsing before recipients are examined.
        if (!(version.equals(0) || version.equals(2)))
        {
          throw new VersionException("Expected Version 0 or 2 but Got " + version.getValue());
        }

        // optional originator info [0], read as a SEQUENCE
        if (ed_in.getCurrentTag() == 0)
        {
          // Tag 0 here is an implicitly tagged originator info; retagging it as 16 lets
          // OriginatorInfo parse it as an ordinary SEQUENCE.
          ed_in.setCurrentTag(16);
          origInfo = new OriginatorInfo(ed_in);
        }

        SymmetricKey contentEncryptionKey = null;

        try
        {
          boolean recipientFound = false;

          // Note that there may be multiple recipientinfo objects.
          // Upon finding one intended for our recipient, we stop scanning.
          ASN1SetInputStream recipientinfo_in = new ASN1SetInputStream(ed_in);

          while (recipientinfo_in.hasMoreData())
          {
            CMSRecipientInfo recipientInfo = CMSRecipientInfo.inputInstance(recipientinfo_in);
            if (recipientInfo instanceof CMSKeyTransRecipientInfo)
            {
              CMSKeyTransRecipientInfo keyTransInfo = (CMSKeyTransRecipientInfo)recipientInfo;
              // With no SPKI, the entry names its recipient by issuer and serial number, which is
              // compared with the IASN built from our certificate.
              if (keyTransInfo.getSPKI() == null)
              {
                // recipientPrivateKey is null when the stream was built with a key encryption key,
                // so key-transport entries are then skipped even if identifiers match.
                if (keyTransInfo.getIASN().equals(this.recipientIASN) && this.recipientPrivateKey != null)
                {
                  contentEncryptionKey = keyTransInfo.getContentEncryptionKey(this.recipientPrivateKey);
                  recipientFound = true;
                }
              }
              else
              {
                // The 64 form is compared first and the 160 form only if it differs; either match
                // unwraps with the same private key.
                if (Utils.toHexString(keyTransInfo.getSPKI()).equals(Utils.toHexString(this.recipientSPKI64)))
                {
                  if (this.recipientPrivateKey != null)
                  {
                    contentEncryptionKey = keyTransInfo.getContentEncryptionKey(this.recipientPrivateKey);
                    recipientFound = true;
                  }
                }
                else if (Utils.toHexString(keyTransInfo.getSPKI()).equals(Utils.toHexString(this.recipientSPKI160)))
                {
                  if (this.recipientPrivateKey != null)
                  {
                    contentEncryptionKey = keyTransInfo.getContentEncryptionKey(this.recipientPrivateKey);
                    recipientFound = true;
                  }
                }
              }
            }
            else if (recipientInfo instanceof CMSKEKRecipientInfo)
            {
              CMSKEKRecipientInfo kekInfo = (CMSKEKRecipientInfo)recipientInfo;
              // No identifier is checked here. When a key encryption key was supplied, the first
              // KEK entry that it unwraps is used; one that fails the checksum is another's.
              if (this.keyEncryptionKey != null)
              {
                try
                {
                  // An InvalidKeyException here is swallowed so the loop goes on to the next
                  // entry; a CipherException still escapes to the outer handlers.
                  contentEncryptionKey = kekInfo.getContentEncryptionKey(this.keyEncryptionKey);
                  recipientFound = true;
                }
                catch (InvalidKeyException ike)
                {
                }
              }
            }

            // Stops at the first entry that yields a key, so later RecipientInfos are not parsed.
            if (recipientFound)
              break;
          }

          if (!recipientFound)
          {
            // Raised when the set ends without a usable entry, including when every KEK entry
            // failed to unwrap.
            throw new InvalidInputException("Recipient not found.");
          }

          // having found the right one, terminate the set
          recipientinfo_in.terminate(true);
        }
        catch (InvalidKeyException ike)
        {
          // Key, cipher and algorithm errors from an entry matched by identifier surface to
          // callers as InvalidInputException.
          throw new InvalidInputException(ike);
        }
        catch (CipherException ce)
        {
          throw new InvalidInputException(ce);
        }
        catch (AlgorithmIdentifierException aie)
        {
          throw new InvalidInputException(aie);
        }

        // Reading continues from ed_in, which is now positioned after the RecipientInfos set, at
        // EncryptedContentInfo.
        eci_in = new ECIInputStream(ed_in, contentEncryptionKey);

        readInitial = true;
      }
    }

    /**
     * Runs ensureReadInitial first, since ed_in is only assigned there, and reads what is left of
     * the content. Closes the nested structures innermost first: EnvelopedData, then [0], then
     * ContentInfo.
     */
    private void ensureTerminated() throws IOException
    {
      if (!terminated)
      {
        ensureReadInitial();
        // Unread plaintext is discarded so that ed_in moves past EncryptedContentInfo to any
        // trailing element.
        while (eci_in.read() != -1)
          ;
        if (ed_in.hasMoreData())
        {
          // following encrypted content is one object,
          // optional unprotected attribs
          if (ed_in.getCurrentTag() != 1)
          {
            // After the encrypted content only the [1] unprotected attributes are allowed; any
            // other tag is rejected.
            throw new InvalidInputException("Expected Unauthenticated Attributes[1]"
                + " but got " + ed_in.getCurrentTag());
          }

          // read the [1] attributes as a SET
          ed_in.setCurrentTag(17);
          // Same retagging trick as for originator info: [1] is read as a SET (17) of attributes.
          unprotectedAttribs = new AttributeSet(ed_in);
        }

        ed_in.terminate();

        // In connector mode the outer wrappers belong to whoever supplied the stream, so only
        // ed_in is closed here.
        if (!readingFromConnector)
        {
          cic_in.terminate();
          ci_in.terminate();
        }

        terminated = true;
      }
    }

    public void terminate() throws IOException
    {
        ensureTerminated();
    }

    /**
     * Reaching end of content (-1) triggers termination at once, so trailing attributes are parsed
     * and the enclosing structures closed without an explicit terminate call.
     */
    public int read() throws java.io.IOException
    {
      ensureReadInitial();
      int ret = eci_in.read();

      if (ret == -1)
      {
        ensureTerminated();
      }

      return ret;
    }

    public int read(byte[] b, int off, int len) throws java.io.IOException
    {
      ensureReadInitial();
      int ret = eci_in.read(b, off, len);

      if (ret == -1)
      {
        ensureTerminated();
      }

      return ret;
    }

    /**
     * Even available() forces the full header and recipient parse, which may throw
     * InvalidInputException for bad input.
     */
    public int available() throws java.io.IOException
    {
        ensureReadInitial();
        return this.eci_in.available();
    }

    /**
     * Skipping to the end does not call ensureTerminated; a later read returning -1 or terminate()
     * does.
     */
    public long skip(long n) throws java.io.IOException
    {
        ensureReadInitial();
        return this.eci_in.skip(n);
    }

    /**
     * Mark is a no-op and reset always throws.
     */
    public boolean markSupported()
    { return false; }

    public void mark(int readLimit)
    {}

    public void reset() throws java.io.IOException
    { throw new IOException("mark/reset not supported"); }

    /**
     * Version and originator info are parsed in ensureReadInitial, so header getters never consume
     * content.
     */
    public BigInteger getVersionNumber() throws IOException
    {
        ensureReadInitial();
        return this.version.getValue();
    }

    public ASN1Integer getVersion() throws IOException
    {
        ensureReadInitial();
        return this.version;
    }

    public OriginatorInfo getOrginatorInfo() throws IOException
    {
        ensureReadInitial();
        return this.origInfo;
    }

    /**
     * Attributes follow the content, so calling this before reading everything discards the unread
     * plaintext.
     */
    public AttributeSet getUnprotectedAttribs() throws IOException
    {
        ensureTerminated();
        return this.unprotectedAttribs;
    }

    /**
     * Reported from the EncryptedContentInfo header as parsed by eci_in.
     */
    public ASN1ObjectID getEnclosedContentType() throws IOException
    {
        ensureReadInitial();
        return this.eci_in.getContentType();
    }

    public AlgorithmIdentifier getContentEncryptionAlgID() throws IOException
    {
        ensureReadInitial();
        return this.eci_in.getContentEncryptionAlgID();
    }
}
