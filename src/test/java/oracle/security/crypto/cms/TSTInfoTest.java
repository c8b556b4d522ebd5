/*
 * Tests the timestamp-token information structure through encoding and parsing. One case sets
 * every field, including a serial number too large for a long, a negative nonce, a time with
 * milliseconds, a TSA name and an extension, and checks each getter and a byte-identical
 * re-encoding. Other cases read a minimal encoding into an object that already holds every
 * optional field, refuse a changed version and refuse a corrupted time. minimal() supplies the
 * shared minimal instance, whose fixed time the checks depend on.
 */
package oracle.security.crypto.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Boolean;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.cert.GeneralNames;
import oracle.security.crypto.cert.X509Extension;
import oracle.security.crypto.util.VersionException;
import org.junit.Test;

public class TSTInfoTest
{
  /**
   * Arbitrary policy identifier; only its round trip matters.
   */
  private static final ASN1ObjectID POLICY = new ASN1ObjectID("1.2.3.4.5");
  /**
   * Twenty bytes to match the SHA-1 algorithm named with it; the value is never checked against
   * any data.
   */
  private static final byte[] HASH = new byte[20];

  @Test
  public void tstInfoWithAllFieldsRoundTrip()
    throws Exception
  {
    // The first name built from the signer certificate's issuer; toString must show it as CN=Test
    // CA.
    GeneralName tsa = (GeneralName)new GeneralNames(TestKeys.cert("signer").getIssuer())
      .getGeneralNames().elementAt(0);
    ASN1Sequence e = new ASN1Sequence();
    e.addElement(new ASN1ObjectID("1.2.3.4"));
    e.addElement(new ASN1Boolean(true));
    e.addElement(new ASN1OctetString(new byte[] { 1, 2 }));
    // The extension is made by encoding a SEQUENCE of identifier, critical flag and value, then
    // parsing those bytes as an X509Extension.
    X509Extension ext = new X509Extension(TestKeys.in(TestKeys.encode(e)));
    Vector exts = new Vector();
    exts.addElement(ext);
    // Thirty digits, well beyond the range of a long, so the serial number must round trip as an
    // arbitrary-size integer.
    BigInteger serial = new BigInteger("123456789012345678901234567890");
    // Accuracy is 1 s, 500 ms and 100 µs, ordering is true, and the nonce is negative so that
    // signed integers are exercised.
    TSTInfo info = new TSTInfo(POLICY, CMS.sha_1, new ASN1OctetString(HASH), new ASN1Integer(serial),
      new Date(1700000000123L), new ASN1Integer(1), new ASN1Integer(500), new ASN1Integer(100),
      true, new ASN1Integer(-77), tsa, exts);
    byte[] encoding = TestKeys.encode(info);

    TSTInfo back = (TSTInfo)CMSContentInfo.inputInstance(TestKeys.in(encoding));
    assertEquals(BigInteger.ONE, back.getVersion());
    assertEquals(POLICY, back.getPolicyID());
    assertEquals(CMS.sha_1, back.getMessageImprintHashAlgID());
    assertArrayEquals(HASH, back.getMessageImprintHashMsg());
    assertEquals(serial, back.getSerialNumber());
    // The 123 ms fraction must survive exactly, so the time is written with fractional seconds.
    assertEquals(1700000000123L, back.getGeneralizedTime().getTime());
    assertEquals(BigInteger.valueOf(1), back.getAccuracySeconds());
    assertEquals(BigInteger.valueOf(500), back.getAccuracyMilliSeconds());
    assertEquals(BigInteger.valueOf(100), back.getAccuracyMicroSeconds());
    assertTrue(back.getOrdering());
    assertEquals(BigInteger.valueOf(-77), back.getNonce());
    assertEquals(tsa, back.getTSA());
    // Vector equality compares the extensions element by element.
    assertEquals(exts, back.getExtensions());
    assertArrayEquals(info.getTSTInfoData(), back.getTSTInfoData());
    assertArrayEquals(encoding, TestKeys.encode(new TSTInfo(TestKeys.in(encoding))));
    String text = back.toString();
    // The text is passed as the message so a failure shows the whole string.
    assertTrue(text, text.contains("Nonce: -77") && text.contains("TimeStampAuthority: CN=Test CA"));
  }

  @Test
  public void tstInfoWithoutOptionalFieldsReadsBackAbsent()
    throws Exception
  {
    byte[] encoding = TestKeys.encode(minimal());
    // read into an object that held every optional field: none may be kept
    TSTInfo back = new TSTInfo(POLICY, CMS.sha_1, new ASN1OctetString(HASH), new ASN1Integer(1),
      new Date(), new ASN1Integer(1), new ASN1Integer(2), new ASN1Integer(3), true,
      new ASN1Integer(4), null, null);
    // input must overwrite the existing object, resetting each optional field it does not find.
    back.input(TestKeys.in(encoding));
    // 1700000000070 ms carries a 70 ms fraction, which must come back exactly.
    assertEquals(1700000000070L, back.getGeneralizedTime().getTime());
    assertNull(back.getAccuracySeconds());
    assertNull(back.getAccuracyMilliSeconds());
    assertNull(back.getAccuracyMicroSeconds());
    assertFalse(back.getOrdering());
    assertNull(back.getNonce());
    assertNull(back.getTSA());
    assertNull(back.getExtensions());
    // Re-encoding must give the minimal bytes, proving no earlier optional field is still written.
    assertArrayEquals(encoding, TestKeys.encode(back));
  }

  @Test(expected = VersionException.class)
  public void wrongVersionIsRefused()
    throws Exception
  {
    // The first INTEGER with value 1, the version, becomes 2.
    new TSTInfo(TestKeys.in(TestKeys.replace(TestKeys.encode(minimal()), "020101", "020102")));
  }

  @Test
  public void malformedGeneralizedTimeIsRefused()
    throws Exception
  {
    // the time "20231114221320.07Z" with its year made "2x23"
    byte[] bad = TestKeys.replace(TestKeys.encode(minimal()), "18123230", "18123278");
    try
    {
      // Expected to fail with an IOException while reading the time.
      new TSTInfo(TestKeys.in(bad));
      fail();
    }
    catch (IOException e)
    {
      // The exact message shows the failure came from time parsing and not from another
      // IOException.
      assertEquals("Invalid GeneralizedTime encoding", e.getMessage());
    }
  }

  private static TSTInfo minimal()
  {
    // Serial 7, ordering false and no accuracy, nonce, TSA or extensions; the later tests'
    // replacements and the expected time depend on these values.
    return new TSTInfo(POLICY, CMS.sha_1, new ASN1OctetString(HASH), new ASN1Integer(7),
      new Date(1700000000070L), false);
  }
}
