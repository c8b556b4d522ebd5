/*
 * Checks that CMS EncryptedData content survives a round trip through both the in-memory
 * CMSEncryptedDataContentInfo and the streaming CMSEncryptedDataOutputStream and
 * CMSEncryptedDataInputStream, and that each form reads what the other writes. stream() encrypts
 * through the output stream with the triple-DES KEY in two uneven writes. enclosed() decrypts an
 * in-memory object back to its data bytes, and readAll() drains a decrypting input stream. The
 * tests cover two content ciphers, detached output, wrong keys, empty and block-sized content, a
 * SignedData inner type, and unprotected attributes, whose presence moves the version from 0 to 2.
 */
package oracle.security.crypto.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.CipherException;
import oracle.security.crypto.core.SymmetricKey;
import oracle.security.crypto.util.InvalidInputException;
import org.junit.Test;

public class CMSEncryptedDataTest
{
  /**
   * 47 bytes, which is not a whole number of 8-byte blocks, so padding fills only part of the last
   * block.
   */
  private static final byte[] DATA = "EncryptedData content, a little over two blocks".getBytes();
  /** Longer than one 512-byte segment of the streamed encrypted content. */
  private static final byte[] LONG = new byte[1500];
  static
  {
    // Byte i holds i mod 256, so a segment decrypted out of place or dropped changes the output
    // that the tests compare.
    for (int i = 0; i < LONG.length; i++)
      LONG[i] = (byte)i;
  }

  private static final SymmetricKey KEY = TestKeys.des3Key(1);
  /**
   * A 16-byte key taken from the text's bytes, used only with the RC2 CBC cipher.
   */
  private static final SymmetricKey RC2_KEY = new SymmetricKey("sixteen byte key".getBytes(), CMS.rc2_cbc);

