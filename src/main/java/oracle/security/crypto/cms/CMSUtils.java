package oracle.security.crypto.cms;

import java.io.IOException;

import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.MessageDigest;
import oracle.security.crypto.core.RandomBitsSource;
import oracle.security.crypto.util.CryptoUtils;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;

public class
CMSUtils
{
   /**
    * Builds an 8-byte identifier from the 160-bit key ID. It keeps the key ID's low 60 bits and
    * puts 0100 in the top four bits.
    */
   public static byte[]
   generateSPKI64(X509 cert)
   {
      cert.getPublicKey();
      byte[] spki160 = generateSPKI160(cert);
      byte[] spki64 = new byte[8];
      // Keeps only the low nibble of byte 12. For example, 0xA7 becomes 0x07 here and 0x47 after
      // the next line. Indexes up to 19 are read, so the key ID must be at least 20 bytes.
      spki64[0] = (byte)(spki160[12] & 0x0f);
      spki64[0] |= 0x40;
      // Bytes 13 to 19 of the key ID fill positions 1 to 7.
      System.arraycopy(spki160, 13, spki64, 1, 7);
      return spki64;
   }

   public static byte[]
   generateSPKI160(X509 cert)
   {
      return CryptoUtils.generateKeyID(cert.getPublicKey());
   }

   static byte[]
   toBytes(CMSContentInfo theContent)
   throws IOException
   {
      UnsyncByteArrayOutputStream dos =
         new UnsyncByteArrayOutputStream();
      theContent.output(dos);
      return dos.toByteArray();
    }

    /**
     *  A way to convert a X509 object into a unique ID
     *  (the MD5 digest of its encoding).
     */

    static byte[] getIdentifier(X509 theCert)
	 throws AlgorithmIdentifierException
    {
	MessageDigest dig = MessageDigest.getInstance(CMS.md5);
	return dig.computeDigest(theCert.getEncoded());
    }

    /** 
     * Computes the keyChecksum: the first 8 bytes of the SHA-1 hash of the key.
     */
     static byte[] getKeyChecksum(byte[] theKey)
	 throws AlgorithmIdentifierException
    {
	MessageDigest dig = MessageDigest.getInstance(CMS.sha_1);
	byte[] keyHash = dig.computeDigest(theKey);
	// SHA-1 yields 20 bytes, so the first 8 always exist.
	byte[] keyChecksum = new byte[8];
	System.arraycopy(keyHash, 0, keyChecksum, 0,8);
	return keyChecksum;
    }

    /**
     * Concatenates two byte arrays of arbitrary lengths.
     * @param arr1 The first array
     * @param arr2 The second  array
     * @return the concatenated byte array
     */

     static byte[] concatByteArrays(byte[] arr1, byte[]arr2)
	 throws InvalidInputException
    {
	// Lengths 3 and 2 give a 5-byte result, with arr1 at 0..2 and arr2 at 3..4. A null argument
	// throws NullPointerException.
	byte[] outArr = new byte[arr1.length+ arr2.length];

	int k =0;
	for(int i=0;i< arr1.length;i++){
	    
	    outArr[k] = arr1[i];
	    k++;
	}
	
	for(int i=0;i< arr2.length;i++){
	    
	    outArr[k] = arr2[i];
	    k++;
	}

	return outArr;
    }

    /**
     * Reverses the ordering of a byte array. Will not modify the original.
     */
     static byte[] reverseArrayOrder(byte[] theBytes)
    {
	int end = theBytes.length -1;
	int start =0;

	int newLen = end+1;
	byte[] newBytes = new byte[newLen];

	// For odd lengths the middle byte is copied onto itself when start meets end. An empty input
	// gives an empty array, because the loop never runs.
	while(start <= end){
	    byte temp = theBytes[start];
	    newBytes[start] = theBytes[end];
	    newBytes[end]   = temp;
	    start++;
	    end--;
	}
	return newBytes;
    }

    static byte[]
      generateRandomBytes(int length)
      {
         // A negative length throws NegativeArraySizeException.
         byte[] b = new byte[length];
         RandomBitsSource.getDefault().randomBytes(b);
         return b;
      }




}
