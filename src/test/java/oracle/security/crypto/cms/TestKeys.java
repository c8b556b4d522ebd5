package oracle.security.crypto.cms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import static org.junit.Assert.assertTrue;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.core.SymmetricKey;
import oracle.security.crypto.util.Utils;

/**
 * Loads the test fixtures under src/test/resources and encodes objects. The fixtures were made
 * once with openssl (ca.cnf: a [testca] with database index.txt, default_md sha256 and
 * default_crl_days 36500; extensions v3_ca with basicConstraints critical CA:TRUE, keyUsage
 * keyCertSign,cRLSign and subjectKeyIdentifier hash; v3_ee with CA:FALSE, keyUsage
 * digitalSignature,keyEncipherment, subjectKeyIdentifier hash, authorityKeyIdentifier keyid):
 *   openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -subj "/CN=Test CA" -days 36500 \
 *     -config ca.cnf -extensions v3_ca -out ca.pem
 *   for each n in signer (serial 2), recipient (serial 3):
 *     openssl req -newkey rsa:2048 -nodes -keyout n.key -subj "/CN=Test n" -out n.csr
 *     openssl x509 -req -in n.csr -CA ca.pem -CAkey ca.key -set_serial S -days 36500 \
 *       -extfile ca.cnf -extensions v3_ee -out n.pem
 *     openssl x509 -in n.pem -outform DER -out n.der
 *     openssl pkcs8 -topk8 -nocrypt -in n.key -outform DER -out n.p8
 *   openssl x509 -in ca.pem -outform DER -out ca.der
 *   openssl ca -gencrl -config ca.cnf -keyfile ca.key -cert ca.pem -out crl.pem
 *   openssl crl -in crl.pem -outform DER -out crl.der
 */
class TestKeys
{
  static InputStream resource(String name)
  {
    return TestKeys.class.getResourceAsStream("/" + name);
  }

  static X509 cert(String name)
    throws IOException
  {
    return new X509(resource(name + ".der"));
  }

  static PrivateKey key(String name)
    throws Exception
  {
    return new PrivateKey(KeyFactory.getInstance("RSA").generatePrivate(
      new PKCS8EncodedKeySpec(resource(name + ".p8").readAllBytes())));
  }

  static CRL crl()
    throws IOException
  {
    return new CRL(resource("crl.der"));
  }

  static byte[] encode(ASN1Object obj)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    obj.output(out);
    return out.toByteArray();
  }

  static InputStream in(byte[] b)
  {
    return new ByteArrayInputStream(b);
  }

  /** A 3DES key whose bytes follow from the seed (different seeds, different keys). */
  static SymmetricKey des3Key(int seed)
  {
    byte[] b = new byte[24];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte)(seed + 7 * i);
    return new SymmetricKey(b, CMS.des_ede3_cbc);
  }

  /** Reads a stream to its end, seven bytes at a time. */
  static byte[] readAll(InputStream in)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[7];
    for (int n; (n = in.read(b, 0, b.length)) != -1; )
      out.write(b, 0, n);
    return out.toByteArray();
  }

  /** A SignedData around the data, signed by the test signer. */
  static CMSContentInfo signedData(byte[] data)
    throws Exception
  {
    CMSSignedDataContentInfo sd = new CMSSignedDataContentInfo(new CMSDataContentInfo(data));
    sd.addSignature(null, key("signer"), cert("signer"), CMS.sha_1, AlgID.rsaEncryption, null);
    return sd;
  }

  /** The encoding with the first occurrence of fromHex replaced by toHex (same length). */
  static byte[] replace(byte[] b, String fromHex, String toHex)
  {
    String hex = Utils.toHexString(b);
    int i = hex.indexOf(fromHex);
    assertTrue(fromHex, i >= 0 && i % 2 == 0);
    return Utils.fromHexString(hex.substring(0, i) + toHex + hex.substring(i + toHex.length()));
  }
}
