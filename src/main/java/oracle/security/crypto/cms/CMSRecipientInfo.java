package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;

/**
 * Abstract representation of an envelope recipient. Recipient information captures encrypted 
 * key information for different type of recipient such as private keys, secret keys and pass 
 * phrases. Each authorized recipient can decrypt the message content by decrypting enclosed 
 * key and using it to decrypt the message content.
 *
 * TODO: add support for PasswordRecipientInfo & KeyAgreeRecipientInfo
 * 
 * @see CMSKeyTransRecipientInfo
 * @see CMSKEKRecipientInfo
 */
public abstract class CMSRecipientInfo implements ASN1Object {
  /**
   * Constructs CMSRecipientInfo.
   */
  public CMSRecipientInfo() {
  }

  /**
   * Constructs CMSRecipientInfo from an InputStream containing an
   * ASN1 encoding of EnvelopedData RecipientInfo content.
   * @param recIN the input stream.
   */
  public CMSRecipientInfo(InputStream recIN)
    throws IOException {
    // inputRecipientInfo runs before subclass field initializers. Any values it sets on fields
    // that have initializers are overwritten when this constructor returns.
    this.input(recIN);
  }

  /**
   * Method for taking in BER/DER encoding of type.  
   * Will determine the type from input stream, and set the correct type translator.
   * @param recIN the input stream containing the ASN.1 RecipientInfo content.
   */
  public void input(InputStream recIN)
    throws IOException {
    // Check Type and call proper constructor.
    PushbackInputStream inputStream = new PushbackInputStream(recIN);
    // Only the tag byte is read. PushbackInputStream's default one-byte buffer is enough to put
    // one byte back.
    int currentTag = inputStream.read();
    if (currentTag == -1)
      throw new IOException("Unexpected end of stream");

    // RecipientInfo Type: SEQUENCE (48) or constructed context-specific [2] (162).
    if ((currentTag != 48) && (currentTag != 162)) {
      // Only SEQUENCE (0x30) and context-specific constructed [2] (0xA2) are accepted here.
      throw new IOException("Unknown RecipientInfo type.");
    }
    // Replace the tag with SEQUENCE before parsing.
    inputStream.unread(48);
    // The tag byte is swapped to SEQUENCE (48), so a [2]-tagged body is parsed by the same
    // sequence reader as a plain SEQUENCE.
    this.inputRecipientInfo(inputStream);
  }


  /**
   * Static Constructor Method for taking in BER/DER encoding of type.  
   * Will determine the type from input stream, and set the correct type translator.
   * @param recIN the input stream containing the ASN.1 RecipientInfo content.
   * @return the new CMSRecipientInfo object.
   */
  public static CMSRecipientInfo inputInstance(InputStream recIN)
    throws IOException {
    // Check Type and call proper constructor.
    PushbackInputStream inputStream = new PushbackInputStream(recIN);
    int currentTag = inputStream.read();
    if (currentTag == -1)
      throw new IOException("Unexpected end of stream");

    CMSRecipientInfo ri = null;

    // RecipientInfo Type: SEQUENCE (48) or constructed context-specific [1], [2], [3].
    if (currentTag == 48) {
      // A bare SEQUENCE is KeyTransRecipientInfo; the other alternatives carry context tags 0xA1,
      // 0xA2 and 0xA3.
      ri = new CMSKeyTransRecipientInfo();
    } else if (currentTag == 161) {
      throw new IOException("KeyAgreeRecipientInfo type is not supported.");
    } else if (currentTag == 162) {
      ri = new CMSKEKRecipientInfo();
    } else if (currentTag == 163) {
      throw new IOException("PasswordRecipientInfo type is not supported.");
    } else {
      throw new IOException("Unknown RecipientInfo type.");
    }

    // As in input(), the context tag is replaced with SEQUENCE so inputRecipientInfo always sees
    // tag 48.
    inputStream.unread(48);
    ri.inputRecipientInfo(inputStream);
    return ri;
  }

  
  /**
   * Method for taking in BER/DER encoding.
   * @param inputStream the input stream.
   */
  protected abstract void inputRecipientInfo(InputStream inputStream) throws IOException;


  /**
   * Returns the version number of the CMSRecipientInfo.
   */
  public abstract ASN1Integer getVersion();

}
