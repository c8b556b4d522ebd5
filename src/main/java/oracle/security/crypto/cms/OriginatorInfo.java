/*
 * Collects the certificates and CRLs of a CMS originator info and converts them to and from a
 * SEQUENCE with an optional [0] set of certificates followed by an optional [1] set of CRLs. Both
 * lists start null and are created when the first element is added, whether by an add method or
 * during parsing, so a null list means no element was seen. Each add method clears the cached
 * encoding that toASN1Sequence builds for output and length.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.X509;

public class OriginatorInfo implements ASN1Object {

	public OriginatorInfo() {
	}
	
	/**
	 * The vectors are stored as given, not copied, and either one may be null to leave that set
	 * out.
	 */
	public OriginatorInfo(Vector certChoices, Vector certLists) {
		this.certChoices = certChoices;
		this.certLists = certLists;
		contents = null;
	}
	
	public OriginatorInfo(InputStream inputStream) throws IOException {
		input(inputStream);
		contents = null;
	}
	
	public void addCertificate(X509 certificate) {
		if (certChoices == null)
			certChoices = new Vector();
		certChoices.addElement(certificate);
		contents = null;
	}
	
	/**
	 * Appends each element of the vector in order. The vector must not be null, and element types
	 * are not checked here.
	 */
	public void addCertificate(Vector certificates) {
		if (certChoices == null)
			certChoices = new Vector();
		for (int i = 0, currentEnd = certificates.size(); i < currentEnd; i++)
			certChoices.addElement(certificates.elementAt(i));
		contents = null;
	}
	
	public void addCRL(CRL crl) {
		if (certLists == null)
			certLists = new Vector();
		certLists.addElement(crl);
		contents = null;
	}
	
	public void addCRL(Vector vector) {
		if (certLists == null)
			certLists = new Vector();
		for (int i = 0, currentEnd = vector.size(); i < currentEnd; i++)
			certLists.addElement(vector.elementAt(i));
		contents = null;
	}
	
	/**
	 * Returns the stored vector itself, or null when no certificate has been added or read.
	 */
	public Vector getCertificateSet() {
		return certChoices;
	}
	
	public Vector getCertificateRevocationLists() {
		return certLists;
	}
	
	/**
	 * Parsed elements are appended to any lists already held. Each optional part is recognised by
	 * its context tag and then retagged as a SET (17) so the set reader accepts the implicit
	 * tagging. The [0] part is looked for only before the [1] part.
	 */
	public void input(InputStream inputStream) throws IOException {
		ASN1SequenceInputStream sequenceStream = new ASN1SequenceInputStream(inputStream);
		// [0] IMPLICIT certificates, read as a SET (tag 17)
		if (sequenceStream.hasMoreData() && sequenceStream.getCurrentTag() == 0) {
			sequenceStream.setCurrentTag(17);
			ASN1SetInputStream setStream = new ASN1SetInputStream(sequenceStream);
			while (setStream.hasMoreData()) {
				if (certChoices == null)
					certChoices = new Vector();
				certChoices.addElement(new X509(setStream));
			}
			setStream.terminate();
		}
		// [1] IMPLICIT CRLs, read as a SET (tag 17)
		if (sequenceStream.hasMoreData() && sequenceStream.getCurrentTag() == 1) {
			sequenceStream.setCurrentTag(17);
			ASN1SetInputStream setStream = new ASN1SetInputStream(sequenceStream);
			while (setStream.hasMoreData()) {
				if (certLists == null)
					certLists = new Vector();
				certLists.addElement(new CRL(setStream));
			}
			setStream.terminate();
		}
		sequenceStream.terminate();
	}
	
	public void output(OutputStream outputStream) throws IOException {
		toASN1Sequence().output(outputStream);
	}
	
	public int length() {
		return toASN1Sequence().length();
	}
	
	/**
	 * Each non-null list is passed to ASN1GenericConstructed with tag 0 or 1. A null list is left
	 * out, while an empty but non-null list is still written.
	 */
	private ASN1Sequence toASN1Sequence() {
		if (contents == null) {
			contents = new ASN1Sequence();
			if (certChoices != null)
				contents.addElement(new ASN1GenericConstructed(certChoices, 0));
			if (certLists != null)
				contents.addElement(new ASN1GenericConstructed(certLists, 1));
		}
		return contents;
	}
	
	private Vector certChoices;
	private Vector certLists;
	private ASN1Sequence contents = null;
	
}
