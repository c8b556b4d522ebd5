package oracle.security.crypto.cms;

import java.util.Date;

import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.SymmetricKey;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;

/**
 * Parameters for a KEK recipient: the wrap algorithm, the key-encryption key and the KEKIdentifier
 * fields. The public constructors serve wrapping. The package constructor carries already-wrapped
 * bytes from a parsed entry and holds no key.
 */
public class CMSKEKRecipientInfoSpec
  implements CMSRecipientInfoSpec
{

  private AlgorithmIdentifier keyEncryptionAlgID;
  private SymmetricKey symmetricKey;
  private byte [] keyIdentifier;
  private Date keyDate;
  private ASN1Sequence otherKeyAttribute;
  private byte [] encryptedKey;

  /**
   * Creates a CMSKEKRecipientInfoSpec Object from an
   * AlgorithmIdentifier, a SymmetricKey, and an OctetString
   * identifier.
   * @param keyEncryptionAlgID The AlgorithmIdentifier that
   *                  will 'wrap' the CMSEncryptedData
   *                  content encryption key
   * @param symmetricKey Key used to encrypt/have encrypted the
   *                  the content encryption key
   * @param keyIdentifier An identifier for the SymmetricKey
   */
  public CMSKEKRecipientInfoSpec(
    AlgorithmIdentifier keyEncryptionAlgID,
    SymmetricKey symmetricKey,
    byte [] keyIdentifier)
  {
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.symmetricKey = symmetricKey;
    this.keyIdentifier = keyIdentifier;
  }

  /**
   * Creates a CMSKEKRecipientInfoSpec Object from an
   * AlgorithmIdentifier, a SymmetricKey, and an OctetString
   * identifier and Date.
   * @param keyEncryptionAlgID The AlgorithmIdentifier that
   *                  will 'wrap' the CMSEncryptedData
   *                  content encryption key
   * @param symmetricKey Key used to encrypt/have encrypted the
   *                  the content encryption key
   * @param keyIdentifier An identifier for the SymmetricKey
   * @param keyDate Date associated with the SymmetricKey
   */
  public CMSKEKRecipientInfoSpec(
    AlgorithmIdentifier keyEncryptionAlgID,
    SymmetricKey symmetricKey,
    byte [] keyIdentifier,
    Date keyDate)
  {
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.symmetricKey = symmetricKey;
    this.keyIdentifier = keyIdentifier;
    this.keyDate = keyDate;
  }

  /**
   * Creates a CMSKEKRecipientInfoSpec Object from an
   * AlgorithmIdentifier, a SymmetricKey, an OctetString
   * identifier, a Date, and A Sequence of Other Attributes.
   * @param keyEncryptionAlgID The AlgorithmIdentifier that
   *                  will 'wrap' the CMSEncryptedData
   *                  content encryption key
   * @param symmetricKey Key used to encrypt/have encrypted the
   *                  the content encryption key
   * @param keyIdentifier An identifier for the SymmetricKey
   * @param keyDate Date associated with the SymmetricKey
   * @param otherKeyAttribute Sequence of attributes indicating
   *                  other meta data about the SymmetricKey
   */
  public CMSKEKRecipientInfoSpec(
    AlgorithmIdentifier keyEncryptionAlgID,
    SymmetricKey symmetricKey,
    byte [] keyIdentifier,
    Date keyDate,
    ASN1Sequence otherKeyAttribute)
    throws InvalidInputException
  {
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.symmetricKey = symmetricKey;
    this.keyIdentifier = keyIdentifier;
    this.keyDate = keyDate;
    this.otherKeyAttribute = otherKeyAttribute;
    // A null otherKeyAttribute means the attribute is absent. A non-null one gets the same checks
    // as in setOtherKeyAttribute.
    if (otherKeyAttribute != null)
    {
      if (otherKeyAttribute.size() < 1)
        throw new InvalidInputException(
          "otherKeyAttribute MUST contains atleast 1 element");
      // An OtherKeyAttribute must start with an object identifier.
      if (!(otherKeyAttribute.elementAt(0) instanceof ASN1ObjectID))
        throw new InvalidInputException(
          "first element of otherKeyAttribute MUST be an OBJECT IDENTIFIER");
    }
  }

  /**
   * Used when parsing. symmetricKey stays null, so this spec can be used for unwrapping with a
   * caller-supplied key but never for wrapping.
   */
  CMSKEKRecipientInfoSpec(
    AlgorithmIdentifier keyEncryptionAlgID,
    byte [] encryptedKey)
  {
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.encryptedKey = encryptedKey;
  }


  /**
   * Sets the byte [] Key Identifier
   * @param keyIdentifier Byte [] Key Identifier
   */
  public void setKeyIdentifier(byte [] keyIdentifier)
  {
    this.keyIdentifier = keyIdentifier;
  }

  /**
   * Returns the byte [] Key Identifier
   * @return byte []
   */
  public byte [] getKeyIdentifier()
  {
    return keyIdentifier;
  }

  /**
   * Sets the Key Date
   * @param keyDate Date associated with the SymmetricKey
   */
  public void setKeyDate(Date keyDate)
  {
    this.keyDate = keyDate;
  }

  /**
   * Returns the Date associated with the SymmetricKey
   * @return Date
   */
  public Date getKeyDate()
  {
    return keyDate;
  }

  /**
   * Sets the OtherKeyAttribute
   * @param otherKeyAttribute ASN1Sequence of OtherKeyAttributes
   */
  public void setOtherKeyAttribute(ASN1Sequence otherKeyAttribute)
    throws InvalidInputException
  {
    // The argument must be non-null, and inputRecipientInfo calls this only when the attribute was
    // present.
    if (otherKeyAttribute.size() < 1)
      throw new InvalidInputException(
        "otherKeyAttribute MUST contains atleast 1 element");
    if (!(otherKeyAttribute.elementAt(0) instanceof ASN1ObjectID))
      throw new InvalidInputException(
        "first element of otherKeyAttribute MUST be an OBJECT IDENTIFIER");
    this.otherKeyAttribute = otherKeyAttribute;
  }

  /**
   * Returns OtherKeyAttribute
   * @return ASN1Sequence of OtherKeyAttribute
   */
  public ASN1Sequence getOtherKeyAttribute()
  {
    return otherKeyAttribute;
  }

  /**
   * Returns the AlgorithmIdentifier of the key
   * used to encrypt/have encrypted the content
   * encryption key
   * @return AlgorithmIdentifier
   */
  public AlgorithmIdentifier getKeyEncryptionAlgID()
  {
    return keyEncryptionAlgID;
  }

  /**
   * Returns the key used to
   * encrypt/have encrypted the
   * content encryption key
   * @return SymmetricKey
   */
  public SymmetricKey getSymmetricKey()
  {
    return symmetricKey;
  }

  /**
   * Returns the wrapped bytes from a parsed entry. They are null for specs made by the public
   * constructors.
   */
  byte [] getEncryptedKey()
  {
    return encryptedKey;
  }

  /**
   * Two specs are equal when the hashes of their KEKIdentifier fields match. The wrap algorithm
   * and the key take no part.
   */
  public boolean equals(Object obj)
  {
    if (obj != null && obj instanceof CMSKEKRecipientInfoSpec)
    {
      return obj.hashCode() == hashCode();
    }
    else
      return false;
  }

  /**
   * The hash covers only the identifier, the date and the other attribute. They are encoded as a
   * sequence, and the bytes are turned into a hex String.
   */
  public int hashCode()
  {
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(new ASN1OctetString(keyIdentifier));
    if (keyDate != null)
      seq.addElement(new ASN1Date(keyDate, true));
    if (otherKeyAttribute != null)
      seq.addElement(otherKeyAttribute);
    
    return (Utils.toHexString(Utils.toBytes(seq)).hashCode());
  }

}
