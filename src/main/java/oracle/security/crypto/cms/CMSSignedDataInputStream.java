package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.core.MessageDigest;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
  Cryptographic Message Syntax 'signed-data' Input Stream.
 *
  The encapsulated content of a 'signed-data' object is digested
  as it is read.  <code>terminate()</code> finishes reading the
  object when reading is complete.
 *
 */
public class CMSSignedDataInputStream extends CMSInputStream {

  /**
   * Null when the field is absent. It is filled only by ensureTerminated.
   */
  private Vector certificates;
  private Vector crls;
  private Hashtable sigTable;
  /**
   * Maps each declared AlgorithmIdentifier to a running MessageDigest. Every content byte read is
   * fed to all of them.
   */
  private Hashtable digestTable;
  /**
   * Reading happens in two phases. readInitial covers everything before the content, and
   * terminated covers everything after it.
   */
  private boolean terminated = false;
  private boolean readInitial = false;
  private ASN1ObjectID encapContentType;
  private ASN1Integer version;
  private ASN1ConstructedInputStream ci_in;
  private ASN1ConstructedInputStream cic_in;
  private ASN1ConstructedInputStream sd_in;
  private CIInputStream content_in;
  /**
   * When true, the outer ContentInfo wrapper was already consumed, so ci_in and cic_in stay null
   * and are never terminated.
   */
  private boolean readingFromConnector;

  /**
   * Constructor for a CMSSignedData Input Stream
   *
   * @param in The input stream for the object
   */
  public CMSSignedDataInputStream(InputStream in) {
    super(in);
    readingFromConnector = false; 
  }

  /**
   * Constructor for a CMSSignedData Input Stream
   *
   * @param conn The input connector for the object
   */
  public CMSSignedDataInputStream(CMSInputConnector conn) {
    super(conn.getInputStream());
    readingFromConnector = true;
  }

  /**
   * Runs on first use. The order is ContentInfo sequence and OID, explicit [0], SignedData
   * sequence, version, digest set, then the start of the content.
   */
  private void ensureReadInitial() throws IOException {
    if (!readInitial) {
      if (!readingFromConnector) {
        ci_in = new ASN1SequenceInputStream(in);
        if (!CMS.id_signedData.equals(new ASN1ObjectID(ci_in)))
          throw new InvalidInputException(
           "Content-type 'id-signedData' expected.");
        cic_in = new ASN1ConstructedInputStream(ci_in, 0);
        sd_in = new ASN1SequenceInputStream(cic_in);
      } else {
        sd_in = new ASN1SequenceInputStream(in);
      }
      version = new ASN1Integer(sd_in);
      if(!(version.equals(1)||version.equals(3)))
        throw new VersionException("Expected Version 1 or 3 but got " + 
                                   version.getValue());
      digestTable = new Hashtable();
      try {
        ASN1SetInputStream digs_in = new ASN1SetInputStream(sd_in);
        while (digs_in.hasMoreData()) {
          AlgorithmIdentifier aid = new AlgorithmIdentifier(digs_in);
          // A repeated algorithm identifier gets only one digest.
          if (digestTable.get(aid) == null) {
            digestTable.put(aid, MessageDigest.getInstance(aid));
          }
        }
        digs_in.terminate();
      } catch (AlgorithmIdentifierException e) {
        // A digest that cannot be instantiated could never be checked, so the input is rejected.
        throw new InvalidInputException("Unrecognized algorithm identifier " +
                                        "or invalid parameters");
      }

      content_in = new CIInputStream(sd_in);
      encapContentType = content_in.getContentType();
      readInitial = true;
    }
  }

