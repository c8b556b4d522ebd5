/*
 * Tests DigestedData with SHA-1 and MD5 in memory, streamed and through connectors. It checks that
 * verify accepts the digest written, and rejects altered content or a wrong digest given by the
 * caller. Verification must also succeed on detached content supplied again and with a SignedData
 * inside, and the streamed and in-memory forms must read each other. stream writes the content in
 * two writes and then terminates. The streamed tests call verify only after TestKeys.readAll has
 * returned the content.
 */
package oracle.security.crypto.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.core.AuthenticationException;
import org.junit.Test;

public class CMSDigestedDataTest
{
  private static final byte[] DATA = "DigestedData content".getBytes();
  /** Longer than one 512-byte segment of the streamed content. */
  private static final byte[] LONG = new byte[1500];
  static
  {
    for (int i = 0; i < LONG.length; i++)
      LONG[i] = (byte)i;
  }

  /**
   * The content must be at least 5 bytes long. The two writes check that the digest covers content
   * split across calls.
   */
  private static byte[] stream(byte[] content, ASN1ObjectID type)
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CMSDigestedDataOutputStream dds = new CMSDigestedDataOutputStream(out, CMS.sha_1, type);
    dds.write(content, 0, 5);
    dds.write(content, 5, content.length - 5);
    dds.terminate();
    return out.toByteArray();
  }

  // ---- in memory ----

  @Test
  public void digestWriteReadVerify()
    throws Exception
  {
    CMSDigestedDataContentInfo dd =
      new CMSDigestedDataContentInfo(new CMSDataContentInfo(DATA), CMS.sha_1);
    byte[] enc = TestKeys.encode(dd);
    CMSDigestedDataContentInfo back =
      (CMSDigestedDataContentInfo)CMSContentInfo.inputInstance(TestKeys.in(enc));
    back.verify();
    // The version is 0 because the inner type is id_data.
    assertEquals(0, back.getVersionNumber().intValue());
    assertArrayEquals(dd.getDigest(), back.getDigest());
    assertArrayEquals(DATA, ((CMSDataContentInfo)back.getEnclosed()).getData());
    new CMSDigestedDataContentInfo(TestKeys.in(enc)).verify();

    // MD5, and a digest given by the caller
    byte[] md5 = TestKeys.encode(new CMSDigestedDataContentInfo(new CMSDataContentInfo(DATA), CMS.md5));
    new CMSDigestedDataContentInfo(TestKeys.in(md5)).verify();
    // A digest given by the caller that equals the computed one still verifies.
    byte[] given = TestKeys.encode(
      new CMSDigestedDataContentInfo(new CMSDataContentInfo(DATA), CMS.sha_1, dd.getDigest()));
    new CMSDigestedDataContentInfo(TestKeys.in(given)).verify();
  }

  @Test
  public void alteredContentOrWrongGivenDigestFailsVerify()
    throws Exception
  {
    byte[] enc = TestKeys.encode(new CMSDigestedDataContentInfo(new CMSDataContentInfo(DATA), CMS.sha_1));
    // 22 is the 2-byte header plus the 20-byte SHA-1 digest, so length - 23 is the byte just
    // before the digest.
    enc[enc.length - 23] ^= 1; // the last content byte, before the 22-byte digest OCTET STRING
    CMSDigestedDataContentInfo[] bad = {
      new CMSDigestedDataContentInfo(TestKeys.in(enc)),
      new CMSDigestedDataContentInfo(new CMSDataContentInfo(DATA), CMS.sha_1, new byte[20]) };
    for (int i = 0; i < bad.length; i++)
    {
      try
      {
        bad[i].verify();
        fail("verified: " + i);
      }
      catch (AuthenticationException expected)
      {
      }
    }
    // an altered byte that the platform charset cannot decode still makes another object
    byte[] high = TestKeys.encode(
      new CMSDigestedDataContentInfo(new CMSDataContentInfo(new byte[] { 'a', (byte)0x80, 'b' }), CMS.sha_1));
    // The assertion requires equals to tell apart two contents that differ in a byte the platform
    // charset cannot decode.
    assertFalse(new CMSDigestedDataContentInfo(TestKeys.in(high)).equals(
      new CMSDigestedDataContentInfo(TestKeys.in(TestKeys.replace(high, "618062", "618162")))));
    try
    {
      // The same altered encoding fails in the streaming reader once all content has been read.
      CMSDigestedDataInputStream in = new CMSDigestedDataInputStream(TestKeys.in(enc));
      TestKeys.readAll(in);
      in.verify();
      fail("stream verified");
    }
    catch (AuthenticationException expected)
    {
    }
  }

  @Test
  public void writeDetachedAndSetEnclosed()
    throws Exception
  {
    CMSDigestedDataContentInfo dd =
      new CMSDigestedDataContentInfo(new CMSDataContentInfo(DATA), CMS.sha_1);
    int full = TestKeys.encode(dd).length;
    dd.writeDetached(true);
    CMSDigestedDataContentInfo back = new CMSDigestedDataContentInfo(TestKeys.in(TestKeys.encode(dd)));
    // Leaving the content out saves at least its bytes.
    assertTrue(TestKeys.encode(dd).length <= full - DATA.length);
    assertTrue(back.isDetached());

    // the detached content supplied again
    CMSDigestedDataContentInfo empty = new CMSDigestedDataContentInfo();
    empty.setEnclosed(new CMSDataContentInfo(DATA));
    assertEquals(CMS.id_data, empty.getEnclosedContentType());
    // A detached object verifies once the same content is supplied through setEnclosed.
    back.setEnclosed(new CMSDataContentInfo(DATA));
    back.verify();
  }

  @Test
  public void nonDataInnerTypeRoundTrips()
    throws Exception
  {
    CMSContentInfo sd = TestKeys.signedData(DATA);
    byte[] inner = TestKeys.encode(sd);
    byte[] enc = TestKeys.encode(new CMSDigestedDataContentInfo(sd, CMS.sha_1));
    CMSDigestedDataContentInfo back = new CMSDigestedDataContentInfo(TestKeys.in(enc));
    // The version is 2 because the enclosed type is not id_data.
    assertEquals(2, back.getVersionNumber().intValue());
    back.verify();
    CMSSignedDataContentInfo sdBack = (CMSSignedDataContentInfo)back.getEnclosed();
    assertArrayEquals(inner, TestKeys.encode(sdBack));
    sdBack.verifySignature(TestKeys.cert("signer"));

    // streamed with a SignedData inside
    CMSDigestedDataInputStream in = new CMSDigestedDataInputStream(
      TestKeys.in(stream(sd.getExposedContent(), CMS.id_signedData)));
    assertEquals(CMS.id_signedData, in.getEnclosedContentType());
    // The stream yields the exposed content bytes unchanged, and verify then checks the digest
    // over them.
    assertArrayEquals(sd.getExposedContent(), TestKeys.readAll(in));
    in.verify();
  }

  // ---- streaming ----

  @Test
  public void streamWriteReadVerify()
    throws Exception
  {
    CMSDigestedDataInputStream in = new CMSDigestedDataInputStream(TestKeys.in(stream(LONG, CMS.id_data)));
    assertEquals(CMS.id_data, in.getEnclosedContentType());
    assertArrayEquals(LONG, TestKeys.readAll(in));
    in.verify();
  }

  @Test
  public void connectorsWriteAndRead()
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CMSDigestedDataOutputConnector oc =
      new CMSDigestedDataOutputConnector(out, CMS.md5, CMS.id_data, true);
    CMSOutputStream os = (CMSOutputStream)oc.getOutputStream();
    os.write(DATA);
    os.terminate();
    CMSDigestedDataInputConnector ic = new CMSDigestedDataInputConnector(TestKeys.in(out.toByteArray()));
    assertEquals(CMS.id_data, ic.getEnclosedContentType());
    // The connector's stream is cast to CMSDigestedDataInputStream to reach verify.
    CMSDigestedDataInputStream in = (CMSDigestedDataInputStream)ic.getInputStream();
    assertArrayEquals(DATA, TestKeys.readAll(in));
    in.verify();
  }

  @Test
  public void streamedAndInMemoryFormsReadEachOther()
    throws Exception
  {
    CMSDigestedDataContentInfo back =
      (CMSDigestedDataContentInfo)CMSContentInfo.inputInstance(TestKeys.in(stream(DATA, CMS.id_data)));
    back.verify();
    assertArrayEquals(DATA, ((CMSDataContentInfo)back.getEnclosed()).getData());

    byte[] mem = TestKeys.encode(new CMSDigestedDataContentInfo(new CMSDataContentInfo(DATA), CMS.sha_1));
    CMSDigestedDataInputStream in = new CMSDigestedDataInputStream(TestKeys.in(mem));
    assertArrayEquals(DATA, TestKeys.readAll(in));
    in.verify();
  }
}
