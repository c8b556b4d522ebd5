/*
 * Holds a CMS encapsulated content structure and converts it to and from a SEQUENCE of a
 * content-type object identifier and an optional [0]-tagged content. Parsing goes through input,
 * which builds a CMSContentInfo from the content bytes. It can inflate those bytes first, and it
 * builds a degenerate, detached content info when the content is absent. Writing goes through
 * toASN1Sequence, which builds the sequence once from the content info's exposed content and
 * reuses it for output and length. hashCode hashes that encoding, while equals compares content
 * types and the encoded content infos.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;

class EncapsulatedContentInfo implements ASN1Object {
	
	public EncapsulatedContentInfo(CMSContentInfo contentInfo) {
		this(contentInfo, true);
	}
	
	/**
	 * The content type is copied from the content info here. When writeEncapsulatedContent is
	 * false, output leaves out the [0] element and writes only the type.
	 */
	public EncapsulatedContentInfo(CMSContentInfo contentInfo,
			boolean writeEncapsulatedContent) {
		this.contentInfo = contentInfo;
		this.writeEncapsulatedContent = writeEncapsulatedContent;
		contentType = contentInfo.getContentType();
	}
	
	/**
	 * Parsed objects keep the field default of true, so their content is written back out.
	 */
	public EncapsulatedContentInfo(InputStream inputStream) throws IOException {
		input(inputStream);
	}
	
	// When compressed is set, the eContent octets are inflated before being parsed
	protected EncapsulatedContentInfo(InputStream inputStream, boolean compressed) throws IOException {
		input(inputStream, compressed);
	}
	
	public ASN1ObjectID getCMSContentType() {
		return contentInfo.getContentType();
	}
	
	public CMSContentInfo getCMSContentInfo() {
		return contentInfo;
	}
	
	/**
	 * Hashes the full encoding after turning it into a String with the platform charset. An
	 * encoding failure surfaces as an unchecked StreamableOutputException.
	 */
	public int hashCode() {
		try {
			UnsyncByteArrayOutputStream buffer = new UnsyncByteArrayOutputStream();
			output(buffer);
			return new String(buffer.toByteArray()).hashCode();
		}
		catch (IOException ex) {
			throw new StreamableOutputException(ex.toString());
		}
	}
	
	/**
	 * Two objects are equal when their content types match and both wrapped content infos encode
	 * to the same bytes. The writeEncapsulatedContent flag plays no part.
	 */
	public boolean equals(Object that) {
		if (!(that instanceof EncapsulatedContentInfo))
			return false;
		EncapsulatedContentInfo other = (EncapsulatedContentInfo) that;
		if (!contentType.equals(other.getCMSContentType()))
			return false;
		return Utils.areEqual(Utils.toBytes(this.contentInfo), Utils.toBytes(other.getCMSContentInfo()));
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer("content-type '");
		buffer.append(CMSContentInfo.contentTypeName(contentInfo.getContentType()));
		buffer.append("' (");
		if (contentInfo.isDegenerate())
			buffer.append("detached");
		else
			buffer.append(Utils.plural(contentInfo.length(), "byte"));
		buffer.append(")");
		return buffer.toString();
	}
	
	public void input(InputStream inputStream) throws IOException {
		input(inputStream, false);
	}
	
	/**
	 * Reads SEQUENCE { contentType, [0] eContent OPTIONAL }. When the [0] element is absent, a
	 * degenerate content info for the type is used.
	 */
	public void input(InputStream inputStream, boolean compressed) throws IOException {
		ASN1SequenceInputStream sequenceStream = new ASN1SequenceInputStream(inputStream);
		contentType = new ASN1ObjectID(sequenceStream);
		if (sequenceStream.hasMoreData()) {
			ASN1ConstructedInputStream content = new ASN1ConstructedInputStream(sequenceStream, 0);

			// The [0] value is read as an octet string and inflated in 64-byte chunks. The result
			// is re-encoded as [0] { OCTET STRING } into a buffer, so the tag check below parses
			// it just like uncompressed content. The original [0] stream is terminated before it
			// is replaced.
			if (compressed) {
				byte[] data = ASN1OctetString.inputValue(content);
				InflaterInputStream iis = new InflaterInputStream(new UnsyncByteArrayInputStream(data));
				UnsyncByteArrayOutputStream bufs = new UnsyncByteArrayOutputStream();
				byte[] chunk = new byte[64];
				int byteCount;
				while ((byteCount = iis.read(chunk)) != -1)
					bufs.write(chunk, 0, byteCount);
				iis.close();
				data = bufs.toByteArray();
				// the inflated bytes are the eContent octets, whatever the content type
				ASN1GenericConstructed gc = new ASN1GenericConstructed(new ASN1OctetString(data), 0);
				bufs = new UnsyncByteArrayOutputStream();
				gc.output(bufs);
				UnsyncByteArrayInputStream bufis = new UnsyncByteArrayInputStream(bufs.toByteArray());
				content.terminate();
				content = new ASN1ConstructedInputStream(bufis, 0);
			}

			// data is what the content info parses, and exposedContent is what it later writes
			// back. They are the same bytes for an OCTET STRING, while for a SEQUENCE data keeps
			// the full encoding and exposedContent drops the header.
			byte[] data;
			byte[] exposedContent;
			// 4 = OCTET STRING, 16 = SEQUENCE
			if (content.getCurrentTag() == 4) {
				data = ASN1OctetString.inputValue(content);
				exposedContent = data;
			}
			else if (content.getCurrentTag() == 16) {
				ASN1Sequence protocolDataUnit = new ASN1Sequence(content);
				data = Utils.toBytes(protocolDataUnit);
				// For example, a SEQUENCE encoded as the 2-byte header 30 05 plus 5 body bytes
				// gives data of 7 bytes and an exposedContent of the last 5.
				int length = protocolDataUnit.getHeader().length();
				exposedContent = new byte[data.length - length];
				System.arraycopy(data, length, exposedContent, 0, exposedContent.length);
			}
			else {
				throw new IOException("Unexpected tag in EncapsulatedContentInfo::eContent: "
						+ content.getCurrentTag());
			}

			// id-data content is kept as raw bytes. Any other type needs a degenerate instance
			// from makeDegenerate, which then parses the bytes itself.
			if (contentType.equals(CMS.id_data))
				contentInfo = new CMSDataContentInfo(data);
			else {
				this.contentInfo = CMSContentInfo.makeDegenerate(contentType);
				if (this.contentInfo == null)
					throw new IllegalStateException("Unknown content type.");
				// Parse failures other than InvalidInputException are rethrown as
				// StreamableInputException.
				try {
					this.contentInfo.inputContent(new UnsyncByteArrayInputStream(data));
					this.contentInfo.setExposedContent(exposedContent);
				}
				catch (IOException ex) {
					if (ex instanceof InvalidInputException)
						throw (InvalidInputException)ex;
					throw new StreamableInputException(ex.toString());
				}
			}
			content.terminate();
		}
		else
			contentInfo = CMSContentInfo.makeDegenerate(contentType);
		sequenceStream.terminate();
	}
	
	public void output(OutputStream outputStream) throws IOException {
		toASN1Sequence().output(outputStream);
	}
	
	public int length() {
		return toASN1Sequence().length();
	}
	
	private void update() {
		contents = null;
	}
	
	/**
	 * Built once and cached in contents. The content is written as [0] { OCTET STRING } even when
	 * it was read as a SEQUENCE. It is left out when writing is off, when the content info is
	 * null, or when there is no exposed content.
	 */
	private ASN1Sequence toASN1Sequence() {
		if (contents == null) {
			ASN1Sequence protocolDataUnit = new ASN1Sequence();
			protocolDataUnit.addElement(contentType);
			if (contentInfo != null) {
				if (writeEncapsulatedContent) {
					byte[] exposedContent = contentInfo.getExposedContent();
					if (exposedContent != null) {
						ASN1OctetString content = new ASN1OctetString(exposedContent);
						protocolDataUnit.addElement(new ASN1GenericConstructed(content, 0));
					}
				}
			}
			contents = protocolDataUnit;
		}
		return contents;
	}
	
	private ASN1ObjectID contentType;
	private CMSContentInfo contentInfo;
	private boolean writeEncapsulatedContent = true;
	private ASN1Sequence contents = null;
	
}
