/*
 * Tests the generic ContentInfo factory: a Data round trip, the class chosen for each content
 * type, the printable name of a type and the refusal of an unknown type. The content-type cases
 * parse hand-built encodings that hold only the type OID, so no content class has to write
 * anything first.
 */
package oracle.security.crypto.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.util.InvalidInputException;
import org.junit.Test;

public class CMSDataContentInfoTest
{
  @Test
  public void dataRoundTrip()
    throws Exception
  {
    byte[] data = "some content".getBytes("UTF-8");
    byte[] encoding = TestKeys.encode(new CMSDataContentInfo(data));

    CMSContentInfo back = CMSContentInfo.inputInstance(TestKeys.in(encoding));
    assertTrue(back instanceof CMSDataContentInfo);
    assertArrayEquals(data, ((CMSDataContentInfo)back).getData());
    assertArrayEquals(data, new CMSDataContentInfo(TestKeys.in(encoding)).getData());
  }

  @Test
  public void inputInstancePicksTheClassOfEachContentType()
    throws Exception
  {
    Object[][] types = {
      { CMS.id_signedData, CMSSignedDataContentInfo.class },
      { CMS.id_envelopedData, CMSEnvelopedDataContentInfo.class },
      { CMS.id_digestedData, CMSDigestedDataContentInfo.class },
      { CMS.id_encryptedData, CMSEncryptedDataContentInfo.class },
      { CMS.id_ct_authData, CMSAuthenticatedDataContentInfo.class },
      { CMS.id_ct_compressedData, CMSCompressedDataContentInfo.class },
      { CMS.id_ct_receipt, ESSReceipt.class },
      { CMS.id_ct_TSTInfo, TSTInfo.class } };
    for (int i = 0; i < types.length; i++)
    {
      // A ContentInfo with no content: SEQUENCE { contentType }
      byte[] oid = TestKeys.encode((ASN1ObjectID)types[i][0]);
      // Builds SEQUENCE { contentType } by hand from tag 0x30 and a one-byte length, which is
      // valid while the OID encoding is under 128 bytes. For example, id_signedData's 11-byte OID
      // encoding gives a 13-byte array starting 0x30, 11.
      byte[] ci = new byte[oid.length + 2];
      ci[0] = 0x30;
      ci[1] = (byte)oid.length;
      System.arraycopy(oid, 0, ci, 2, oid.length);
      // inputInstance must pick the class from the content type alone, with no content present.
      assertEquals(types[i][1], CMSContentInfo.inputInstance(TestKeys.in(ci)).getClass());
    }
  }

  @Test
  public void contentTypeNames()
  {
    // A known type prints its name with the dotted OID in parentheses; an unknown type prints only
    // the dotted form.
    assertEquals("data(1.2.840.113549.1.7.1)", CMSContentInfo.contentTypeName(CMS.id_data));
    assertEquals("1.2.3.4", CMSContentInfo.contentTypeName(new ASN1ObjectID("1.2.3.4")));
  }

  /**
   * An OID that matches no content type makes inputInstance throw InvalidInputException.
   */
  @Test(expected = InvalidInputException.class)
  public void unknownContentTypeIsRefused()
    throws Exception
  {
    // SEQUENCE { OID 1.2.3.4 }
    CMSContentInfo.inputInstance(TestKeys.in(new byte[] { 0x30, 5, 6, 3, 42, 3, 4 }));
  }
}
