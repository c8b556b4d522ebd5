/*
 * Tests the streaming SignedData writer and reader. stream() signs DATA with
 * CMSSignedDataOutputStream in three writes, one of them a single byte, and
 * CMSSignedDataInputStream reads it back. The reader exposes the version, digest algorithms,
 * signers and certificates, and verifySignature checks each signer. Signer specs come from spec(),
 * which pairs a named key and certificate with a digest and a flag chosen by the caller. Tests
 * cover two signers with different digests and identifier forms, round trips between connectors
 * and the in-memory CMSSignedDataContentInfo, refusal of content that was altered or not read, and
 * a signer named by a 64-bit key identifier.
 */
package oracle.security.crypto.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import org.junit.Test;

public class CMSSignedDataStreamTest
{
  /**
   * An algorithm identifier for SHA-256 with null parameters; the test compares it against the
   * digest identifiers that are read back.
   */
  private static final AlgorithmIdentifier SHA256 =
    new AlgorithmIdentifier(new ASN1ObjectID("2.16.840.1.101.3.4.2.1"), null);
  private static final byte[] DATA = "streamed content, written in several writes".getBytes();

  private static CMSSignerInfoSpec spec(String name, AlgorithmIdentifier digest, boolean spki)
    throws Exception
  {
    // The same spec with no signed attributes.
    return spec(null, name, digest, spki);
  }

  private static CMSSignerInfoSpec spec(AttributeSet signedAttrs, String name,
                                        AlgorithmIdentifier digest, boolean spki)
    throws Exception
  {
    return new CMSSignerInfoSpec(signedAttrs, TestKeys.key(name), TestKeys.cert(name), digest,
                                 AlgID.rsaEncryption, null, spki);
  }

  /** DATA signed by the given signers through CMSSignedDataOutputStream, in three writes. */
  private static byte[] stream(Vector signers, Vector certs)
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    CMSSignedDataOutputStream out = new CMSSignedDataOutputStream(bytes, signers, certs, null);
    write(out);
    out.terminate();
    return bytes.toByteArray();
  }

  private static void write(OutputStream out)
    throws Exception
  {
    // Ten bytes, then one byte through write(int), then the rest, so both write methods feed the
    // signature.
    out.write(DATA, 0, 10);
    out.write(DATA[10]);
    out.write(DATA, 11, DATA.length - 11);
  }

  /**
   * The check always uses the "signer" certificate and must end in AuthenticationException.
   */
  private static void assertRefused(CMSSignedDataInputStream in)
    throws Exception
  {
    try
    {
      in.verifySignature(TestKeys.cert("signer"));
      fail("verified");
    }
    catch (AuthenticationException e)
    {
    }
  }

  @Test
  public void streamSignersWithTwoDigestsAndVerify()
    throws Exception
  {
    // an issuer-and-serial signer with SHA-1 and a subject key identifier signer with SHA-256,
    // both given the same signed attributes
    AttributeSet attrs = new AttributeSet();
    // The one attribute holds the current date and is shared by both signers.
    attrs.addAttribute(new ASN1ObjectID("1.2.840.113549.1.9.5"), new ASN1Date(new Date(), false));
    Vector signers = new Vector();
    signers.addElement(spec(attrs, "signer", CMS.sha_1, false));
    signers.addElement(spec(attrs, "recipient", SHA256, true));
    Vector certs = new Vector();
    certs.addElement(TestKeys.cert("signer"));
    certs.addElement(TestKeys.cert("recipient"));

    CMSSignedDataInputStream in = new CMSSignedDataInputStream(TestKeys.in(stream(signers, certs)));
    assertEquals(CMS.id_data, in.getEnclosedContentType());
    assertArrayEquals(DATA, in.readAllBytes());
    // Version 3 is expected with a subject key identifier signer present, as CMS sets it.
    assertEquals(3, in.getVersion().intValue());
    java.util.List digests = Collections.list(in.getDigestAlgIDs());
    assertEquals(2, digests.size());
    // Both digest algorithms must be listed once each, whatever their order.
    assertTrue(digests.contains(CMS.sha_1) && digests.contains(SHA256));
    assertEquals(2, Collections.list(in.signers()).size());
    assertEquals(2, in.getCertificates().size());
    in.verifySignature(TestKeys.cert("signer"));
    in.verifySignature(TestKeys.cert("recipient"));
    // The caller's attribute set still holds one entry after signing, so signing must not add to
    // it.
    assertEquals(1, attrs.size());
  }

  @Test
  public void connectorsAndInMemoryClassReadEachOther()
    throws Exception
  {
    X509 signer = TestKeys.cert("signer");
    Vector signers = new Vector();
    signers.addElement(spec("signer", CMS.sha_1, false));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    CMSSignedDataOutputConnector conn =
      new CMSSignedDataOutputConnector(bytes, signers, null, null, CMS.id_data, false);
    write(conn.getOutputStream());
    // Closing the connector's stream instead of calling terminate() must still complete the
    // encoding.
    conn.getOutputStream().close();

    CMSSignedDataContentInfo sd = (CMSSignedDataContentInfo)
      CMSContentInfo.inputInstance(TestKeys.in(bytes.toByteArray()));
    assertArrayEquals(DATA, ((CMSDataContentInfo)sd.getEnclosed()).getData());
    sd.verifySignature(signer);

    // The reverse direction: signed in memory with addSignature, read through the streaming
    // connector.
    sd = new CMSSignedDataContentInfo(new CMSDataContentInfo(DATA));
    sd.addSignature(null, TestKeys.key("signer"), signer, CMS.sha_1, AlgID.rsaEncryption, null);
    InputStream in =
      new CMSSignedDataInputConnector(TestKeys.in(TestKeys.encode(sd))).getInputStream();
    assertArrayEquals(DATA, in.readAllBytes());
    ((CMSSignedDataInputStream)in).verifySignature(signer);
  }

  @Test
  public void alteredOrUnreadContentFails()
    throws Exception
  {
    Vector signers = new Vector();
    signers.addElement(spec("signer", CMS.sha_1, false));
    byte[] bytes = stream(signers, null);

    // Verification is refused with nothing read, after only the content type has been read, and
    // after terminate() with no reads.
    assertRefused(new CMSSignedDataInputStream(TestKeys.in(bytes)));
    CMSSignedDataInputStream in = new CMSSignedDataInputStream(TestKeys.in(bytes));
    in.getEnclosedContentType();
    assertRefused(in);
    in = new CMSSignedDataInputStream(TestKeys.in(bytes));
    in.terminate();
    assertRefused(in);

    String text = new String(bytes, "ISO-8859-1");
    // The first "content" in the encoding lies in the unencrypted DATA; one bit is flipped, and
    // the content is read in full before the check must fail.
    bytes[text.indexOf("content")] ^= 1;
    in = new CMSSignedDataInputStream(TestKeys.in(bytes));
    in.readAllBytes();
    assertRefused(in);
  }

  @Test
  public void signerBy64BitKeyIdentifier()
    throws Exception
  {
    CMSSignerInfoSpec spec = spec("signer", CMS.sha_1, true);
    // With the 64-bit form turned on, the reader's signer identifier must be 8 bytes long.
    spec.useSPKI64(true);
    Vector signers = new Vector();
    signers.addElement(spec);

    CMSSignedDataInputStream in = new CMSSignedDataInputStream(TestKeys.in(stream(signers, null)));
    assertArrayEquals(DATA, in.readAllBytes());
    assertEquals(8, ((CMSSignerInfo)in.signers().nextElement()).getSPKI().length);
    in.verifySignature(TestKeys.cert("signer"));
  }
}
