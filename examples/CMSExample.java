/*
 * Keys and certificates come from the classpath through resource and key. Data is wrapped in
 * SignedData, which is wrapped in EnvelopedData, and the whole is written as one object. Reading
 * unwraps the layers in reverse order: inputInstance, then getEnclosed with the recipient's key
 * and certificate, then getEnclosed of the signed layer. The directory target must already exist,
 * or the FileOutputStream constructor throws FileNotFoundException.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import oracle.security.crypto.cert.X509;
import oracle.security.crypto.cms.CMS;
import oracle.security.crypto.cms.CMSContentInfo;
import oracle.security.crypto.cms.CMSDataContentInfo;
import oracle.security.crypto.cms.CMSEnvelopedDataContentInfo;
import oracle.security.crypto.cms.CMSSignedDataContentInfo;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.PrivateKey;

/**
 * Signs a short text, envelopes the SignedData for a recipient and writes it to a file; then reads
 * the file back, opens the envelope with the recipient's key and verifies the signature. It uses
 * the test keys and certificates under src/test/resources.
 */
public class CMSExample
{
  public static void main(String[] args)
    throws Exception
  {
    X509 signerCert = new X509(resource("signer.der"));
    PrivateKey signerKey = key("signer.p8");
    X509 recipientCert = new X509(resource("recipient.der"));
    PrivateKey recipientKey = key("recipient.p8");

    CMSSignedDataContentInfo signed =
      new CMSSignedDataContentInfo(new CMSDataContentInfo("Hello, CMS!".getBytes("UTF-8")));
    signed.addSignature(null, signerKey, signerCert, CMS.sha_1, AlgID.rsaEncryption, null);
    signed.addCertificate(signerCert);
    CMSEnvelopedDataContentInfo enveloped =
      new CMSEnvelopedDataContentInfo(signed, CMS.des_ede3_cbc);
    // On reading, getEnclosed finds this recipient again from the same certificate together with
    // its private key.
    enveloped.addRecipient(recipientCert, AlgID.rsaEncryption);

    File file = new File("target/example.p7m");
    try (OutputStream out = new FileOutputStream(file))
    {
      enveloped.output(out);
    }
    // file.length() is read after the try block has closed the stream, so the count covers every
    // byte written.
    System.out.println("wrote " + file + " (" + file.length() + " bytes): signed data, enveloped");

    try (InputStream in = new FileInputStream(file))
    {
      // The cast holds because the file was written from a CMSEnvelopedDataContentInfo, and
      // inputInstance picks the class from the content type.
      CMSEnvelopedDataContentInfo read =
        (CMSEnvelopedDataContentInfo)CMSContentInfo.inputInstance(in);
      CMSSignedDataContentInfo opened =
        (CMSSignedDataContentInfo)read.getEnclosed(recipientKey, recipientCert);
      // The signed layer's getEnclosed returns the Data layer that was built first, holding the
      // UTF-8 bytes of the text.
      byte[] text = ((CMSDataContentInfo)opened.getEnclosed()).getData();
      System.out.println("text: " + new String(text, "UTF-8"));
      // verifySignature runs after the text is printed, so the text still appears if verification
      // then throws.
      opened.verifySignature(signerCert);
      System.out.println("signature verified");
    }
  }

  private static InputStream resource(String name)
  {
    // The leading slash resolves the name from the classpath root. getResourceAsStream returns
    // null for a missing resource, and key then fails with a NullPointerException.
    return CMSExample.class.getResourceAsStream("/" + name);
  }

  private static PrivateKey key(String name)
    throws Exception
  {
    // Parses the PKCS#8 DER bytes into a JCA RSA private key and wraps that key in the library's
    // PrivateKey.
    return new PrivateKey(KeyFactory.getInstance("RSA").generatePrivate(
      new PKCS8EncodedKeySpec(resource(name).readAllBytes())));
  }
}
