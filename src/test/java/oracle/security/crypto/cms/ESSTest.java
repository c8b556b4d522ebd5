/*
 * Tests the receipt and certificate-identifier types used for signed receipts and signing
 * certificates. Each object is encoded with TestKeys.encode, parsed back and compared field by
 * field. Separate cases check that a changed version is refused and that both the hash-only and
 * issuer-serial forms of a certificate identifier match the right certificate.
 */
package oracle.security.crypto.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.cert.GeneralNames;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.util.VersionException;
import org.junit.Test;

public class ESSTest
{
  @Test
  public void receiptRoundTrip()
    throws Exception
  {
    // Arbitrary bytes; only their round trip is checked.
    byte[] id = { 1, 2, 3 }, sig = { 4, 5 };
    ESSReceipt receipt = new ESSReceipt(CMS.id_data, id, sig);
    byte[] encoding = TestKeys.encode(receipt);

    // inputInstance recognises the receipt by its content type and returns an ESSReceipt.
    ESSReceipt back = (ESSReceipt)CMSContentInfo.inputInstance(TestKeys.in(encoding));
    assertEquals(CMS.id_data, back.getReceiptContentType());
    assertArrayEquals(id, back.getSignedContentIdentifier());
    assertArrayEquals(sig, back.getOriginatorSignatureValue());
    assertArrayEquals(receipt.getReceiptData(), back.getReceiptData());
    // Re-encoding the parsed receipt must give the same bytes as the first encoding.
    assertArrayEquals(encoding, TestKeys.encode(new ESSReceipt(TestKeys.in(encoding))));
  }

  @Test(expected = VersionException.class)
  public void receiptWithWrongVersionIsRefused()
    throws Exception
  {
    byte[] encoding = TestKeys.encode(new ESSReceipt(CMS.id_data, new byte[1], new byte[1]));
    // The first INTEGER with value 1 in the encoding, the version, becomes 2.
    new ESSReceipt(TestKeys.in(TestKeys.replace(encoding, "020101", "020102")));
  }

  @Test
  public void certIDHashIsSha1OfTheCertificate()
    throws Exception
  {
    X509 signer = TestKeys.cert("signer");
    // Built from the certificate alone, so only the hash is present.
    ESSCertID back = new ESSCertID(TestKeys.in(TestKeys.encode(new ESSCertID(signer))));
    assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(signer.getEncoded()),
      back.getCertHash());
    assertFalse(back.containsIssuerSerial());
    assertTrue(back.compareTo(signer));
    assertFalse(back.compareTo(TestKeys.cert("recipient")));
  }

  @Test
  public void certIDIssuerSerialNamesTheCertificate()
    throws Exception
  {
    X509 signer = TestKeys.cert("signer"), ca = TestKeys.cert("ca");
    // The flag true adds the issuer and serial number to the hash.
    byte[] encoding = TestKeys.encode(new ESSCertID(signer, ca, true));
    ESSCertID back = new ESSCertID(TestKeys.in(encoding));
    // RFC 2634 IssuerSerial: the certificate's own issuer and serial number (2), not the CA's
    assertEquals(signer.getSerialNo(), back.getSerialNo());
    assertTrue(back.getGeneralNames().containsGeneralName((GeneralName)
      new GeneralNames(signer.getIssuer()).getGeneralNames().elementAt(0)));
    assertTrue(back.compareTo(signer, ca));
    assertFalse(back.compareTo(TestKeys.cert("recipient"), ca));
    // same hash, another serial number
    ESSCertID other = new ESSCertID(TestKeys.in(TestKeys.replace(encoding, "020102", "020103")));
    assertFalse(other.compareTo(signer, ca));
  }
}
