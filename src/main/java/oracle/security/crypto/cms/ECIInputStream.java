/*
 * Decrypts the encrypted content of a CMS EncryptedContentInfo as a byte stream. The constructor
 * reads the content type and algorithm identifier from the enclosing sequence and builds a cipher
 * from them and the key. read then pulls ciphertext one block at a time from the octet-string
 * content through getNextBlock, decrypts it into plainBlock, and hands out bytes up to
 * plainBlockLimit. When no ciphertext follows a block, the sequence is terminated and PKCS-5
 * padding is checked and stripped from that block. Without encrypted content, the stream reports
 * end of data at once.
 */
package oracle.security.crypto.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.Cipher;
import oracle.security.crypto.core.CipherException;
import oracle.security.crypto.core.InvalidKeyException;
import oracle.security.crypto.core.Padding;
import oracle.security.crypto.core.SymmetricKey;
import oracle.security.crypto.util.InvalidInputException;

class
ECIInputStream
   extends FilterInputStream
{
   private Cipher
                      cipher;
   private             AlgorithmIdentifier contentEncryptionAlgID;
   private             ASN1ObjectID contentType;
   private final int  blockSize;
   private byte[]     cipherBlock;
   private byte[]     plainBlock;
   private int        plainBlockRead;
   private int        cipherBlockWritten;
   boolean            lastBlock;
   /**
    * plainBlock bytes from plainBlockRead up to this limit are still to be returned. It equals
    * blockSize except on the last block, where the padding bytes are left out.
    */
   private int        plainBlockLimit;
   private byte[]     readbuf;
   private final int  readbufSize;
   private static final
   int            TARGET_READBUF_SIZE = 1024;
   private ASN1ConstructedInputStream
                      eci_in;
   private OSInputStream
                      econtent_in;
   private boolean    noContent = false;
   /**
    * Guards finishRead so the sequence is terminated only once, whether by the constructor or by
    * the last block.
    */
   private boolean    terminated = false;
   ECIInputStream(InputStream is, SymmetricKey key)
   throws IOException
   {
      super(is);
      eci_in = new ASN1SequenceInputStream(is);
      contentType = new ASN1ObjectID(eci_in);
      contentEncryptionAlgID = new AlgorithmIdentifier(eci_in);
      try {
         cipher = Cipher.getInstance(
            contentEncryptionAlgID, key, Padding.PKCS5);
      }
      catch (AlgorithmIdentifierException e) {
         throw new InvalidInputException(
            "Algorithm identifier not recognized.");
      }
      catch (InvalidKeyException e) {
         throw new InvalidInputException("Key is not valid.");
      }
      catch (CipherException e) {
         throw new InvalidInputException("Key is not valid.");
      }
      // The encryptedContent field is optional. When it is absent, blockSize stays zero and every
      // read returns -1.
      if (eci_in.hasMoreData())
      {
         econtent_in = new OSInputStream(eci_in, 0);
         blockSize = cipher.getBlockSize();
         cipherBlock = new byte[blockSize];
         plainBlock = new byte[blockSize];
         plainBlockRead = plainBlockLimit = 0;
         cipherBlockWritten = 0;
         // For a 16-byte block this gives 64 * 16 = 1024; a block larger than 1024 bytes still
         // gives one block.
         readbufSize = blockSize * Math.max(
            TARGET_READBUF_SIZE/blockSize, 1);
      }
      else
      {
         readbufSize = blockSize = 0;
         noContent = true;
         finishRead();
      }
   }
   private void getNextBlock()
   throws IOException
   {
      int written = cipherBlockWritten;
      while (written < blockSize)
      {
         // Short reads are repeated until the block is full. Running out of ciphertext in
         // mid-block is an error, so the ciphertext length must be a multiple of the block size.
         int n = econtent_in.read(cipherBlock, written,
                                  blockSize - written);
         if (n > 0)
         {
            written += n;
         }
         else
         {
            throw new InvalidInputException("Incomplete ciphertext block.");
         }
      }
      try
      {
         cipher.decrypt(cipherBlock, 0, blockSize, plainBlock, 0);
      }
      catch (CipherException e)
      {
         throw new InvalidInputException(e);
      }
      cipherBlockWritten = 0;
      plainBlockRead = 0;
      // The last block is known only by looking ahead for more ciphertext, which is why padding is
      // removed here rather than in read.
      lastBlock = ! econtent_in.hasMoreData();
      if (lastBlock)
      {
         finishRead();
         removePadding();
      }
      else
      {
         plainBlockLimit = blockSize;
      }
   }
   private void finishRead()
   throws IOException
   {
      if (! terminated)
      {
         eci_in.terminate();
         terminated = true;
      }
   }

   private void
   removePadding()
   throws IOException
   {
      // Example with 8-byte blocks: a final byte of 3 requires the two bytes before it to be 3 as
      // well, and leaves 5 plaintext bytes; a value of 8 leaves none.
      int b = plainBlock[blockSize - 1] & 0xff;
      if (b == 0 || b > blockSize)
      {
         throw new InvalidInputException("Invalid padding.");
      }
      for (int i = 2; i <= b; i++)
         {
            if ((plainBlock[blockSize - i] & 0xff) != b)
               {
                  throw new InvalidInputException("Invalid padding.");
               }
         }
      plainBlockLimit = blockSize - b;
   }
   public AlgorithmIdentifier
   getContentEncryptionAlgID()
   {
      return contentEncryptionAlgID;
   }
   public int
   read()
   throws IOException
   {
      if (noContent)
         return -1;
      // The loop also covers the first call, when limit and position are both zero, and a final
      // block that held only padding.
      while (plainBlockRead == plainBlockLimit)
      {
         if (lastBlock)
         {
            return -1;
         }
         else
         {
            getNextBlock();
         }
      }
      return plainBlock[plainBlockRead++] & 0xff;
   }

   public int
   read(byte[] buf, int offset, int nBytes)
   throws IOException
   {
      if (noContent)
         return -1;
      if (nBytes == 0)
         return 0;
      // The first byte decides between end of stream and data. Later bytes stop at end of stream,
      // so fewer than nBytes may be returned.
      int n = read();
      if (n == -1)
      {
         return -1;
      }
      int i = offset;
      buf[i++] = (byte) n;
      while (i < nBytes)
      {
         n = read();
         if (n != -1)
         {
            buf[i++] = (byte) n;
         }
         else
         {
            break;
         }
      }
      return i - offset;
   }
   public int
   available()
   throws IOException
   {
      throw new IOException("available not supported");
   }

   public long
   skip(long nBytes)
   throws IOException
   {
      throw new IOException("skip not supported");
   }

   public boolean
   markSupported()
   {
      return false;
   }
   public void
   mark(int readLimit)
   {
   }
   public void
   reset()
   throws IOException
   {
      throw new IOException("mark/reset not supported");
   }

   public ASN1ObjectID
   getContentType()
   {
      return contentType;
   }
}
