package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;

import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.CBCAlgorithmIdentifier;
import oracle.security.crypto.core.Cipher;
import oracle.security.crypto.core.CipherException;
import oracle.security.crypto.core.InvalidKeyException;
import oracle.security.crypto.core.SymmetricKey;
import oracle.security.crypto.util.CryptoUtils;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * One KEK recipient entry: a content encryption key wrapped under a pre-shared symmetric key. On
 * the sending side it is built by wrapping a key. On the receiving side it is parsed by
 * inputRecipientInfo and unwrapped on demand with the caller's key.
 */
public class CMSKEKRecipientInfo
  extends CMSRecipientInfo
{

  private ASN1Integer version;
  private AlgorithmIdentifier keyEncryptionAlgID;
  private AlgorithmIdentifier contentEncryptionKeyAlgID;
  private byte [] encryptedKey;
  private CMSKEKRecipientInfoSpec ri;
  // fixed IV used for the second encryption pass of the key wrap
  private static final byte [] KEY_WRAP_IV = 
  Utils.fromHexString("4adda22c79e82105");
  /**
   * Cached encoding. Null means toASN1Sequence builds it again on the next call.
   */
  private ASN1Sequence contents = null;

  /**
   * Creates an empty CMSKEKRecipientInfo, to be filled by
   * inputRecipientInfo.
   */
  public CMSKEKRecipientInfo()
  {
  }


  /**
   * Creates a CMSKEKRecipientInfo using a Symmetric Key (key) that is
   * used to encrypt the contents of a CMSEncryptedData. This same key
   * will be used as the Content Encryption Key. The <i>key</i> is
   * encrypted using the symmetric key from the CMSKEKRecipientInfoSpec,
   * <i>ri</i>.
   * @param key The Symmetric Key used to encrypt the contents of the
   *            CMSEncryptedData.
   * @param ri  The CMSKEKRecipientInfoSpec Object that cotains
   *            static parameters for CMSKEKRecipientInfo.
   * @exception CipherException Exception due to problems with the cipher
   *                   operation.
   * @exception InvalidKeyException  This exception may be thrown if the
   *                   key wrap algorithm is not supported or does not
   *                   match the content encryption key.
   * @exception InvalidInputException Certain input can only have special
   *                   formating that is defined by CMS.
   */
  public CMSKEKRecipientInfo(SymmetricKey key, CMSKEKRecipientInfoSpec ri)
    throws
      CipherException,
      InvalidKeyException,
      InvalidInputException,
      AlgorithmIdentifierException
  {
    this(key, key.getAlgID(), ri);
  }

  /**
   * Creates a CMSKEKRecipientInfo using the <i>key</i> which is used to
   * encrypt the contents of a CMSEncryptedData. This key's Content
   * Encryption Key will have the AlgorithmIdentifier <i>contentEncryptionKeyAlgID</i>.
   * The <i>key</i> is encrypted using
   * the symmetric key from the CMSKEKRecipientInfoSpec, <i>ri</i>.
   * @param key The Symmetric Key used to encrypt the contents of the
   *            CMSEncryptedData.
   * @param contentEncryptionKeyAlgID  The AlgorithmIdentifier of the
   *                   Symmetric Key
   *                   that can be used to Decrypt the CMSEncryptedData
   * @param ri  The CMSKEKRecipientInfoSpec Object that cotains
   *            static parameters for CMSKEKRecipientInfo.
   * @exception InvalidKeyException  This exception may be thrown if the
   *                   key wrap algorithm is not supported or does not
   *                   match the content encryption key.
   * @exception CipherException Exception due to problems with the cipher
   *                   operation.
   * @exception InvalidInputException Certain input can only have special
   *                   formating that is defined by CMS.
   */
  public CMSKEKRecipientInfo(
    SymmetricKey key,
    AlgorithmIdentifier contentEncryptionKeyAlgID,
    CMSKEKRecipientInfoSpec ri)
    throws
      CipherException,
      InvalidKeyException,
      InvalidInputException,
      AlgorithmIdentifierException
  {
    keyEncryptionAlgID = ri.getKeyEncryptionAlgID();
    // KEK entries carry version 4, and inputRecipientInfo rejects any other value.
    version = new ASN1Integer(4L);
    this.ri = ri;
    this.contentEncryptionKeyAlgID = contentEncryptionKeyAlgID;
    initialize(key);
  }

  void initialize(SymmetricKey key)
    throws
      InvalidKeyException,
      CipherException,
      InvalidInputException,
      AlgorithmIdentifierException
  {
    // The wrap algorithm must match the content key's algorithm. These checks run before any
    // encryption, so a mismatch leaves encryptedKey unset.
    if (keyEncryptionAlgID.equals(CMS.id_alg_CMS3DESwrap)
    && !contentEncryptionKeyAlgID.equals(CMS.des_ede3_cbc))
      throw new InvalidKeyException(
      " Triple DES Key Wrap can only wrap Triple DES Content Encryption Keys");
    if (keyEncryptionAlgID.equals(CMS.id_alg_CMSRC2wrap)
    && !contentEncryptionKeyAlgID.equals(CMS.rc2_cbc))
      throw new InvalidKeyException(
      " RC2 Key Wrap can only wrap RC2 Content Encryption Keys");
    // Only the two wrap algorithms are accepted. Anything else fails here, before initializeKey is
    // reached.
    if (!keyEncryptionAlgID.equals(CMS.id_alg_CMS3DESwrap)
    && !keyEncryptionAlgID.equals(CMS.id_alg_CMSRC2wrap))
      throw new InvalidKeyException(" Key Wrap Algorithm Not Supported");

    initializeKey(key.getBytes());

  }

  void initializeKey(byte [] keyBytes)
    throws
      InvalidKeyException,
      CipherException,
      InvalidInputException,
      AlgorithmIdentifierException
  {
    if (keyEncryptionAlgID.equals(CMS.id_alg_CMS3DESwrap))
    {
      des3KeyWrap(keyBytes);
    }
    else if (keyEncryptionAlgID.equals(CMS.id_alg_CMSRC2wrap))
    {
      rc2KeyWrap(keyBytes);
    }
    else
      throw new AlgorithmIdentifierException(
        "Key Wrap Algorithm not Supported: " + keyEncryptionAlgID);
  }


  void des3KeyWrap(byte [] keyBytes)
    throws
      InvalidKeyException,
      CipherException,
      InvalidInputException,
      AlgorithmIdentifierException

  {
    SymmetricKey key = new SymmetricKey(keyBytes, CMS.des_ede3_cbc);
    // 1 selects odd parity
    CryptoUtils.setKeyParity(key, 1);
    // Appends an 8-byte checksum to the 24 key bytes, giving 32 bytes, which is four 8-byte
    // blocks.
    byte [] keyWithChecksum =
       CMSUtils.concatByteArrays(
         key.getBytes(),
         CMSUtils.getKeyChecksum(key.getBytes()));
    // A fresh random IV is made for each wrap. It is prepended to the first-pass ciphertext so the
    // unwrap can recover it.
    byte [] iv = CMSUtils.generateRandomBytes(8);
    Cipher cipher =
      Cipher.getInstance(
        new CBCAlgorithmIdentifier(CMS.des_ede3_cbc, iv),
    ri.getSymmetricKey());
    byte [] encryptedBlock = cipher.encrypt(keyWithChecksum);
    cipher.erase();
    // The 8-byte IV plus 32 bytes of ciphertext make 40 bytes. These are reversed byte by byte
    // before the second pass.
    byte [] reversedEncryptedBlock = CMSUtils.reverseArrayOrder
      (CMSUtils.concatByteArrays(iv, encryptedBlock));
    // The second pass uses the fixed IV, so the unwrap needs nothing beyond the 40 output bytes
    // and the key.
    cipher =
      Cipher.getInstance(
        new CBCAlgorithmIdentifier(CMS.des_ede3_cbc, KEY_WRAP_IV),
        ri.getSymmetricKey());
    encryptedKey = cipher.encrypt(reversedEncryptedBlock);
    cipher.erase();
    // 8 + 32 = 40. Any other length means the first pass did not produce exactly 32 bytes.
    if (encryptedKey.length != 40)
    {
      throw new CipherException("Wrapped Key is NOT 40 bytes in length");
    }

  }

  /**
   * Undoes des3KeyWrap step by step in reverse: decrypt with the fixed IV, reverse, split off the
   * IV, decrypt, then check the checksum and the parity. The wrapped bytes come from encryptedKey,
   * set by the wrap or by inputRecipientInfo.
   */
  byte [] des3KeyUnwrap(SymmetricKey key)
    throws
      InvalidKeyException,
      CipherException,
      InvalidInputException,
      AlgorithmIdentifierException
  {
    // The wrapped key must be exactly 40 bytes: an 8-byte IV plus 32 bytes of key and checksum.
    if (encryptedKey.length != 40)
    {
      throw new InvalidInputException(" Wrapped Key MUST be 40 Bytes in Length");
    }
    Cipher cipher =
      Cipher.getInstance(
        new CBCAlgorithmIdentifier(CMS.des_ede3_cbc, KEY_WRAP_IV), key);
    byte [] reversedEncryptedBlock = cipher.decrypt(encryptedKey);
    cipher.erase();
    byte [] encryptedBlock = CMSUtils.reverseArrayOrder(reversedEncryptedBlock);
    byte [] iv = new byte[8];
    byte [] encryptedKeyTemp = new byte[32];
    // After reversal, the first 8 bytes are the random IV from the wrap, and the remaining 32 are
    // the first-pass ciphertext.
    System.arraycopy(encryptedBlock, 0, iv, 0, 8);
    System.arraycopy(encryptedBlock, 8, encryptedKeyTemp, 0, 32);
    cipher = Cipher.getInstance(new CBCAlgorithmIdentifier(CMS.des_ede3_cbc, iv), key);
    byte [] keyWithChecksum = cipher.decrypt(encryptedKeyTemp);
    cipher.erase();
    byte [] keyByteArray = new byte[24];
    byte [] keyChecksum = new byte[8];
    // The layout is 24 key bytes followed by 8 checksum bytes.
    System.arraycopy(keyWithChecksum, 0, keyByteArray, 0, 24);
    System.arraycopy(keyWithChecksum, 24, keyChecksum, 0, 8);
    byte [] checksum = CMSUtils.getKeyChecksum(keyByteArray);
    if (checksum.length != keyChecksum.length)
      throw new InvalidKeyException("key Checksum Length DOES NOT Match");
    // A wrong key or altered data shows up here as a checksum mismatch, before the key is ever
    // returned.
    for (int i = 0; i < keyChecksum.length; i ++)
    {
      if (checksum[i] != keyChecksum[i])
        throw new InvalidKeyException("key Checksum DOES NOT match");
    }
    // 1 selects odd parity
    if (!CryptoUtils.checkKeyParity(
      new SymmetricKey(keyByteArray, CMS.des_ede3_cbc),
      1))
      throw new InvalidKeyException("key Parity IS NOT Odd");
    return keyByteArray;
  }


  /**
   * Layout before encryption: one length byte, the key, random padding up to a multiple of 8, then
   * an 8-byte checksum. For example, a 16-byte key gives 1 + 16 = 17 bytes, padded with 7 to reach
   * 24, plus 8 makes 32.
   */
  void rc2KeyWrap(byte [] keyBytes)
    throws
      InvalidKeyException,
      CipherException,
      InvalidInputException,
      AlgorithmIdentifierException
  {
    // The key length is kept in a single byte, and rc2KeyUnwrap reads it back as unsigned.
    byte [] lengthByte = new byte[1];
    lengthByte[0] = (byte) keyBytes.length;
    keyBytes = CMSUtils.concatByteArrays(lengthByte, keyBytes);
    // The outer % 8 turns an already aligned length into 0 padding instead of 8. For example, 17
    // gives (8 - 1) % 8 = 7, and 24 gives (8 - 0) % 8 = 0.
    int paddingBytesNumber = (8 - (keyBytes.length % 8)) % 8;
    if (paddingBytesNumber > 0)
    {
      keyBytes = 
        CMSUtils.concatByteArrays(
          keyBytes,
          CMSUtils.generateRandomBytes(paddingBytesNumber));
    }
    // The checksum covers the length byte, the key and the padding together.
    keyBytes =
      CMSUtils.concatByteArrays(
        keyBytes,
        CMSUtils.getKeyChecksum(keyBytes));
    byte [] iv = CMSUtils.generateRandomBytes(8);
    Cipher cipher =
      Cipher.getInstance(
        new CBCAlgorithmIdentifier(CMS.rc2_cbc, iv),
        ri.getSymmetricKey());
    byte [] encryptedKeyBytes = cipher.encrypt(keyBytes);
    cipher.erase();
    // As in the 3DES wrap, the IV is prepended and then the whole array is reversed. For a 16-byte
    // key this is 8 + 32 = 40 bytes.
    byte [] reversedEncryptedKeyBytes = CMSUtils.reverseArrayOrder
      (CMSUtils.concatByteArrays(iv, encryptedKeyBytes));
    cipher =
      Cipher.getInstance(
        new CBCAlgorithmIdentifier(CMS.rc2_cbc, KEY_WRAP_IV),
        ri.getSymmetricKey());
    encryptedKey = cipher.encrypt(reversedEncryptedKeyBytes);
    cipher.erase();
  }

  /**
   * Reverses rc2KeyWrap, then checks the checksum, the length byte and the padding size.
   */
  byte [] rc2KeyUnwrap(SymmetricKey key)
    throws
      InvalidKeyException,
      CipherException,
      InvalidInputException,
      AlgorithmIdentifierException
  {
    // CBC decryption here works on whole 8-byte blocks only.
    if (encryptedKey.length % 8 != 0)
      throw new InvalidKeyException("Wrapped Key MUST be mulitple of 8 octets in length");
    Cipher cipher =
      Cipher.getInstance(
        new CBCAlgorithmIdentifier(CMS.rc2_cbc, KEY_WRAP_IV), key);
    byte [] reversedEncryptedKey = cipher.decrypt(encryptedKey);
    cipher.erase();
    byte [] encryptedBlock = CMSUtils.reverseArrayOrder(reversedEncryptedKey);
    // There must be at least the 8-byte IV before it is split off.
    if (encryptedBlock.length < 8)
      throw new InvalidInputException("Wrapped Key is too short");
    byte [] iv = new byte[8];
    byte [] encryptedKeyTemp =
      new byte[encryptedBlock.length - 8];
    System.arraycopy(encryptedBlock, 0, iv, 0, 8);
    System.arraycopy(encryptedBlock, 8, encryptedKeyTemp, 0, encryptedKeyTemp.length);
    cipher = Cipher.getInstance(new CBCAlgorithmIdentifier(CMS.rc2_cbc, iv), key);
    byte [] decryptedKeyWithPaddingAndLength = cipher.decrypt(encryptedKeyTemp);
    cipher.erase();
    // The data needs at least the 8-byte checksum plus the length byte.
    if (decryptedKeyWithPaddingAndLength.length < 9)
      throw new InvalidInputException("Wrapped Key is too short");
    byte [] keyWithPaddingAndLength =
      new byte[decryptedKeyWithPaddingAndLength.length - 8];
    byte [] keyChecksum = new byte[8];
    System.arraycopy(
      decryptedKeyWithPaddingAndLength,
      0, keyWithPaddingAndLength,
      0,
      keyWithPaddingAndLength.length);
    System.arraycopy(
      decryptedKeyWithPaddingAndLength,
      keyWithPaddingAndLength.length,
      keyChecksum,
      0,
      keyChecksum.length);
    byte [] checksum = CMSUtils.getKeyChecksum(keyWithPaddingAndLength);
    if (checksum.length != keyChecksum.length)
      throw new InvalidKeyException("key Checksum Length DOES NOT Match");
    for (int i = 0; i < checksum.length; i ++)
    {
      if (checksum[i] != keyChecksum[i])
        throw new InvalidKeyException("key Checksum DOES NOT match");
    }
    // The & 0xFF reads the length byte as unsigned, in the range 0 to 255.
    int keyLength = keyWithPaddingAndLength[0] & 0xFF;
    // The stated length must not run past the bytes that follow the length byte.
    if (keyLength > keyWithPaddingAndLength.length - 1)
      throw new InvalidInputException("Key length exceeds wrapped data");
    byte [] keyByteArray = new byte[keyLength];
    System.arraycopy(keyWithPaddingAndLength, 1, keyByteArray, 0, keyLength);
    // rc2KeyWrap pads at most 7 bytes, so any longer padding cannot come from it.
    if ((keyWithPaddingAndLength.length - keyLength - 1) > 7)
      throw new InvalidInputException("Padding is too long");
    return keyByteArray;
  }


  /**
   * Returns CMSKEKRecipientInfoSpec.
   * @return CMSKEKRecipientInfoSpec
   */
  public CMSKEKRecipientInfoSpec getRecipientInfoSpec()
  {
    return ri;
  }

  /**
   * Returns AlgorithmIdentifier.
   * @return AlgorithmIdentifier
   */
  public AlgorithmIdentifier getKeyEncryptionAlgID()
  {
    return keyEncryptionAlgID;
  }

  /**
   * Returns Encrypted Key
   * @return byte []
   */
  public byte [] getEncryptedKey()
  {
    return encryptedKey;
  }

  /**
   * Returns Version Number of RecipientInfo
   * @return BigInteger
   */
  public BigInteger getVersionNumber()
  {
    return version.getValue();
  }

  /**
   * Returns Version of RecipientInfo
   * @return ASN1Integer
   */
  public ASN1Integer getVersion()
  {
    return version;
  }

  /**
   * Returns Symmetric Content Encryption Key
   * @return SymmetricKey Content Encryption Key
   * @exception CipherException Exception due to problems with the cipher
   *                   operation.
   * @exception InvalidKeyException  This exception may be thrown if the
   *                   unwrapped key fails the checksum or parity check.
   * @exception InvalidInputException Certain input can only have special
   *                   formating that is defined by CMS.
   */
  public SymmetricKey getContentEncryptionKey(SymmetricKey key)
    throws
      AlgorithmIdentifierException,
      InvalidInputException,
      InvalidKeyException,
      CipherException
  {
    // The returned key's algorithm follows from the wrap algorithm. contentEncryptionKeyAlgID is
    // not consulted, and parsed entries never set it.
    if (keyEncryptionAlgID.equals(CMS.id_alg_CMS3DESwrap))
      return new SymmetricKey(des3KeyUnwrap(key),
        CMS.des_ede3_cbc);
    else if (keyEncryptionAlgID.equals(CMS.id_alg_CMSRC2wrap))
      return new SymmetricKey(rc2KeyUnwrap(key),
        CMS.rc2_cbc);
    else
      throw new InvalidInputException("Unknown Key Wrap Algorithm: "
      + keyEncryptionAlgID); 
  }

  /**
   * Returns Symmetric Content Authentication Key
   * @return byte[] Content Authentication Key. This can be used
   *         to initialize a Message Authentication Cipher Object
   * @exception CipherException Exception due to problems with the cipher
   *                   operation.
   * @exception InvalidKeyException  This exception may be thrown if the
   *                   unwrapped key fails the checksum or parity check.
   * @exception InvalidInputException Certain input can only have special
   *                   formating that is defined by CMS.
   */
  public byte [] getContentAuthenticationKey(SymmetricKey key)
    throws
      AlgorithmIdentifierException,
      InvalidInputException,
      InvalidKeyException,
      CipherException
  {
    // Same unwrap as getContentEncryptionKey, but it returns the raw key bytes.
    if (keyEncryptionAlgID.equals(CMS.id_alg_CMS3DESwrap))
      return des3KeyUnwrap(key);
    else if (keyEncryptionAlgID.equals(CMS.id_alg_CMSRC2wrap))
      return rc2KeyUnwrap(key);
    else
      throw new InvalidInputException("Unknown Key Wrap Algorithm: "
      + keyEncryptionAlgID); 
  }

  /**
   * Reads an encoded KEKRecipientInfo.
   * @param in InputStream containing data from an encoded
   *           KEKRecipientInfo
   * @exception IOException Any IOException may be thrown if an error
   *                   occurs during the reading of the InputStream
   */
  protected void inputRecipientInfo(InputStream in)
    throws IOException
  {
    ASN1SequenceInputStream asis = new ASN1SequenceInputStream(in);
    version = new ASN1Integer(asis);
    // Only version 4 is accepted.
    if (!version.equals(4))
    throw new VersionException(version.getValue(),
      4);

    ASN1SequenceInputStream kekIdentifier =
      new ASN1SequenceInputStream(asis);

    // KEKIdentifier is a required keyIdentifier, then an optional date, then an optional other
    // attribute, in that order.
    byte [] keyIdentifier =
      new ASN1OctetString(kekIdentifier).getValue();

    Date date = null;
    // A date is a time type; the other attribute is a SEQUENCE (16).
    if (kekIdentifier.hasMoreData() && kekIdentifier.getCurrentTag() != 16)
      date = new ASN1Date(kekIdentifier).getValue();
    ASN1Sequence otherKeyAttribute = null;
    if (kekIdentifier.hasMoreData())
      otherKeyAttribute = new ASN1Sequence(kekIdentifier);
    if (kekIdentifier.hasMoreData())
      throw new IOException("KEKIdentifier Has more then 3 Elements");
    kekIdentifier.terminate();
    keyEncryptionAlgID = new AlgorithmIdentifier(asis);
    encryptedKey = new ASN1OctetString(asis).getValue();

    // The spec built here has no symmetric key, so the caller must pass one to
    // getContentEncryptionKey.
    ri = new CMSKEKRecipientInfoSpec(keyEncryptionAlgID, encryptedKey);
    if (keyIdentifier != null)
      ri.setKeyIdentifier(keyIdentifier);
    if (date != null)
      ri.setKeyDate(date);
    if (otherKeyAttribute != null)
      ri.setOtherKeyAttribute(otherKeyAttribute);
    asis.terminate();
    // Clears the cached encoding so that the next output reflects the parsed fields.
    update();
  }

  /**
   * Writes the encoded KEKRecipientInfo.
   * @param out OutputStream to write to
   * @exception IOException The implementation will thrown any
   *                   issues that occur during OutputStream
   *                   operations.
   */
  public void output(OutputStream out)
    throws IOException
  {
    toASN1Sequence().output(out);
  }

  /**
   * Returns length of data in bytes
   * @return int
   */
  public int length()
  {
    return toASN1Sequence().length();
  }


  private void update()
  {
    contents = null;
  }

  /**
   * Builds the encoding once and caches it. Only update() clears the cache, so changes made to ri
   * after the first call are not seen until then.
   */
  private ASN1Sequence toASN1Sequence()
  {
    if (contents == null)
    {
      ASN1Sequence seq = new ASN1Sequence();
      // The version is always written as 4.
      seq.addElement(new ASN1Integer(4L));
      ASN1Sequence kekIdentifier = new ASN1Sequence();
      // Each KEKIdentifier field is added only when it is non-null, in the same order that
      // inputRecipientInfo reads them.
      byte [] keyIdentifier = ri.getKeyIdentifier();
      if (keyIdentifier != null)
        kekIdentifier.addElement(new ASN1OctetString(keyIdentifier));
      Date keyDate = ri.getKeyDate();
      if (keyDate != null)
        kekIdentifier.addElement(new ASN1Date(keyDate, true));
      ASN1Sequence otherKeyAttribute = ri.getOtherKeyAttribute();
      if (otherKeyAttribute != null)
        kekIdentifier.addElement(otherKeyAttribute);
      seq.addElement(kekIdentifier);
      seq.addElement(keyEncryptionAlgID);
      seq.addElement(new ASN1OctetString(encryptedKey));
      contents = seq;
    }
    return contents;
  }

  /**
   * Returns the version and wrap algorithm as text.
   * @return String
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer("KEKRecipientInfo\n");
    buffer.append("Version: " + version.intValue() + "\n");
    buffer.append("Wrap AlgID: " + keyEncryptionAlgID + "\n");
    return buffer.toString();
  }
}
