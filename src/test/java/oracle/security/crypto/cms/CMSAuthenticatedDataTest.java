/*
 * Tests AuthenticatedData in three forms, the in-memory CMSAuthenticatedDataContentInfo, the
 * output and input stream pair, and the connectors, and checks that each form reads what the
 * others write. Each case encodes, parses back and verifies the MAC through a key-transport
 * recipient (the recipient certificate and RSA key) or a KEK recipient (des3Key(50) with KEK_ID).
 * The key given to the constructors is always des3Key(1). assertMACOverAttributes recomputes that
 * key's HMAC through the JCE. The failure tests flip one content bit or present a key that matches
 * no recipient.
 */
package oracle.security.crypto.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.core.SymmetricKey;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;
import org.junit.Test;

public class CMSAuthenticatedDataTest
{
  /**
   * alterContent searches the encoding for exactly these bytes.
   */
  private static final byte[] DATA = "authenticated content".getBytes();
  /**
   * Key identifier of the KEK recipient. verifyMAC must be given the same bytes;
   * unknownRecipientFails shows that a different identifier is refused.
   */
  private static final byte[] KEK_ID = { 1, 2, 3, 4 };

  /**
   * Each call builds a new set holding one attribute with an arbitrary OID and a one-byte OCTET
   * STRING, so the authenticated and unauthenticated arguments never share an object.
   */
  private static AttributeSet attrs()
  {
    AttributeSet a = new AttributeSet();
    a.addAttribute(new ASN1ObjectID("1.2.3.4"), new ASN1OctetString(new byte[] { 9 }));
    return a;
  }

  /**
   * Encodes ad, parses it with the generic factory and casts the result. A ClassCastException
   * would mean the factory chose another class for the authData content type.
   */
  private static CMSAuthenticatedDataContentInfo readBack(CMSAuthenticatedDataContentInfo ad)
    throws Exception
  {
    return (CMSAuthenticatedDataContentInfo)CMSContentInfo.inputInstance(
      TestKeys.in(TestKeys.encode(ad)));
  }

  /** Reads all content through the stream and checks the MAC. */
  private static void readAndVerify(CMSAuthenticatedDataInputStream in)
    throws Exception
  {
    assertArrayEquals(DATA, in.readAllBytes());
    // verifyMAC is called only after readAllBytes has returned the whole content;
    // alteredContentFails uses the same order.
    in.verifyMAC();
  }

  /** RFC 5652, 9.2: with attributes, the HMAC covers their DER encoding. */
  private static void assertMACOverAttributes(SymmetricKey key, CMSAuthenticatedDataContentInfo ad)
    throws Exception
  {
    // Computes the expected HMAC-SHA1 through the JCE, apart from the library, keyed with the raw
    // bytes of the same symmetric key.
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA1"));
    // The attribute set as read back is re-encoded with Utils.toBytes and MAC'd, and the result
    // must equal the MAC stored in the message.
    assertArrayEquals(mac.doFinal(Utils.toBytes(ad.getAuthenticatedAttributes())), ad.getMAC());
  }

  /** The encoding with one bit of the content changed. */
  private static byte[] alterContent(byte[] enc)
  {
    // Finds the first offset where all of DATA appears and flips the low bit of its first byte,
    // changing the array in place. Example: if the content starts at offset 40, enc[40] becomes
    // enc[40] ^ 1. If DATA never appears, enc[i + j] eventually runs past the end and throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; ; i++)
    {
      int j = 0;
      while (j < DATA.length && enc[i + j] == DATA[j])
        j++;
      if (j == DATA.length)
      {
        enc[i] ^= 1;
        return enc;
      }
    }
  }

  @Test
  public void inMemoryRoundTrip()
    throws Exception
  {
    X509 cert = TestKeys.cert("recipient");
    PrivateKey priv = TestKeys.key("recipient");
    CMSAuthenticatedDataContentInfo ad = new CMSAuthenticatedDataContentInfo(
      new CMSDataContentInfo(DATA), TestKeys.des3Key(1), CMS.hmac_SHA_1);
    ad.addRecipient(cert, AlgID.rsaEncryption);
    // Adds a second recipient, of the KEK kind, with no date and no other attribute, so one
    // message can be opened with either key.
    ad.addRecipient(CMS.id_alg_CMS3DESwrap, TestKeys.des3Key(50), KEK_ID, null, null);
    // Both recipients are checked on the object as built, before any encoding, and again after
    // readBack.
    ad.verifyMAC(priv, cert);
    ad.verifyMAC(TestKeys.des3Key(50), KEK_ID);

    CMSAuthenticatedDataContentInfo back = readBack(ad);
    back.verifyMAC(priv, cert);
    back.verifyMAC(TestKeys.des3Key(50), KEK_ID);
    assertArrayEquals(DATA, ((CMSDataContentInfo)back.getEnclosed()).getData());
    assertEquals(CMS.hmac_SHA_1, back.getMACAlgID());
    assertArrayEquals(ad.getMAC(), back.getMAC());
    // the streaming reader opens what the in-memory class writes
    readAndVerify(new CMSAuthenticatedDataInputStream(TestKeys.in(TestKeys.encode(ad)), priv, cert));
    // This form of the input stream gets only the key-encryption key des3Key(50), without KEK_ID.
    readAndVerify(new CMSAuthenticatedDataInputStream(TestKeys.in(TestKeys.encode(ad)), TestKeys.des3Key(50)));
  }