  /**
   * Valid only once the content has been fully read, because sd_in must sit past the encapsulated
   * content. read() calls this at end of content, and terminate() drains the content first.
   */
  private void ensureTerminated() throws IOException {
    if (!terminated) {
      // implicit [0] certificates, re-tagged as a SET (17)
      if (sd_in.getCurrentTag() == 0) {
        sd_in.setCurrentTag(17);

        certificates = new Vector();
        ASN1SetInputStream certs_in = new ASN1SetInputStream(sd_in);

        while (certs_in.hasMoreData()) {
          certificates.addElement(new X509(certs_in));
        }
        certs_in.terminate();
      }
      // implicit [1] crls, re-tagged as a SET (17)
      if (sd_in.getCurrentTag() == 1) {
        sd_in.setCurrentTag(17);

        crls = new Vector();
        ASN1SetInputStream crls_in = new ASN1SetInputStream(sd_in);

        while (crls_in.hasMoreData()) {
          crls.addElement(new CRL(crls_in));
        }
        crls_in.terminate();
      }
      // signerInfos is mandatory, so running out of data after certificates and CRLs is an error.
      if (!sd_in.hasMoreData()) {
        throw new InvalidInputException("Unexpected end of stream");
      }

      sigTable = new Hashtable();
      ASN1SetInputStream sigs_in = new ASN1SetInputStream(sd_in);

      while (sigs_in.hasMoreData()) {
        CMSSignerInfo si = new CMSSignerInfo(sigs_in);
        // An SPKI identifier takes precedence over IASN as the table key.
        if (si.getSPKI()!=null) {
          sigTable.put(Utils.toHexString(si.getSPKI()), si);
        } else if (si.getIASN()!=null) {
          sigTable.put(si.getIASN(), si);
        } else {
          throw new InvalidInputException(
            "Signer Identifier must be IASN or SPKI");
        }
      }
      sigs_in.terminate();
      sd_in.terminate();
      // The outer streams exist only when this stream parsed the ContentInfo itself.
      if (!readingFromConnector) {
        cic_in.terminate();
        ci_in.terminate();
      }
      // Each digest is finalised only after the whole content has passed through read().
      Enumeration digests = digestTable.elements();
      while (digests.hasMoreElements()) {
        ((MessageDigest) digests.nextElement()).computeCurrent();
      }
      terminated = true;
    }
  }

  /**
   * Returns the Content type of the signed body in the stream.
   *
   * @return - ObjectID of the encapsulated content type.
   */
  public ASN1ObjectID getEnclosedContentType() throws IOException {
    ensureReadInitial();

    return encapContentType;
  }

  /**
   * Return an enumeration of the content signer infos.
   *
   * @return - <code>Enumeration</code> containing this stream's
   *           signer infos.
   */
  public Enumeration signers() throws IOException {
    ensureTerminated();

    return sigTable.elements();
  }

  /**
   * Request the certificates enclosed within this stream.
   *
   * @return - A Vector of <code>Certificate</code> objects
   *           decoded from the stream, or <code>null</code> if the
   *           object contains no certificates field.
   */
  public Vector getCertificates() throws IOException {
    ensureTerminated();

    return certificates;
  }

  /**
   * Get the CRLs enclosed by this stream.
   *
   * @return A <code>Vector</code> of <code>CRL</code> objects
   *         enclosed in this stream, or <code>null</code> if there are none.
   */
  public Vector getCRLs() throws IOException {
    ensureTerminated();

    return crls;
  }

  /**
   * Obtain the <code>CMSSignerInfo</code> for a specific signer.
   *
   * @param cert - The certificate to search for.
   *
   * @return The <code>CMSSignerInfo</code> object associated with the
   *         specified signer.
   *
   * @throws UnknownSignerException if the signer was not represented
   *                                       in this SignedDataInputStream.
   */
  public CMSSignerInfo getSignerInfo(X509 cert) throws UnknownSignerException {
    // sigTable is null until ensureTerminated has run. The lookup order is IASN, then the 64-bit
    // SPKI, then the 160-bit SPKI.
    if (sigTable == null)
      throw new UnknownSignerException("Signer infos not read yet");
    CMSSignerInfo si = 
      (CMSSignerInfo) sigTable.get(new IssuerAndSerialNo(cert));
  
    if (si == null) {
      si = (CMSSignerInfo) 
        sigTable.get(Utils.toHexString(
          CMSUtils.generateSPKI64(cert)));
    }
    if (si == null) {
      si = (CMSSignerInfo)
        sigTable.get(Utils.toHexString(
          CMSUtils.generateSPKI160(cert)));
    }
    if (si == null) {
      throw new UnknownSignerException("Specified signer could not be found");
    }
    return si;
  }

