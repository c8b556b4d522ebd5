/*
 * Nests streaming CMS connectors so that the output of one layer feeds the next, then unwraps the
 * result layer by layer, checking content types, content, and each outer layer's signature, digest
 * or MAC. Output connectors are built outermost first, each taking the one before it, and write()
 * pushes CONTENT into the innermost layer and terminates it. On the read side, input connectors
 * are built in the same outer-to-inner order; the innermost stream is read fully, then the outer
 * streams are terminated before verification. One test re-reads a nested encoding through the
 * in-memory classes, and another checks that changing the inner content breaks the outer
 * signature.
 */
package oracle.security.crypto.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Vector;

import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.core.SymmetricKey;
import org.junit.Test;

public class CMSNestingTest
{
  private static final byte[] CONTENT = "nested content, written in several pieces".getBytes();

  /**
   * One signer, the "signer" key and certificate with SHA-1 and RSA, and null signed attributes.
   */
  private static Vector signers()
    throws Exception
  {
    Vector signers = new Vector();
    signers.addElement(new CMSSignerInfoSpec(null, TestKeys.key("signer"), TestKeys.cert("signer"),
                                             CMS.sha_1, AlgID.rsaEncryption, null));
    return signers;
  }

  private static Vector certs()
    throws Exception
  {
    Vector certs = new Vector();
    certs.addElement(TestKeys.cert("signer"));
    return certs;
  }

  private static Vector recipients()
    throws Exception
  {
    Vector recipients = new Vector();
    recipients.addElement(new CMSKeyTransRecipientInfoSpec(TestKeys.cert("recipient")));
    return recipients;
  }

  /**
   * The content goes in as 10 bytes and then the rest. Only the innermost stream is terminated,
   * and callers read the byte array straight after, so terminating it must complete every outer
   * layer.
   */
  private static void write(CMSOutputConnector inner)
    throws Exception
  {
    OutputStream out = inner.getOutputStream();
    out.write(CONTENT, 0, 10);
    out.write(CONTENT, 10, CONTENT.length - 10);
    ((CMSOutputStream)out).terminate();
  }

