/*
 * Tests that signed-data messages survive encoding and parsing and that their signatures verify
 * only when they should. Most tests build a SignedData around DATA with the "signer" fixture key
 * and certificate, encode it with TestKeys.encode and parse it back, so the assertions run on the
 * decoded form. Verification is then tried against the original content, other content, another
 * certificate or a trust policy holding only the "ca" fixture. Further tests cover detached
 * signatures, signers named by subject key identifier, certificate-only messages and a SignerInfo
 * used on its own. The tests share no state beyond the fixtures they load.
 */
package oracle.security.crypto.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.Attribute;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.CertificateTrustPolicy;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AuthenticationException;
import org.junit.Test;

public class CMSSignedDataTest
{
  /**
   * Attribute type used as a signed attribute in one test and as an unsigned one in another; only
   * its presence and round trip are checked.
   */
  private static final ASN1ObjectID signingTime = new ASN1ObjectID("1.2.840.113549.1.9.5");
  private static final byte[] DATA = "signed content".getBytes();

  /** The data signed by the test signer, written and read back. */
  private static CMSSignedDataContentInfo signed(AttributeSet attrs, boolean external)
    throws Exception
  {
    CMSSignedDataContentInfo sd = new CMSSignedDataContentInfo(new CMSDataContentInfo(DATA));
    // Must be set before the message is encoded; with true the decoded message reports
    // isExternalSignature and needs the content supplied again to verify.
    sd.writeExternalSignature(external);
    sd.addSignature(attrs, TestKeys.key("signer"), TestKeys.cert("signer"), CMS.sha_1,
                    AlgID.rsaEncryption, null);
    // Returns the parsed copy rather than sd, so callers test what a reader of the bytes would
    // see.
    return new CMSSignedDataContentInfo(TestKeys.in(TestKeys.encode(sd)));
  }

  /**
   * Passes only if verifying against content throws AuthenticationException; the AssertionError
   * from fail() is not caught, so a successful verify fails the test, and any other exception type
   * also escapes and fails it.
   */
  private static void assertRefused(CMSSignedDataContentInfo sd, CMSContentInfo content)
    throws Exception
  {
    try
    {
      sd.verifySignature(TestKeys.cert("signer"), content);
      fail("verified");
    }
    catch (AuthenticationException e)
    {
    }
  }

  @Test
  public void signWriteReadVerify()
    throws Exception
  {
    X509 signer = TestKeys.cert("signer");
    CMSSignedDataContentInfo sd = new CMSSignedDataContentInfo(new CMSDataContentInfo(DATA));
    sd.addSignature(null, TestKeys.key("signer"), signer, CMS.sha_1, AlgID.rsaEncryption, null);
    sd.addCertificate(signer);
    sd.addCRL(TestKeys.crl());
    // The signer here is named by issuer and serial number and the version is 1; the
    // subject-key-identifier test below expects 3.
    assertTrue(sd.toString().contains("Version: 1"));

    // inputInstance picks the class from the encoded content type, so the cast checks that
    // SignedData is recognised without being asked for.
    CMSSignedDataContentInfo back = (CMSSignedDataContentInfo)
      CMSContentInfo.inputInstance(TestKeys.in(TestKeys.encode(sd)));
    assertEquals(1, back.getVersion().intValue());
    assertArrayEquals(DATA, ((CMSDataContentInfo)back.getEnclosed()).getData());
    assertEquals(1, back.getCertificates().size());
    assertEquals(1, back.getCRLs().size());
    assertEquals(signer.getSerialNo(), back.getSignerInfo(signer).getSerialNo());
    // With no content argument the content enclosed in the parsed message is used.
    back.verifySignature(signer);
    Vector trusted = new Vector();
    trusted.addElement(TestKeys.cert("ca"));
    // Only the CA is trusted, so the test expects the signer certificate carried in the message by
    // addCertificate to be found and chained to it.
    back.verify(new CertificateTrustPolicy(trusted));
  }

  @Test
  public void alteredContentOrUnknownSignerFails()
    throws Exception
  {
    CMSSignedDataContentInfo sd = signed(null, false);
    assertRefused(sd, new CMSDataContentInfo("other content".getBytes()));
    try
    {
      // The recipient certificate never signed, and the test expects the distinct
      // UnknownSignerException rather than an authentication failure.
      sd.verifySignature(TestKeys.cert("recipient"));
      fail("unknown signer accepted");
    }
    catch (UnknownSignerException e)
    {
    }
  }

  @Test
  public void signedAttributesCarryContentTypeAndDigest()
    throws Exception
  {
    AttributeSet attrs = new AttributeSet();
    attrs.addAttribute(signingTime, new ASN1Date(new Date(), false));
    CMSSignedDataContentInfo sd = signed(attrs, false);
    AttributeSet back = sd.getSignerInfo(TestKeys.cert("signer")).getSignedAttributes();
    // Only signingTime was passed in, yet three attributes come back: signing adds contentType,
    // checked next, and the message digest.
    assertEquals(3, back.size());
    assertEquals(CMS.id_data, back.getAttributeValues(CMS.id_contentType).elementAt(0));
    sd.verifySignature(TestKeys.cert("signer"));
    // the messageDigest attribute no longer matches, then the contentType attribute
    assertRefused(sd, new CMSDataContentInfo("other content".getBytes()));
    assertRefused(sd, new CMSSignedDataContentInfo(new CMSDataContentInfo(DATA)));
  }

