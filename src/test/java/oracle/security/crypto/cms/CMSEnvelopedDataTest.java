/*
 * Tests the in-memory CMSEnvelopedDataContentInfo. An envelope is built around DATA, key-transport
 * and KEK recipients are added in their various forms, and the envelope is encoded and opened
 * again with the matching private key and certificate, or with a KEK and its identifier.
 * readBack() re-parses an encoding through the generic CMSContentInfo.inputInstance factory, while
 * other checks use the stream constructor, so both parsing paths are covered. Further tests check
 * the exceptions for an unknown recipient or a wrong KEK, and that single recipient infos encode
 * and decode on their own with the expected version numbers.
 */
package oracle.security.crypto.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.InvalidKeyException;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.core.SymmetricKey;
import org.junit.Test;

public class CMSEnvelopedDataTest
{
  private static final byte[] DATA = "enveloped content".getBytes();
  private static final byte[] KEK_ID = { 1, 2, 3, 4 };

  /**
   * A small other-key-attribute, an OID followed by an octet string; every call builds equal
   * content, so the encodings of two calls compare equal.
   */
  private static ASN1Sequence other()
  {
    ASN1Sequence other = new ASN1Sequence();
    other.addElement(new ASN1ObjectID("1.2.3.4"));
    other.addElement(new ASN1OctetString(new byte[] { 9 }));
    return other;
  }