  private static byte[] readAll(InputStream in)
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Reads one byte at a time until -1, so the single-byte read() of each decrypting stream is
    // what gets exercised.
    for (int b; (b = in.read()) != -1; )
      out.write(b);
    return out.toByteArray();
  }

  /**
   * Encrypts under triple-DES CBC with KEY and gives id-data as the inner type; attrs may be null
   * for no unprotected attributes. The bytes are taken only after terminate() has ended the
   * encoding.
   */
  private static byte[] stream(byte[] data, AttributeSet attrs)
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CMSEncryptedDataOutputStream eds =
      new CMSEncryptedDataOutputStream(out, KEY, CMS.des_ede3_cbc, CMS.id_data, attrs);
    // The split is at a third of the length: for 1500 bytes, 500 then 1000; for empty content both
    // writes have length 0.
    eds.write(data, 0, data.length / 3);
    eds.write(data, data.length / 3, data.length - data.length / 3);
    eds.terminate();
    return out.toByteArray();
  }

  private static byte[] enclosed(CMSEncryptedDataContentInfo ed, SymmetricKey key)
    throws Exception
  {
    // The cast assumes the inner type is id-data and fails for any other enclosed type.
    return ((CMSDataContentInfo)ed.getEnclosed(key)).getData();
  }

  // ---- in memory ----

  @Test
  public void encryptWriteReadDecrypt()
    throws Exception
  {
    // keys[i] goes with algs[i], so the two arrays must stay the same length and in the same
    // order.
    SymmetricKey[] keys = { KEY, RC2_KEY };
    AlgorithmIdentifier[] algs = { CMS.des_ede3_cbc, CMS.rc2_cbc };
    for (int i = 0; i < keys.length; i++)
    {
      byte[] enc = TestKeys.encode(
        new CMSEncryptedDataContentInfo(new CMSDataContentInfo(DATA), keys[i], algs[i]));
      CMSEncryptedDataContentInfo back =
        (CMSEncryptedDataContentInfo)CMSContentInfo.inputInstance(TestKeys.in(enc));
      // Version 0 is expected here because no unprotected attributes are given.
      assertEquals(0, back.getVersionNumber().intValue());
      assertEquals(CMS.id_data, back.getEnclosedContentType());
      assertArrayEquals(DATA, enclosed(back, keys[i]));
      // The same bytes are parsed a second way, through the constructor that takes a stream rather
      // than the generic inputInstance factory.
      assertArrayEquals(DATA, enclosed(new CMSEncryptedDataContentInfo(TestKeys.in(enc)), keys[i]));
    }
  }

  @Test
  public void writeDetachedLeavesTheEncryptedContentOut()
    throws Exception
  {
    CMSEncryptedDataContentInfo ed =
      new CMSEncryptedDataContentInfo(new CMSDataContentInfo(DATA), KEY, CMS.des_ede3_cbc);
    int full = TestKeys.encode(ed).length;
    ed.writeDetached(true);
    byte[] enc = TestKeys.encode(ed);
    // The ciphertext is at least as long as DATA once padded, so leaving it out must shrink the
    // encoding by more than DATA.length.
    assertTrue(enc.length < full - DATA.length);
    CMSEncryptedDataContentInfo back = new CMSEncryptedDataContentInfo(TestKeys.in(enc));
    assertNull(back.getEncryptedContent());
    assertTrue(back.isDetached());
  }

  @Test
  public void wrongKeyFailsThePaddingCheck()
    throws Exception
  {
    // A fixed IV, so that the wrong key gives the same (bad) padding on every run.
    AlgorithmIdentifier alg =
      new AlgorithmIdentifier(CMS.des_ede3_cbc.getOID(), new ASN1OctetString(new byte[8]));
    byte[] enc = TestKeys.encode(
      new CMSEncryptedDataContentInfo(new CMSDataContentInfo(DATA), KEY, alg));
    try
    {
      // The in-memory reader must report the bad padding as CipherException, while the streaming
      // reader below must report it as InvalidInputException.
      new CMSEncryptedDataContentInfo(TestKeys.in(enc)).getEnclosed(TestKeys.des3Key(2));
      fail("in memory: wrong key accepted");
    }
    catch (CipherException expected)
    {
    }
    try
    {
      readAll(new CMSEncryptedDataInputStream(TestKeys.in(enc), TestKeys.des3Key(2)));
      fail("stream: wrong key accepted");
    }
    catch (InvalidInputException expected)
    {
    }
  }

  @Test
  public void emptyContentAndExactlyOneBlock()
    throws Exception
  {
    // Empty content and the 8-byte "8 bytes!" are the two edge cases for padding: no data at all,
    // and data that fills exactly one block.
    byte[][] contents = { new byte[0], "8 bytes!".getBytes() };
    for (int i = 0; i < contents.length; i++)
    {
      byte[] mem = TestKeys.encode(
        new CMSEncryptedDataContentInfo(new CMSDataContentInfo(contents[i]), KEY, CMS.des_ede3_cbc));
      // Each content crosses forms: it is written in memory and read by the stream, then streamed
      // and read in memory.
      assertArrayEquals(contents[i], readAll(new CMSEncryptedDataInputStream(TestKeys.in(mem), KEY)));
      byte[] str = stream(contents[i], null);
      assertArrayEquals(contents[i], enclosed(new CMSEncryptedDataContentInfo(TestKeys.in(str)), KEY));
    }
  }

  @Test
  public void nonDataInnerTypeRoundTrips()
    throws Exception
  {
    CMSContentInfo sd = TestKeys.signedData(DATA);
    byte[] enc = TestKeys.encode(new CMSEncryptedDataContentInfo(sd, KEY, CMS.des_ede3_cbc));
    CMSEncryptedDataContentInfo back = new CMSEncryptedDataContentInfo(TestKeys.in(enc));
    assertEquals(CMS.id_signedData, back.getEnclosedContentType());
    CMSSignedDataContentInfo sdBack = (CMSSignedDataContentInfo)back.getEnclosed(KEY);
    // Equal re-encodings show that decryption gives back the SignedData exactly; the signature
    // check that follows confirms it is still valid.
    assertArrayEquals(TestKeys.encode(sd), TestKeys.encode(sdBack));
    sdBack.verifySignature(TestKeys.cert("signer"));
  }

  @Test
  public void unprotectedAttributesComeBack()
    throws Exception
  {
    ASN1ObjectID type = new ASN1ObjectID("1.2.3.4.5");
    AttributeSet attrs = new AttributeSet();
    attrs.addAttribute(type, new ASN1OctetString("note".getBytes()));

    byte[] mem = TestKeys.encode(new CMSEncryptedDataContentInfo(
      new CMSDataContentInfo(DATA), KEY, CMS.des_ede3_cbc, attrs));
    CMSEncryptedDataContentInfo back = new CMSEncryptedDataContentInfo(TestKeys.in(mem));
    // The version becomes 2 once unprotected attributes are present.
    assertEquals(2, back.getVersionNumber().intValue());
    assertEquals(1, back.getUnprotectedAttributes().getAttributeValues(type).size());
    assertArrayEquals(DATA, enclosed(back, KEY));

    // The streaming reader must return the attributes after a full read, before any read, and
    // partway through the content.
    CMSEncryptedDataInputStream in = new CMSEncryptedDataInputStream(TestKeys.in(stream(DATA, attrs)), KEY);
    assertArrayEquals(DATA, readAll(in));
    assertEquals(2, in.getVersionNumber().intValue());
    assertEquals(1, in.getUnprotectedAttributes().getAttributeValues(type).size());
    // before any read, and after part of the content
    in = new CMSEncryptedDataInputStream(TestKeys.in(stream(DATA, attrs)), KEY);
    assertEquals(1, in.getUnprotectedAttributes().getAttributeValues(type).size());
    in = new CMSEncryptedDataInputStream(TestKeys.in(stream(DATA, attrs)), KEY);
    // Only 5 of the content bytes are consumed before the attributes are asked for.
    in.read(new byte[5], 0, 5);
    assertEquals(1, in.getUnprotectedAttributes().getAttributeValues(type).size());
  }

  // ---- streaming ----

  @Test
  public void streamWriteAndRead()
    throws Exception
  {
    byte[] enc = stream(LONG, null);
    CMSEncryptedDataInputStream in = new CMSEncryptedDataInputStream(TestKeys.in(enc), KEY);
    assertEquals(CMS.id_data, in.getEnclosedContentType());
    assertArrayEquals(LONG, readAll(in));
    // With no attributes given to the writer, the reader returns null.
    assertNull(in.getUnprotectedAttributes());
  }

  @Test
  public void connectorsWriteAndRead()
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CMSEncryptedDataOutputConnector oc =
      new CMSEncryptedDataOutputConnector(out, RC2_KEY, CMS.rc2_cbc, CMS.id_data);
    // The connector's stream must be cast to CMSOutputStream before terminate() can be called on
    // it.
    CMSOutputStream os = (CMSOutputStream)oc.getOutputStream();
    os.write(DATA);
    os.terminate();
    CMSEncryptedDataInputConnector ic =
      new CMSEncryptedDataInputConnector(TestKeys.in(out.toByteArray()), RC2_KEY);
    assertEquals(CMS.id_data, ic.getEnclosedContentType());
    assertArrayEquals(DATA, readAll(ic.getInputStream()));
  }

  @Test
  public void streamedAndInMemoryFormsReadEachOther()
    throws Exception
  {
    // The streamed encoding of the long content goes through the generic factory and the in-memory
    // decryption, and the reverse direction is checked next.
    byte[] str = stream(LONG, null);
    assertArrayEquals(LONG, enclosed(
      (CMSEncryptedDataContentInfo)CMSContentInfo.inputInstance(TestKeys.in(str)), KEY));
    byte[] mem = TestKeys.encode(
      new CMSEncryptedDataContentInfo(new CMSDataContentInfo(LONG), KEY, CMS.des_ede3_cbc));
    assertArrayEquals(LONG, readAll(new CMSEncryptedDataInputStream(TestKeys.in(mem), KEY)));
  }
}