  @Test
  public void encodingsThatDifferInOneByteAreNotEqual()
    throws Exception
  {
    // The content bytes are 61 80 62 in hex; replace finds that run inside the encoding and turns
    // 80 into 81, changing one byte of the signed content and nothing else.
    byte[] enc = TestKeys.encode(TestKeys.signedData(new byte[] { 'a', (byte)0x80, 'b' }));
    CMSSignedDataContentInfo sd = new CMSSignedDataContentInfo(TestKeys.in(enc));
    // Two parses of the same bytes are equal; the one-byte change below must make them unequal.
    assertTrue(sd.equals(new CMSSignedDataContentInfo(TestKeys.in(enc))));
    assertFalse(sd.equals(new CMSSignedDataContentInfo(TestKeys.in(TestKeys.replace(enc, "618062", "618162")))));
  }

  @Test
  public void detachedSignature()
    throws Exception
  {
    CMSSignedDataContentInfo sd = signed(null, true);
    assertTrue(sd.isExternalSignature());
    // A detached encoding does not carry DATA, so its enclosed content does not verify, while DATA
    // passed separately on the next line does.
    assertRefused(sd, sd.getEnclosed());
    sd.verifySignature(TestKeys.cert("signer"), new CMSDataContentInfo(DATA));
    // Once the content is attached, verifySignature without a content argument succeeds.
    sd.setEnclosed(new CMSDataContentInfo(DATA));
    sd.verifySignature(TestKeys.cert("signer"));
    // Only checks that attaching content to an empty, unsigned object does not throw.
    new CMSSignedDataContentInfo().setEnclosed(new CMSDataContentInfo(DATA));
  }

  @Test
  public void version3SignerBySubjectKeyIdentifier()
    throws Exception
  {
    X509 signer = TestKeys.cert("signer");
    // Runs once with the extra addSignature flag false and once with it true.
    for (int bits64 = 0; bits64 < 2; bits64++)
    {
      CMSSignedDataContentInfo sd = new CMSSignedDataContentInfo(new CMSDataContentInfo(DATA));
      sd.addSignature(null, TestKeys.key("signer"), signer, CMS.sha_1, AlgID.rsaEncryption, null,
                      bits64 == 1);
      CMSSignedDataContentInfo back =
        new CMSSignedDataContentInfo(TestKeys.in(TestKeys.encode(sd)));
      // Naming the signer by key identifier raises the version to 3.
      assertEquals(3, back.getVersion().intValue());
      CMSSignerInfo si = back.getSignerInfo(signer);
      // The identifier is 20 bytes, the size of a SHA-1 value, or 8 bytes (64 bits) when the flag
      // is set.
      assertEquals(bits64 == 1 ? 8 : 20, si.getSPKI().length);
      // With a key identifier there is no issuer to report.
      assertEquals(null, si.getIssuer());
      // getSignerInfo and verifySignature still match the certificate to the key identifier.
      back.verifySignature(signer);
    }
    // verify(policy) finds signers by issuer and serial number only: no path, not a crash
    CMSSignedDataContentInfo sd = new CMSSignedDataContentInfo(new CMSDataContentInfo(DATA));
    sd.addSignature(null, TestKeys.key("signer"), signer, CMS.sha_1, AlgID.rsaEncryption, null,
                    false);
    sd.addCertificate(signer);
    Vector trusted = new Vector();
    trusted.addElement(TestKeys.cert("ca"));
    try
    {
      sd.verify(new CertificateTrustPolicy(trusted));
      fail("verified");
    }
    catch (AuthenticationException e)
    {
    }
  }

  @Test
  public void certificatesOnly()
    throws Exception
  {
    // No data and no signers: the message carries certificates only.
    CMSSignedDataContentInfo sd = new CMSSignedDataContentInfo(new CMSDataContentInfo());
    sd.addCertificate(TestKeys.cert("ca"));
    sd.addCertificate(TestKeys.cert("signer"));
    CMSSignedDataContentInfo back = (CMSSignedDataContentInfo)
      CMSContentInfo.inputInstance(TestKeys.in(TestKeys.encode(sd)));
    // Degenerate because no signer was added; the next line checks the signer list is empty.
    assertTrue(back.isDegenerate());
    assertFalse(back.signers().hasMoreElements());
    assertEquals(2, back.getCertificates().size());
  }

  @Test
  public void signerInfoOnItsOwn()
    throws Exception
  {
    X509 signer = TestKeys.cert("signer");
    // Signs DATA directly with no signed attributes, outside any SignedData.
    CMSSignerInfo si = new CMSSignerInfo(new CMSDataContentInfo(DATA), null,
      TestKeys.key("signer"), signer, CMS.sha_1, AlgID.rsaEncryption, null);
    // The bytes are discarded; the call only makes the encoding happen before the attribute is
    // added.
    TestKeys.encode(si);
    // added after the encoding was cached: it must still reach the output
    si.addUnsignedAttribute(new Attribute(signingTime, new ASN1Date(new Date(0), false)));

    CMSSignerInfo back = new CMSSignerInfo(TestKeys.in(TestKeys.encode(si)));
    assertEquals(signer.getIssuer(), back.getIssuer());
    assertEquals(signer.getSerialNo(), back.getSerialNo());
    assertEquals(CMS.sha_1, back.getDigestAlgID());
    assertEquals(AlgID.rsaEncryption, back.getDigestEncryptionAlgID());
    // The parsed signature value must equal the one computed at signing byte for byte.
    assertArrayEquals(si.getEncryptedDigest(), back.getEncryptedDigest());
    assertNotNull(back.getUnsignedAttributes().getAttributeValues(signingTime));
    // Verifies with the public key rather than a certificate; the unsigned attribute added after
    // signing does not affect the result.
    back.verifySignature(new CMSDataContentInfo(DATA), signer.getPublicKey());
  }
}
