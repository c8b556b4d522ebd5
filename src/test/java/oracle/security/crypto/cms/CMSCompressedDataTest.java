/*
 * Tests CompressedData with the zlib algorithm in memory, streamed and through connectors. It
 * checks that each form reads the other, that the enclosed content can be a SignedData as well as
 * Data, that detached output is shorter and that a non-compression algorithm is refused. stream
 * writes content through CMSCompressedDataOutputStream and returns the bytes. The tests then parse
 * those bytes with CMSCompressedDataContentInfo, CMSCompressedDataInputStream or inputInstance.
 */
package oracle.security.crypto.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import org.junit.Test;

public class CMSCompressedDataTest
{
  private static final byte[] DATA =
    "CompressedData content, CompressedData content, CompressedData content".getBytes();

  /**
   * The content must be at least 5 bytes long, or the second write gets a negative length.
   * Splitting the writes checks that separate writes join into one content.
   */
  private static byte[] stream(byte[] content, ASN1ObjectID type)
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CMSCompressedDataOutputStream cds =
      new CMSCompressedDataOutputStream(out, CMS.id_alg_zlibCompress, type);
    cds.write(content, 0, 5);
    cds.write(content, 5, content.length - 5);
    // terminate ends the object, and the bytes are taken only after it.
    cds.terminate();
    return out.toByteArray();
  }

  // ---- in memory ----

  @Test
  public void compressWriteReadUncompress()
    throws Exception
  {
    byte[] enc = TestKeys.encode(
      new CMSCompressedDataContentInfo(new CMSDataContentInfo(DATA), CMS.id_alg_zlibCompress));
    CMSCompressedDataContentInfo back =
      (CMSCompressedDataContentInfo)CMSContentInfo.inputInstance(TestKeys.in(enc));
    assertEquals(CMS.id_alg_zlibCompress, back.getCompressionAlgID());
    assertArrayEquals(DATA, ((CMSDataContentInfo)back.getEnclosed()).getData());
    assertArrayEquals(DATA,
      ((CMSDataContentInfo)new CMSCompressedDataContentInfo(TestKeys.in(enc)).getEnclosed()).getData());
    // Re-encoding the parsed object gives identical bytes, so parsing keeps everything in the
    // encoding.
    assertArrayEquals(enc, TestKeys.encode(back));
  }

  @Test
  public void nonDataInnerTypeRoundTrips()
    throws Exception
  {
    CMSContentInfo sd = TestKeys.signedData(DATA);
    byte[] inner = TestKeys.encode(sd);
    byte[] enc = TestKeys.encode(new CMSCompressedDataContentInfo(sd, CMS.id_alg_zlibCompress));
    CMSCompressedDataContentInfo back = new CMSCompressedDataContentInfo(TestKeys.in(enc));
    CMSSignedDataContentInfo sdBack = (CMSSignedDataContentInfo)back.getEnclosed();
    assertArrayEquals(inner, TestKeys.encode(sdBack));
    sdBack.verifySignature(TestKeys.cert("signer"));

    // streamed (indefinite length) around the same SignedData, read in memory inside a parent
    byte[] str = stream(sd.getExposedContent(), CMS.id_signedData);
    // Two copies are placed back to back. Both reads on one stream succeed only if the in-memory
    // reader stops exactly at the end of the first indefinite-length object.
    byte[] twice = new byte[2 * str.length];
    System.arraycopy(str, 0, twice, 0, str.length);
    System.arraycopy(str, 0, twice, str.length, str.length);
    InputStream in = TestKeys.in(twice);
    for (int i = 0; i < 2; i++)
      assertArrayEquals(inner, TestKeys.encode(new CMSCompressedDataContentInfo(in).getEnclosed()));
  }

  @Test
  public void writeDetachedAndSetEnclosed()
    throws Exception
  {
    CMSCompressedDataContentInfo cd =
      new CMSCompressedDataContentInfo(new CMSDataContentInfo(DATA), CMS.id_alg_zlibCompress);
    int full = TestKeys.encode(cd).length;
    cd.writeDetached(true);
    byte[] enc = TestKeys.encode(cd);
    // Detached output leaves the content out, so it must be shorter than the full encoding.
    assertTrue(enc.length < full);
    assertTrue(new CMSCompressedDataContentInfo(TestKeys.in(enc)).isDetached());

    // With the no-argument constructor, setEnclosed alone sets the enclosed content type.
    CMSCompressedDataContentInfo empty = new CMSCompressedDataContentInfo();
    empty.setEnclosed(new CMSDataContentInfo(DATA));
    assertEquals(CMS.id_data, empty.getEnclosedContentType());
  }

  @Test
  public void otherCompressionAlgorithmIsRefused()
    throws Exception
  {
    try
    {
      // sha_1 is a digest, not a compression algorithm, so both the in-memory and the stream
      // constructors must throw AlgorithmIdentifierException.
      new CMSCompressedDataContentInfo(new CMSDataContentInfo(DATA), CMS.sha_1);
      fail("in memory: accepted");
    }
    catch (AlgorithmIdentifierException expected)
    {
    }
    try
    {
      new CMSCompressedDataOutputStream(new ByteArrayOutputStream(), CMS.sha_1, CMS.id_data);
      fail("stream: accepted");
    }
    catch (AlgorithmIdentifierException expected)
    {
    }
  }

  // ---- streaming ----

  @Test
  public void streamWriteAndRead()
    throws Exception
  {
    CMSCompressedDataInputStream in = new CMSCompressedDataInputStream(TestKeys.in(stream(DATA, CMS.id_data)));
    // The enclosed content type is known before any content is read.
    assertEquals(CMS.id_data, in.getEnclosedContentType());
    assertArrayEquals(DATA, TestKeys.readAll(in));
  }

  @Test
  public void connectorsWriteAndRead()
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CMSCompressedDataOutputConnector oc =
      new CMSCompressedDataOutputConnector(out, CMS.id_alg_zlibCompress, CMS.id_data);
    // The cast to CMSOutputStream is needed to call terminate.
    CMSOutputStream os = (CMSOutputStream)oc.getOutputStream();
    os.write(DATA);
    os.terminate();
    CMSCompressedDataInputConnector ic = new CMSCompressedDataInputConnector(TestKeys.in(out.toByteArray()));
    assertEquals(CMS.id_data, ic.getEnclosedContentType());
    assertArrayEquals(DATA, TestKeys.readAll(ic.getInputStream()));
  }

  @Test
  public void streamedAndInMemoryFormsReadEachOther()
    throws Exception
  {
    CMSCompressedDataContentInfo back =
      (CMSCompressedDataContentInfo)CMSContentInfo.inputInstance(TestKeys.in(stream(DATA, CMS.id_data)));
    assertArrayEquals(DATA, ((CMSDataContentInfo)back.getEnclosed()).getData());

    byte[] mem = TestKeys.encode(
      new CMSCompressedDataContentInfo(new CMSDataContentInfo(DATA), CMS.id_alg_zlibCompress));
    assertArrayEquals(DATA, TestKeys.readAll(new CMSCompressedDataInputStream(TestKeys.in(mem))));
  }
}
