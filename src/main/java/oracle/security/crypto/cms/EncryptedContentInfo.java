/*
 * Represents the encrypted-content part of a CMS message: a content type, the content-encryption
 * algorithm identifier and optional ciphertext. These are encoded as a SEQUENCE whose ciphertext
 * is an implicit primitive [0]. The encrypting constructors encrypt a content info's exposed
 * content with the given cipher, while the stream constructor and input parse an existing encoding
 * instead. getDecryptedContentInfo reverses the encryption with a key and rebuilds a
 * CMSContentInfo of the stored type. toASN1Sequence caches the encoding, and setEncryptedContent,
 * writeDetached and input clear that cache so that output and length reflect the latest state.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1GenericPrimitive;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.Cipher;
import oracle.security.crypto.core.CipherException;
import oracle.security.crypto.core.InvalidKeyException;
import oracle.security.crypto.core.Padding;
import oracle.security.crypto.core.SymmetricKey;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

class EncryptedContentInfo implements ASN1Object {

	EncryptedContentInfo(CMSContentInfo contentInfo, Cipher c) throws CipherException {
		this(contentInfo, c, c.getAlgID(), true);
	}
	
	EncryptedContentInfo(CMSContentInfo contentInfo, Cipher c,
			AlgorithmIdentifier contentEncryptionAlgID) throws CipherException {
		this(contentInfo, c, contentEncryptionAlgID, true);
	}
	
	EncryptedContentInfo(CMSContentInfo contentInfo, Cipher c,
			boolean writeEncryptedContent) throws CipherException {
		this(contentInfo, c, c.getAlgID(), writeEncryptedContent);
	}
	
	/**
	 * The algorithm identifier is stored as given and is not compared with the cipher. The shorter
	 * constructors pass c.getAlgID() and true for writing the ciphertext where those are not
	 * supplied.
	 */
	EncryptedContentInfo(CMSContentInfo contentInfo, Cipher c,
			AlgorithmIdentifier contentEncryptionAlgID,
			boolean writeEncryptedContent) throws CipherException {
		encryptedContent = c.encrypt(contentInfo.getExposedContent(), true);
		this.contentEncryptionAlgID = contentEncryptionAlgID;
		contentType = contentInfo.getContentType();
		this.writeEncryptedContent = writeEncryptedContent;
		contents = null;
	}
	
	EncryptedContentInfo(InputStream inputStream) throws IOException {
		input(inputStream);
	}
	
	ASN1ObjectID getContentType() {
		return contentType;
	}
	
	AlgorithmIdentifier getContentEncryptionAlgID() {
		return contentEncryptionAlgID;
	}
	
	byte[] getEncryptedContent() {
		return encryptedContent;
	}
	
	void setEncryptedContent(byte[] encryptedContent) {
		this.encryptedContent = encryptedContent;
		contents = null;
	}

	/**
	 * Detached ciphertext stays in memory but is left out of the encoding.
	 */
	void writeDetached(boolean detachedContent) {
		writeEncryptedContent = !detachedContent;
		contents = null;
	}
	
	/**
	 * Reports the ciphertext size, or "detached" when no ciphertext is held.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer("content-type '");
		buffer.append(CMSContentInfo.contentTypeName(contentType));
		buffer.append("Algorithm: " + contentEncryptionAlgID);
		buffer.append("' (");
		if (encryptedContent == null)
			buffer.append("detached");
		else {
			buffer.append(Utils.plural(encryptedContent.length, "byte"));
			buffer.append(" encrypted");
		}
		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * A new cipher is built from the stored algorithm identifier with PKCS #5 padding and is
	 * erased after decrypting. id-data plaintext becomes a data content info. Other types need a
	 * degenerate instance, which parses the plaintext and also keeps it as its exposed content.
	 */
	CMSContentInfo getDecryptedContentInfo(SymmetricKey key)
			throws AlgorithmIdentifierException, InvalidKeyException, CipherException,
				InvalidInputException {
		Cipher cipher =
			Cipher.getInstance(contentEncryptionAlgID, key, Padding.PKCS5);
		byte[] decryptedContent = cipher.decrypt(encryptedContent, true);
		cipher.erase();
		if (contentType.equals(CMS.id_data))
			return new CMSDataContentInfo(decryptedContent);
		else {
			CMSContentInfo contentInfo = CMSContentInfo.makeDegenerate(contentType);
			if (contentInfo == null)
				throw new IllegalStateException("Unknown content type.");
			// Parse failures other than InvalidInputException are rethrown as
			// StreamableInputException.
			try {
				contentInfo.inputContent(new UnsyncByteArrayInputStream(decryptedContent));
				contentInfo.setExposedContent(decryptedContent);
			}
			catch (IOException ex) {
				if (ex instanceof InvalidInputException)
					throw (InvalidInputException)ex;
				throw new StreamableInputException(ex.toString());
			}
			return contentInfo;
		}
	}
	
	/**
	 * Reads SEQUENCE { contentType, AlgorithmIdentifier, [0] IMPLICIT encrypted content OPTIONAL
	 * }. A missing [0] leaves encryptedContent null.
	 */
	public void input(InputStream inputStream) throws IOException {
		ASN1SequenceInputStream sequenceStream = new ASN1SequenceInputStream(inputStream);
		contentType = new ASN1ObjectID(sequenceStream);
		contentEncryptionAlgID = new AlgorithmIdentifier(sequenceStream);
		if (sequenceStream.hasMoreData()) {
			// Any trailing element whose tag is not [0] is rejected with ASN1FormatException.
			if (sequenceStream.getCurrentTag() != 0)
				throw new ASN1FormatException("IMPLICIT [0] expected.");
			// read the implicitly tagged content as an OCTET STRING (tag 4)
			sequenceStream.setCurrentTag(4);
			encryptedContent = ASN1OctetString.inputValue(sequenceStream);
		}
		else
			encryptedContent = null;
		sequenceStream.terminate();
		contents = null;
	}
	
	public void output(OutputStream outputStream) throws IOException {
		toASN1Sequence().output(outputStream);
	}
	
	public int length() {
		return toASN1Sequence().length();
	}
	
	/**
	 * The ciphertext is written as a primitive [0] holding the raw bytes, which matches the
	 * retagged read in input. It is left out when it is null or marked as detached.
	 */
	private ASN1Sequence toASN1Sequence() {
		if (contents == null) {
			ASN1Sequence protocolDataUnit = new ASN1Sequence();
			protocolDataUnit.addElement(contentType);
			protocolDataUnit.addElement(contentEncryptionAlgID);
			if (encryptedContent != null && writeEncryptedContent)
				protocolDataUnit.addElement(new ASN1GenericPrimitive(encryptedContent, 0));
			contents = protocolDataUnit;
		}
		return contents;
	}

	private ASN1ObjectID contentType;
	private AlgorithmIdentifier contentEncryptionAlgID;
	private byte[] encryptedContent = null;
	private boolean writeEncryptedContent = true;
	private ASN1Sequence contents = null;
	
}