  @Test
  public void eachRecipientKindFindsTheKey()
    throws Exception
  {
    X509 cert = TestKeys.cert("recipient");
    PrivateKey priv = TestKeys.key("recipient");
    // A fixed date, so the KEK recipient that is written and the one asked for in verifyMAC carry
    // the same value.
    Date date = new Date(1700000000000L);
    // An arbitrary one-element SEQUENCE, passed as the KEK recipient's other attribute.
    ASN1Sequence other = new ASN1Sequence();
    other.addElement(new ASN1ObjectID("1.2.3.5"));
    // Kinds 0 and 1 add a key-transport recipient, once through addRecipient with a flag and once
    // through a spec object. Kind 2 adds a KEK recipient with a date and another attribute.
    for (int kind = 0; kind < 3; kind++)
    {
      CMSAuthenticatedDataContentInfo ad = new CMSAuthenticatedDataContentInfo(
        new CMSDataContentInfo(DATA), TestKeys.des3Key(1), CMS.hmac_SHA_1);
      if (kind == 0)
        ad.addRecipient(cert, AlgID.rsaEncryption, true);               // SPKI 64
      else if (kind == 1)
        ad.addRecipient(new CMSKeyTransRecipientInfoSpec(cert, false)); // SPKI 160
      else
        ad.addRecipient(new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, TestKeys.des3Key(50), KEK_ID,
                                                    date, other));
      CMSAuthenticatedDataContentInfo back = readBack(ad);
      // The KEK recipient is looked up with the same key, KEK_ID, date and other attribute it was
      // written with.
      if (kind < 2)
      {
        ad.verifyMAC(priv, cert);
        back.verifyMAC(priv, cert);
      }
      else
      {
        ad.verifyMAC(TestKeys.des3Key(50), KEK_ID, date, other);
        back.verifyMAC(TestKeys.des3Key(50), KEK_ID, date, other);
      }
    }
  }

  @Test
  public void attributesAndOriginatorInfoRoundTrip()
    throws Exception
  {
    X509 cert = TestKeys.cert("recipient");
    PrivateKey priv = TestKeys.key("recipient");
    // The originator info carries one certificate, which is counted again after the round trip.
    OriginatorInfo orig = new OriginatorInfo();
    orig.addCertificate(TestKeys.cert("ca"));
    SymmetricKey key = TestKeys.des3Key(1);
    CMSAuthenticatedDataContentInfo ad = new CMSAuthenticatedDataContentInfo(
      new CMSDataContentInfo(DATA), key, orig, CMS.hmac_SHA_1, CMS.sha_1, attrs(), attrs());
    ad.addRecipient(cert, AlgID.rsaEncryption);
    ad.verifyMAC(priv, cert);

    CMSAuthenticatedDataContentInfo back = readBack(ad);
    back.verifyMAC(priv, cert);
    assertMACOverAttributes(key, back);
    assertEquals(CMS.sha_1, back.getDigestAlgID());
    // The one attribute from attrs() plus the two the writer adds gives 3.
    assertEquals(3, back.getAuthenticatedAttributes().size()); // with contentType, messageDigest
    assertEquals(1, back.getUnauthenticatedAttributes().size());
    assertEquals(1, back.getOriginatorInfo().getCertificateSet().size());
    readAndVerify(new CMSAuthenticatedDataInputStream(TestKeys.in(TestKeys.encode(ad)), priv, cert));
  }

  @Test
  public void streamsAndConnectors()
    throws Exception
  {
    X509 cert = TestKeys.cert("recipient");
    PrivateKey priv = TestKeys.key("recipient");
    // Recipient specs for the streaming writer, one key-transport and one KEK; both are used to
    // open the result below.
    Vector recips = new Vector();
    recips.addElement(new CMSKeyTransRecipientInfoSpec(cert));
    recips.addElement(new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap, TestKeys.des3Key(50), KEK_ID));

    // with digest algorithm and attributes, read by the input stream and the in-memory class
    SymmetricKey key = TestKeys.des3Key(1);
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    OutputStream out = new CMSAuthenticatedDataOutputStream(bout, null, recips, CMS.hmac_SHA_1,
      CMS.sha_1, CMS.id_data, attrs(), attrs(), key, false);
    out.write(DATA);
    out.close();
    // enc is taken only after close has ended the object.
    byte[] enc = bout.toByteArray();
    CMSAuthenticatedDataInputStream in =
      new CMSAuthenticatedDataInputStream(TestKeys.in(enc), priv, cert);
    readAndVerify(in);
    // The streaming reader reports the same three authenticated attributes as the in-memory class.
    assertEquals(3, in.getAuthenticatedAttributes().size());
    readAndVerify(new CMSAuthenticatedDataInputStream(TestKeys.in(enc), TestKeys.des3Key(50)));
    // The in-memory class parses the streamed encoding straight from its constructor, without
    // inputInstance.
    CMSAuthenticatedDataContentInfo back = new CMSAuthenticatedDataContentInfo(TestKeys.in(enc));
    back.verifyMAC(priv, cert);
    back.verifyMAC(TestKeys.des3Key(50), KEK_ID);
    assertMACOverAttributes(key, back);
    // the trailing fields, before any read
    assertArrayEquals(back.getMAC(), new CMSAuthenticatedDataInputStream(TestKeys.in(enc), priv, cert).getMAC());

    // connectors, MAC over the content itself
    bout = new ByteArrayOutputStream();
    out = new CMSAuthenticatedDataOutputConnector(bout, recips, CMS.hmac_SHA_1, CMS.id_data,
                                                  TestKeys.des3Key(1), false).getOutputStream();
    out.write(DATA);
    out.close();
    enc = bout.toByteArray();
    CMSAuthenticatedDataInputConnector conn =
      new CMSAuthenticatedDataInputConnector(TestKeys.in(enc), TestKeys.des3Key(50));
    // The connector reports the enclosed content type before any content is read.
    assertEquals(CMS.id_data, conn.getEnclosedContentType());
    // getInputStream returns the CMSAuthenticatedDataInputStream, so the cast gives access to
    // verifyMAC.
    readAndVerify((CMSAuthenticatedDataInputStream)conn.getInputStream());
    // Parses the connector output in memory, re-encodes and parses it once more, and then checks
    // the MAC with the RSA recipient.
    readBack(new CMSAuthenticatedDataContentInfo(TestKeys.in(enc))).verifyMAC(priv, cert);
  }

  @Test
  public void alteredContentFails()
    throws Exception
  {
    X509 cert = TestKeys.cert("recipient");
    PrivateKey priv = TestKeys.key("recipient");
    // without attributes the MAC covers the content; with them only the messageDigest does
    for (int withAttrs = 0; withAttrs < 2; withAttrs++)
    {
      // Case 0 has no digest algorithm or attributes. Case 1 has sha_1 and one attributes
      // argument, with null for the other and for the originator info.
      CMSAuthenticatedDataContentInfo ad = withAttrs == 0
        ? new CMSAuthenticatedDataContentInfo(new CMSDataContentInfo(DATA), TestKeys.des3Key(1), CMS.hmac_SHA_1)
        : new CMSAuthenticatedDataContentInfo(new CMSDataContentInfo(DATA), TestKeys.des3Key(1), null,
                                              CMS.hmac_SHA_1, CMS.sha_1, attrs(), null);
      ad.addRecipient(cert, AlgID.rsaEncryption);
      // Only the content bit is flipped and the stored MAC is left as written, so the recomputed
      // MAC must no longer match it.
      byte[] enc = alterContent(TestKeys.encode(ad));
      try
      {
        new CMSAuthenticatedDataContentInfo(TestKeys.in(enc)).verifyMAC(priv, cert);
        fail("in memory, attributes " + withAttrs);
      }
      catch (AuthenticationException expected)
      {
      }
      CMSAuthenticatedDataInputStream in =
        new CMSAuthenticatedDataInputStream(TestKeys.in(enc), priv, cert);
      // The whole content is read before verifyMAC, which must then throw AuthenticationException.
      in.readAllBytes();
      try
      {
        in.verifyMAC();
        fail("stream, attributes " + withAttrs);
      }
      catch (AuthenticationException expected)
      {
      }
    }
  }

  @Test
  public void unknownRecipientFails()
    throws Exception
  {
    CMSAuthenticatedDataContentInfo ad = new CMSAuthenticatedDataContentInfo(
      new CMSDataContentInfo(DATA), TestKeys.des3Key(1), CMS.hmac_SHA_1);
    ad.addRecipient(TestKeys.cert("recipient"), AlgID.rsaEncryption);
    ad.addRecipient(CMS.id_alg_CMS3DESwrap, TestKeys.des3Key(50), KEK_ID, null, null);
    CMSAuthenticatedDataContentInfo back = readBack(ad);
    X509 other = TestKeys.cert("signer");
    PrivateKey otherKey = TestKeys.key("signer");
    // The signer's certificate and key belong to no recipient, so the in-memory lookup throws
    // UnknownRecipientException rather than AuthenticationException.
    try
    {
      back.verifyMAC(otherKey, other);
      fail("unknown certificate");
    }
    catch (UnknownRecipientException expected)
    {
    }
    try
    {
      // The key is the right KEK key, but the identifier matches no recipient, and
      // UnknownRecipientException follows.
      back.verifyMAC(TestKeys.des3Key(50), new byte[] { 9 });
      fail("unknown key id");
    }
    catch (UnknownRecipientException expected)
    {
    }
    try
    {
      // The streaming reader reports the same unmatched certificate as InvalidInputException, from
      // either the constructor or the first read.
      new CMSAuthenticatedDataInputStream(TestKeys.in(TestKeys.encode(ad)), otherKey, other).read();
      fail("stream, unknown certificate");
    }
    catch (InvalidInputException expected)
    {
    }
  }
}