  private static CMSEnvelopedDataContentInfo newEnvelope(AlgorithmIdentifier alg)
    throws Exception
  {
    return new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(DATA), alg);
  }

  private static CMSEnvelopedDataContentInfo readBack(CMSEnvelopedDataContentInfo ed)
    throws Exception
  {
    return (CMSEnvelopedDataContentInfo)CMSContentInfo.inputInstance(TestKeys.in(TestKeys.encode(ed)));
  }

  /**
   * The cast assumes the enclosed content is plain data.
   */
  private static byte[] data(CMSContentInfo ci)
  {
    return ((CMSDataContentInfo)ci).getData();
  }

  @Test
  public void envelopedDataRoundTrip()
    throws Exception
  {
    X509 cert = TestKeys.cert("recipient");
    PrivateKey key = TestKeys.key("recipient");
    CMSEnvelopedDataContentInfo ed = newEnvelope(CMS.des_ede3_cbc);
    ed.addRecipient(cert, AlgID.rsaEncryption);
    OriginatorInfo orig = new OriginatorInfo();
    orig.addCertificate(TestKeys.cert("ca"));
    orig.addCRL(TestKeys.crl());
    ed.setOriginatorInfo(orig);
    AttributeSet attrs = new AttributeSet();
    attrs.addAttribute(new ASN1ObjectID("1.2.3.5"), new ASN1OctetString(new byte[] { 7 }));
    ed.setUnprotectedAttribs(attrs);
    byte[] encoding = TestKeys.encode(ed);

    // The object is opened before it is encoded as well as after, so both the freshly built state
    // and the parsed state are covered.
    assertArrayEquals(DATA, data(ed.getEnclosed(key, cert)));
    CMSEnvelopedDataContentInfo back = new CMSEnvelopedDataContentInfo(TestKeys.in(encoding));
    assertArrayEquals(DATA, data(back.getEnclosed(key, cert)));
    assertArrayEquals(DATA, data(readBack(ed).getEnclosed(key, cert)));
    assertEquals(2, back.getVersion().intValue());
    assertEquals(CMS.id_data, back.getEnclosedContentType());
    assertEquals(TestKeys.cert("ca"), back.getOriginatorInfo().getCertificateSet().elementAt(0));
    // Exactly the one CRL added to the originator info must come back.
    assertEquals(1, back.getOriginatorInfo().getCertificateRevocationLists().size());
    assertArrayEquals(TestKeys.encode(attrs), TestKeys.encode(back.getUnprotectedAttribs()));
  }

  @Test
  public void eachRecipientKindOpensTheContent()
    throws Exception
  {
    X509 cert = TestKeys.cert("recipient");
    PrivateKey key = TestKeys.key("recipient");
    // Four key-transport forms: addRecipient with a true or false flag, and a spec built with or
    // without its second argument.
    for (int kind = 0; kind < 4; kind++)
    {
      CMSEnvelopedDataContentInfo ed = newEnvelope(CMS.rc2_cbc);
      if (kind == 0)
        ed.addRecipient(cert, AlgID.rsaEncryption, true);
      else if (kind == 1)
        ed.addRecipient(cert, AlgID.rsaEncryption, false);
      else if (kind == 2)
        ed.addRecipient(new CMSKeyTransRecipientInfoSpec(cert));
      else
        ed.addRecipient(new CMSKeyTransRecipientInfoSpec(cert, true));
      assertArrayEquals("kind " + kind, DATA, data(ed.getEnclosed(key, cert)));
      assertArrayEquals("kind " + kind, DATA, data(readBack(ed).getEnclosed(key, cert)));
    }
    // specs of the subject key identifier form compare without issuer and serial number
    assertEquals(new CMSKeyTransRecipientInfoSpec(cert, true), new CMSKeyTransRecipientInfoSpec(cert, true));
    // A spec built with the flag must not equal one built without it, even for the same
    // certificate.
    assertFalse(new CMSKeyTransRecipientInfoSpec(cert, true).equals(new CMSKeyTransRecipientInfoSpec(cert)));

    SymmetricKey kek = TestKeys.des3Key(1);
    // A fixed date keeps the encoding the same on every run.
    Date date = new Date(1700000000000L);
    // Each row is a key date and an other-key-attribute: neither, the attribute only, or both.
    // getEnclosed is passed the same values that were used to add the recipient.
    Object[][] keks = { { null, null }, { null, other() }, { date, other() } };
    for (int i = 0; i < keks.length; i++)
    {
      Date d = (Date)keks[i][0];
      ASN1Sequence o = (ASN1Sequence)keks[i][1];
      CMSEnvelopedDataContentInfo ed = newEnvelope(CMS.des_ede3_cbc);
      ed.addRecipient(CMS.id_alg_CMS3DESwrap, kek, KEK_ID, d, o);
      assertArrayEquals("kek " + i, DATA, data(ed.getEnclosed(kek, KEK_ID, d, o)));
      assertArrayEquals("kek " + i, DATA, data(readBack(ed).getEnclosed(kek, KEK_ID, d, o)));
    }

    // A 16-byte RC2 key checks the RC2 key wrap alongside the triple-DES wrap.
    SymmetricKey rc2kek = new SymmetricKey("sixteen byte key".getBytes(), CMS.rc2_cbc);
    CMSEnvelopedDataContentInfo ed = newEnvelope(CMS.rc2_cbc);
    ed.addRecipient(new CMSKEKRecipientInfoSpec(CMS.id_alg_CMSRC2wrap, rc2kek, KEK_ID));
    assertArrayEquals(DATA, data(ed.getEnclosed(rc2kek, KEK_ID)));
    assertArrayEquals(DATA, data(readBack(ed).getEnclosed(rc2kek, KEK_ID)));
  }

  @Test
  public void severalKekRecipientsEachOpenTheContent()
    throws Exception
  {
    // identifiers that the platform charset cannot decode
    byte[][] ids = { { (byte)0x80 }, { (byte)0x81 } };
    SymmetricKey[] keks = { TestKeys.des3Key(1), TestKeys.des3Key(2) };
    CMSEnvelopedDataContentInfo ed = newEnvelope(CMS.des_ede3_cbc);
    // Two KEK entries are added, each with its own key and identifier.
    for (int i = 0; i < ids.length; i++)
      ed.addRecipient(CMS.id_alg_CMS3DESwrap, keks[i], ids[i], null, null);
    byte[] encoding = TestKeys.encode(ed);
    for (int i = 0; i < ids.length; i++)
    {
      assertArrayEquals(DATA, data(new CMSEnvelopedDataContentInfo(TestKeys.in(encoding)).getEnclosed(keks[i], ids[i])));
      // the stream takes the entry that the key unwraps, whichever comes first
      assertArrayEquals(DATA, new CMSEnvelopedDataInputStream(TestKeys.in(encoding), keks[i]).readAllBytes());
    }
  }

  @Test
  public void unknownRecipientAndWrongKek()
    throws Exception
  {
    SymmetricKey kek = TestKeys.des3Key(1);
    CMSEnvelopedDataContentInfo ed = newEnvelope(CMS.des_ede3_cbc);
    ed.addRecipient(TestKeys.cert("recipient"), AlgID.rsaEncryption);
    ed.addRecipient(CMS.id_alg_CMS3DESwrap, kek, KEK_ID, null, null);
    CMSEnvelopedDataContentInfo back = readBack(ed);
    try
    {
      // A certificate that matches no key-transport entry must give UnknownRecipientException.
      back.getEnclosed(TestKeys.key("signer"), TestKeys.cert("signer"));
      fail("unknown certificate");
    }
    catch (UnknownRecipientException e)
    {
    }
    try
    {
      // The right KEK with an identifier no entry carries is also an unknown recipient.
      back.getEnclosed(kek, new byte[] { 5 });
      fail("unknown key id");
    }
    catch (UnknownRecipientException e)
    {
    }
    try
    {
      // The right identifier with the wrong KEK gets past entry selection and fails in unwrapping,
      // where the message must mention the checksum.
      back.getEnclosed(TestKeys.des3Key(2), KEK_ID);
      fail("wrong kek");
    }
    catch (InvalidKeyException e)
    {
      assertTrue(e.getMessage().contains("Checksum"));
    }
  }

  @Test
  public void recipientInfosReadBackOnTheirOwn()
    throws Exception
  {
    X509 cert = TestKeys.cert("recipient");
    SymmetricKey cek = TestKeys.des3Key(1);
    // A key-transport info built directly from the content key, the recipient's public key and an
    // identifier from CMSUtils.generateSPKI64; it must read back as version 2.
    CMSKeyTransRecipientInfo ktri =
      new CMSKeyTransRecipientInfo(cek, cert.getPublicKey(), CMSUtils.generateSPKI64(cert), AlgID.rsaEncryption);
    CMSKeyTransRecipientInfo ktBack =
      (CMSKeyTransRecipientInfo)CMSRecipientInfo.inputInstance(TestKeys.in(TestKeys.encode(ktri)));
    assertEquals(2, ktBack.getVersion().intValue());
    assertArrayEquals(ktri.getSPKI(), ktBack.getSPKI());
    assertEquals(AlgID.rsaEncryption, ktBack.getKeyEncryptionAlgID());
    // Unwrapping with the recipient's private key must give back the same content-key bytes.
    assertArrayEquals(cek.getBytes(), ktBack.getContentEncryptionKey(TestKeys.key("recipient")).getBytes());

    // a KEK entry with no date but an other-key-attribute
    SymmetricKey kek = TestKeys.des3Key(2);
    CMSKEKRecipientInfo kekri = new CMSKEKRecipientInfo(cek,
      new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, kek, KEK_ID, null, other()));
    CMSKEKRecipientInfo kekBack = (CMSKEKRecipientInfo)CMSRecipientInfo.inputInstance(
      TestKeys.in(TestKeys.encode(ASN1Utils.addImplicitTag(kekri, 2))));
    // Version 4 is expected for a KEK entry.
    assertEquals(4, kekBack.getVersion().intValue());
    assertArrayEquals(KEK_ID, kekBack.getRecipientInfoSpec().getKeyIdentifier());
    assertNull(kekBack.getRecipientInfoSpec().getKeyDate());
    assertArrayEquals(TestKeys.encode(other()),
      TestKeys.encode(kekBack.getRecipientInfoSpec().getOtherKeyAttribute()));
    assertArrayEquals(cek.getBytes(), kekBack.getContentEncryptionKey(kek).getBytes());
  }
}
