/*
 * Streams the value bytes of an octet-string element directly from the encoded input, whether the
 * element is primitive or constructed from nested segments. A primitive element is read by
 * counting down its body length. A constructed element opens an ASN1ConstructedInputStream and
 * reads each inner segment through a nested OSInputStream, recursing for segments that are
 * themselves constructed. advanceCS keeps subStream either null, once every segment is used up, or
 * pointing at a segment with bytes left; read, skip and hasMoreData rely on this.
 */
package oracle.security.crypto.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Header;

class OSInputStream extends FilterInputStream {
	
	// OCTET STRING (tag 4), universal class
	OSInputStream(InputStream inputStream) throws IOException {
		this(inputStream, 4, 0);
	}
	
	// context-specific class (128)
	OSInputStream(InputStream inputStream, int encapsulatedTag) throws IOException {
		this(inputStream, encapsulatedTag, 128);
	}
	
	/**
	 * The header is read, and its tag and class are checked, during construction, so the stream is
	 * already positioned on the value bytes.
	 */
	private OSInputStream(InputStream inputStream, int tag, int clss) throws IOException {
		super(inputStream);
		ASN1Header header = new ASN1Header(inputStream);
		header.checkTag(tag);
		header.checkTagClass(clss);
		// encoding method 0 = primitive
		if (header.getEncodingMethod() == 0) {
			primitive = true;
			bytesRemaining = header.getBodyLength();
		}
		else {
			primitive = false;
			constructedStream = new ASN1ConstructedInputStream(inputStream, header);
			// An empty constructed element is closed at once, which leaves subStream null so that
			// reads return -1.
			if (!constructedStream.hasMoreData())
				terminateCS();
			else {
				// Inner segments are read in the universal OCTET STRING form whatever the outer
				// tag is. advanceCS then skips any empty leading segments.
				subStream = new OSInputStream(constructedStream);
				advanceCS();
			}
		}
	}
	
	boolean hasMoreData() {
		if (primitive)
			return bytesRemaining > 0;
		return subStream != null;
	}
	
	/**
	 * Replaces an exhausted segment with the next one, looping past empty segments, and closes the
	 * constructed stream after the last segment.
	 */
	private void advanceCS() throws IOException {
		while (subStream != null && !subStream.hasMoreData()) {
			if (constructedStream.hasMoreData())
				subStream = new OSInputStream(constructedStream);
			else
				terminateCS();
		}
	}
	
	private void terminateCS() throws IOException {
		subStream = null;
		constructedStream.terminate();
	}
	
	public int read() throws IOException {
		if (primitive) {
			if (bytesRemaining == 0)
				return -1;
			// Running out of input before the declared length is a format error, not an end of
			// stream.
			int byteValue = super.read();
			if (byteValue == -1)
				throw new ASN1FormatException("Unexpected end of input");
			--bytesRemaining;
			return byteValue;
		}
		else {
			if (subStream == null)
				return -1;
			int byteValue = subStream.read();
			advanceCS();
			return byteValue;
		}
	}
	
	public int read(byte buffer[], int off, int len) throws IOException {
		if (len == 0)
			return 0;
		if (primitive) {
			if (bytesRemaining == 0)
				return -1;
			// The request is capped at bytesRemaining so a read never passes the end of the
			// element. For example, with 3 bytes left and len 10, at most 3 bytes are read.
			int byteCount = super.read(buffer, off, len <= bytesRemaining ? len : bytesRemaining);
			if (byteCount == -1)
				throw new ASN1FormatException("Unexpected end of input");
			bytesRemaining -= byteCount;
			return byteCount;
		}
		else {
			if (subStream == null)
				return -1;
			// Each call reads from only one segment, so it can return fewer than len bytes even
			// when later segments still hold data.
			int byteCount = subStream.read(buffer, off, len);
			advanceCS();
			return byteCount;
		}
	}
	
	public int available() throws IOException {
		if (primitive)
			return Math.min(bytesRemaining, super.available());
		else {
			if (subStream == null)
				return 0;
			return Math.min(subStream.available(), super.available());
		}
	}
	
	/**
	 * Across segments, skipping stops after a segment that still has bytes, which is what happens
	 * when its skip returns short. Otherwise it moves on to the next segment.
	 */
	public long skip(long count) throws IOException {
		if (primitive) {
			long skipped = super.skip(Math.min(count, bytesRemaining));
			bytesRemaining -= skipped;
			return skipped;
		}
		long skippedSoFar = 0;
		while (skippedSoFar < count && hasMoreData()) {
			skippedSoFar += subStream.skip(count - skippedSoFar);
			if (subStream.hasMoreData())
				break;
			advanceCS();
		}
		return skippedSoFar;
	}
	
	public boolean markSupported() {
		return false;
	}
	
	public void mark(int readLimit) {
	}
	
	public void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}
	
	private boolean primitive;
	private int bytesRemaining;
	private ASN1ConstructedInputStream constructedStream;
	private OSInputStream subStream;
	
}