  /** CompressedData inside SignedData inside EnvelopedData. */
  private static byte[] envelopedSignedCompressed()
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Each outer connector declares the inner type its child produces: signed data inside
    // enveloped, compressed data inside signed, and plain data inside compressed.
    CMSEnvelopedDataOutputConnector enveloped = new CMSEnvelopedDataOutputConnector(
      bytes, CMS.id_signedData, CMS.des_ede3_cbc, recipients());
    CMSSignedDataOutputConnector signed = new CMSSignedDataOutputConnector(
      enveloped, signers(), certs(), null, CMS.id_ct_compressedData, false);
    write(new CMSCompressedDataOutputConnector(signed, CMS.id_alg_zlibCompress, CMS.id_data));
    return bytes.toByteArray();
  }

  @Test
  public void threeLayersReadBackInOrder()
    throws Exception
  {
    byte[] encoding = envelopedSignedCompressed();
    X509 signer = TestKeys.cert("signer");

    // Each input connector is given the one outside it, and each must report the next layer's
    // content type before reading begins.
    CMSEnvelopedDataInputConnector enveloped = new CMSEnvelopedDataInputConnector(
      TestKeys.in(encoding), TestKeys.key("recipient"), TestKeys.cert("recipient"));
    assertEquals(CMS.id_signedData, enveloped.getEnclosedContentType());
    CMSSignedDataInputConnector signed = new CMSSignedDataInputConnector(enveloped);
    assertEquals(CMS.id_ct_compressedData, signed.getEnclosedContentType());
    CMSCompressedDataInputConnector compressed = new CMSCompressedDataInputConnector(signed);
    assertArrayEquals(CONTENT, compressed.getInputStream().readAllBytes());
    CMSSignedDataInputStream signedIn = (CMSSignedDataInputStream)signed.getInputStream();
    // The signed layer and then the enveloped layer are terminated once the innermost content has
    // been read, before the signature is verified.
    signedIn.terminate();
    ((CMSInputStream)enveloped.getInputStream()).terminate();
    signedIn.verifySignature(signer);

    // The same bytes read back through the in-memory classes, layer by layer.
    CMSEnvelopedDataContentInfo env =
      (CMSEnvelopedDataContentInfo)CMSContentInfo.inputInstance(TestKeys.in(encoding));
    CMSSignedDataContentInfo sd = (CMSSignedDataContentInfo)env.getEnclosed(
      TestKeys.key("recipient"), TestKeys.cert("recipient"));
    sd.verifySignature(signer);
    CMSCompressedDataContentInfo cd = (CMSCompressedDataContentInfo)sd.getEnclosed();
    assertArrayEquals(CONTENT, ((CMSDataContentInfo)cd.getEnclosed()).getData());
  }

  /** EnvelopedData inside SignedData: the signature is over the enveloped layer. */
  @Test
  public void envelopedInsideSigned()
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Here the signed layer is outermost, so its inner type is id-envelopedData.
    CMSSignedDataOutputConnector signed = new CMSSignedDataOutputConnector(
      bytes, signers(), certs(), null, CMS.id_envelopedData, false);
    write(new CMSEnvelopedDataOutputConnector(signed, CMS.id_data, CMS.des_ede3_cbc,
                                              recipients(), true));

    CMSSignedDataInputConnector signedIn =
      new CMSSignedDataInputConnector(TestKeys.in(bytes.toByteArray()));
    CMSEnvelopedDataInputConnector enveloped = new CMSEnvelopedDataInputConnector(
      signedIn, TestKeys.key("recipient"), TestKeys.cert("recipient"));
    assertArrayEquals(CONTENT, enveloped.getInputStream().readAllBytes());
    CMSSignedDataInputStream sd = (CMSSignedDataInputStream)signedIn.getInputStream();
    // The signed stream is terminated only after the enveloped content inside it has been read in
    // full.
    sd.terminate();
    sd.verifySignature(TestKeys.cert("signer"));
  }

  /** EncryptedData inside DigestedData inside AuthenticatedData. */
  @Test
  public void encryptedInsideDigestedInsideAuthenticated()
    throws Exception
  {
    // 24-byte triple-DES keys: kek is the key of the one KEK recipient, identified by the bytes of
    // "kek", macKey is handed to the authenticated layer, and contentKey encrypts the innermost
    // layer.
    SymmetricKey kek = new SymmetricKey(new byte[24], CMS.des_ede3_cbc);
    SymmetricKey macKey = new SymmetricKey("0123456789abcdef01234567".getBytes(), CMS.des_ede3_cbc);
    SymmetricKey contentKey = new SymmetricKey("76543210fedcba9876543210".getBytes(), CMS.des_ede3_cbc);
    Vector recipients = new Vector();
    recipients.addElement(new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, kek, "kek".getBytes()));

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // AuthenticatedData outermost with HMAC-SHA1 and a SHA-1 digest, carrying DigestedData, which
    // in turn carries EncryptedData.
    CMSAuthenticatedDataOutputConnector auth = new CMSAuthenticatedDataOutputConnector(
      bytes, null, recipients, CMS.hmac_SHA_1, CMS.sha_1, CMS.id_digestedData, new AttributeSet(),
      null, macKey, false);
    CMSDigestedDataOutputConnector digested = new CMSDigestedDataOutputConnector(
      auth, CMS.sha_1, CMS.id_encryptedData, true);
    write(new CMSEncryptedDataOutputConnector(digested, contentKey, CMS.des_ede3_cbc, CMS.id_data));

    // Only kek is given to the reader, which has to match the KEK entry in the authenticated
    // layer.
    CMSAuthenticatedDataInputConnector authIn =
      new CMSAuthenticatedDataInputConnector(TestKeys.in(bytes.toByteArray()), kek);
    CMSDigestedDataInputConnector digestedIn = new CMSDigestedDataInputConnector(authIn);
    CMSEncryptedDataInputConnector encryptedIn =
      new CMSEncryptedDataInputConnector(digestedIn, contentKey);
    assertArrayEquals(CONTENT, encryptedIn.getInputStream().readAllBytes());
    CMSDigestedDataInputStream dd = (CMSDigestedDataInputStream)digestedIn.getInputStream();
    // Each outer stream is terminated before its check: the digest first, then the MAC.
    dd.terminate();
    dd.verify();
    CMSAuthenticatedDataInputStream ad = (CMSAuthenticatedDataInputStream)authIn.getInputStream();
    ad.terminate();
    ad.verifyMAC();
  }

  @Test
  public void alteredInnermostContentFailsTheSignature()
    throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    CMSSignedDataOutputConnector signed = new CMSSignedDataOutputConnector(
      bytes, signers(), certs(), null, CMS.id_digestedData, false);
    write(new CMSDigestedDataOutputConnector(signed, CMS.sha_1, CMS.id_data, true));
    byte[] encoding = bytes.toByteArray();
    // ISO-8859-1 maps each byte to exactly one char, so indexOf gives a byte offset into the
    // encoding; the first "pieces" lies in the unencrypted CONTENT, and flipping its low bit
    // changes one byte.
    String text = new String(encoding, "ISO-8859-1");
    encoding[text.indexOf("pieces")] ^= 1;

    CMSSignedDataInputConnector signedIn = new CMSSignedDataInputConnector(TestKeys.in(encoding));
    // The digest is not checked; the changed content must be caught by the outer signature alone.
    new CMSDigestedDataInputConnector(signedIn).getInputStream().readAllBytes();
    CMSSignedDataInputStream sd = (CMSSignedDataInputStream)signedIn.getInputStream();
    sd.terminate();
    try
    {
      sd.verifySignature(TestKeys.cert("signer"));
      fail("altered content verified");
    }
    catch (AuthenticationException expected)
    {
    }
  }
}
