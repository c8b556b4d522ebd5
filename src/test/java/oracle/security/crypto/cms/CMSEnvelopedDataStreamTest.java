/*
 * Exercises streaming EnvelopedData. The writer and its connector encrypt content for two
 * recipients at once: a key-transport entry for the "recipient" certificate, and a KEK entry under
 * a triple-DES key with identifier KEK_ID. The readers must recover the content with either
 * credential, and the in-memory CMSEnvelopedDataContentInfo must read the same encodings. Other
 * tests check originator info and unprotected attributes, content that fills whole blocks, and
 * that a wrong key or certificate shows up as InvalidInputException when the content is read.
 */
package oracle.security.crypto.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.util.InvalidInputException;
import org.junit.Test;

public class CMSEnvelopedDataStreamTest
{
  private static final byte[] DATA = "streamed enveloped content, in several writes".getBytes();
  /**
   * Given to the KEK recipient spec, and to the in-memory getEnclosed call that picks out that
   * entry.
   */
  private static final byte[] KEK_ID = { 1, 2, 3, 4 };

  /**
   * Each call builds a fresh Vector holding the same two recipients, key transport first and KEK
   * second.
   */
  private static Vector recipients()
    throws Exception
  {
    Vector recipients = new Vector();
    recipients.addElement(new CMSKeyTransRecipientInfoSpec(TestKeys.cert("recipient")));
    recipients.addElement(new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, TestKeys.des3Key(1), KEK_ID));
    return recipients;
  }

  /** Writes data through the stream in pieces of 7 bytes, then terminates it. */
  private static void write(OutputStream out, byte[] data)
    throws Exception
  {
    // For the 45-byte DATA the writes are six of 7 bytes and one of 3; Math.min keeps the last
    // piece inside the array. The cast below means the caller must pass a CMSOutputStream.
    for (int i = 0; i < data.length; i += 7)
      out.write(data, i, Math.min(7, data.length - i));
    ((CMSOutputStream)out).terminate();
  }

  private static byte[] stream(AlgorithmIdentifier alg, byte[] data)
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Uses the shorter constructor, with the cipher chosen by the caller.
    write(new CMSEnvelopedDataOutputStream(bytes, alg, recipients()), data);
    return bytes.toByteArray();
  }

  @Test
  public void streamRoundTrip()
    throws Exception
  {
    X509 cert = TestKeys.cert("recipient");
    PrivateKey key = TestKeys.key("recipient");
    OriginatorInfo orig = new OriginatorInfo();
    orig.addCertificate(TestKeys.cert("ca"));
    AttributeSet attrs = new AttributeSet();
    attrs.addAttribute(new ASN1ObjectID("1.2.3.5"), new ASN1OctetString(new byte[] { 7 }));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The longer constructor also takes the inner content type, a flag, originator info and
    // unprotected attributes.
    write(new CMSEnvelopedDataOutputStream(bytes, CMS.id_data, CMS.des_ede3_cbc, recipients(),
      true, orig, attrs), DATA);
    byte[] encoding = bytes.toByteArray();

    CMSEnvelopedDataInputStream in = new CMSEnvelopedDataInputStream(TestKeys.in(encoding), key, cert);
    assertEquals(CMS.id_data, in.getEnclosedContentType());
    // Only the OIDs are compared, so any parameters carried in the read-back identifier do not
    // matter.
    assertEquals(CMS.des_ede3_cbc.getOID(), in.getContentEncryptionAlgID().getOID());
    assertEquals(TestKeys.cert("ca"), in.getOrginatorInfo().getCertificateSet().elementAt(0));
    assertArrayEquals(DATA, in.readAllBytes());
    // Attributes are compared by encoding after the content has been read, then again on a fresh
    // reader before any read.
    assertArrayEquals(TestKeys.encode(attrs), TestKeys.encode(in.getUnprotectedAttribs()));
    // before any read
    in = new CMSEnvelopedDataInputStream(TestKeys.in(encoding), key, cert);
    assertArrayEquals(TestKeys.encode(attrs), TestKeys.encode(in.getUnprotectedAttribs()));
    // The KEK reader is given only the key, with no identifier, and must still find its entry.
    assertArrayEquals(DATA, new CMSEnvelopedDataInputStream(TestKeys.in(encoding), TestKeys.des3Key(1)).readAllBytes());

    // The in-memory class must open the streamed encoding with both the certificate credential and
    // the KEK credential.
    CMSEnvelopedDataContentInfo ed = new CMSEnvelopedDataContentInfo(TestKeys.in(encoding));
    assertArrayEquals(DATA, ((CMSDataContentInfo)ed.getEnclosed(key, cert)).getData());
    assertArrayEquals(DATA, ((CMSDataContentInfo)ed.getEnclosed(TestKeys.des3Key(1), KEK_ID)).getData());
    assertArrayEquals(TestKeys.encode(attrs), TestKeys.encode(ed.getUnprotectedAttribs()));
  }

  @Test
  public void connectorsAndInMemoryOutput()
    throws Exception
  {
    X509 cert = TestKeys.cert("recipient");
    PrivateKey key = TestKeys.key("recipient");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Null originator info and null attributes are accepted.
    CMSEnvelopedDataOutputConnector oc = new CMSEnvelopedDataOutputConnector(bytes, CMS.id_data,
      CMS.des_ede3_cbc, recipients(), true, null, null);
    write(oc.getOutputStream(), DATA);
    CMSEnvelopedDataInputConnector ic =
      new CMSEnvelopedDataInputConnector(TestKeys.in(bytes.toByteArray()), key, cert);
    assertEquals(CMS.id_data, ic.getEnclosedContentType());
    assertArrayEquals(DATA, ic.getInputStream().readAllBytes());

    CMSEnvelopedDataContentInfo ed =
      new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(DATA), CMS.des_ede3_cbc);
    ed.addRecipient(new CMSKeyTransRecipientInfoSpec(cert, true));
    ed.addRecipient(CMS.id_alg_CMS3DESwrap, TestKeys.des3Key(1), KEK_ID, null, null);
    byte[] encoding = TestKeys.encode(ed);
    assertArrayEquals(DATA, new CMSEnvelopedDataInputStream(TestKeys.in(encoding), key, cert).readAllBytes());
    assertArrayEquals(DATA, new CMSEnvelopedDataInputStream(TestKeys.in(encoding), TestKeys.des3Key(1)).readAllBytes());
  }

  @Test
  public void contentOfWholeBlocksGetsAPaddingBlock()
    throws Exception
  {
    // 128 blocks of 8: two full 512-byte segments, then a block of padding alone
    byte[] data = new byte[1024];
    for (int i = 0; i < data.length; i++)
      data[i] = (byte)i;
    // The 1024 bytes of data are 128 blocks of 8, so the padding has to come as an extra block of
    // its own.
    byte[] encoding = stream(CMS.des_ede3_cbc, data);
    assertArrayEquals(data, new CMSEnvelopedDataInputStream(TestKeys.in(encoding), TestKeys.des3Key(1)).readAllBytes());
  }

  @Test
  public void wrongKeyFails()
    throws Exception
  {
    byte[] encoding = stream(CMS.des_ede3_cbc, DATA);
    // Three mismatches: the signer's key with the recipient's certificate, a different KEK, and
    // the signer's key and certificate, which match no entry. Building the readers must not fail;
    // the error has to come from readAllBytes as InvalidInputException.
    InputStream[] wrong = {
      new CMSEnvelopedDataInputStream(TestKeys.in(encoding), TestKeys.key("signer"), TestKeys.cert("recipient")),
      new CMSEnvelopedDataInputStream(TestKeys.in(encoding), TestKeys.des3Key(2)),
      new CMSEnvelopedDataInputStream(TestKeys.in(encoding), TestKeys.key("signer"), TestKeys.cert("signer")) };
    for (int i = 0; i < wrong.length; i++)
    {
      try
      {
        wrong[i].readAllBytes();
        fail("wrong key " + i);
      }
      catch (InvalidInputException e)
      {
      }
    }
  }
}