  /**
   * Verify the signature of a specific signer.  If the signature cannot
   * be verified, <code>AuthenticationException</code> is thrown.
   *
   * Input must have been read before the call to
   * <code>verifySignature</code>.
   *
   * @param cert - The certificate of the signer of the content to verify.
   *
   * @throws AuthenticationException if signature cannot be verified.
   * @throws UnknownSignerException if the signer was not represented
   *                                       in this SignedDataInputStream.
   */
  public void verifySignature(X509 cert)
                throws AuthenticationException, UnknownSignerException {
    // The header must have been read. Finishing the trailer here turns an IOException into an
    // authentication failure.
    if (!readInitial) {
      throw new AuthenticationException("No input read");
    }
    try {
      ensureTerminated();
    } catch (IOException e) {
      throw new AuthenticationException("Not at end of stream");
    }
    CMSSignerInfo si = getSignerInfo(cert);
    // The signer's digest must be one declared in the header; otherwise no running digest exists.
    MessageDigest md = (MessageDigest) digestTable.get(si.getDigestAlgID());
  
    if (md == null) {
      throw new AuthenticationException("Message digest algorithm was "
                                      + "not declared.");
    }
    si.verifySignature(md.getDigestBits(), encapContentType,
                       cert.getPublicKey());
  }

  /**
   * Read a byte from the input stream. Call <code>terminate</code> when
   * the body has been read completely.
   *
   * @return return The byte of data read.
   */
  public int read() throws IOException {
    int data;

    ensureReadInitial();
    // -1 marks the end of content and triggers reading the trailer. Any other byte is fed to every
    // digest.
    if ((data = content_in.read()) == -1) {
      ensureTerminated();
    } else {
      Enumeration md = digestTable.elements();

      while (md.hasMoreElements()) {
        ((MessageDigest) md.nextElement()).update((byte) data);
      }
    }
    return data;
  }

  /**
   * Read a block of bytes from the input stream. Call
   * <code>terminate</code> when the body has been read completely.
   *
   * @param buf - A byte array for input.
   * @param off - The offset in the array to place input.
   * @param len - The amount of input bytes to read.
   */
  public int read(byte[] buf, int off, int len) throws IOException {
    int bytes;

    ensureReadInitial();
    // Only the bytes actually read are digested, not len.
    if ((bytes = content_in.read(buf, off, len)) == -1) {
      ensureTerminated();
    } else {
      Enumeration md = digestTable.elements();
        
      while (md.hasMoreElements()) {
        ((MessageDigest) md.nextElement()).update(buf, off, bytes);
      }
    }
    return bytes;
  }

  /**
   * Returns the number of bytes currently available from the encapsulated
   * content stream.
   *
   * @return The number of available bytes.
   */
  public int available() throws IOException {
    ensureReadInitial();
    return content_in.available();
  }

  /**
   * Not implemented for this Input Stream.
   *
   * @throws IOException
   */
  public long skip(long n) throws IOException {
    // Skipped bytes would bypass the digests, so skipping is refused.
    throw new IOException("Skip not implemented.");
  }

  /**
   * Unmarkable.
   *
   * @return Always false.
   */
  public boolean markSupported() {
    return false;
  }

  /**
   * Not implemented for this Input Stream.
   *
   */
  public void mark(int limit) {
  }

  /**
   * Not implemented for this Input Stream.
   *
   * @throws IOException
   */
  public void reset() throws IOException {
    throw new IOException("mark/reset not supported");
  }

  /**
   * Clean up this stream.  Finish reading/digesting if necessary.
   */
  public void terminate() throws IOException {
    if (!terminated) {
      ensureReadInitial();
      // The rest of the content must be consumed before the trailer fields can be parsed.
      content_in.ensureTerminated();
      ensureTerminated();
    }
  }
    
  /**
   * Get the BigInteger representation of the CMS object's version number.
   *
   * @return The BigInteger representation of the version number.
   */
  public java.math.BigInteger getVersionNumber() throws IOException {
    ensureReadInitial();
    return version.getValue();
  }

  /**
   * Get the ASN1Integer representation of the CMS object's version number.
   *
   * @return The ASN1Integer representation of the version number.
   */
  public ASN1Integer getVersion() throws IOException {
    ensureReadInitial();
    return version;
  }

  public Enumeration getDigestAlgIDs() throws IOException {
    ensureReadInitial();
    return digestTable.keys();
  }
}
