/*
 * Encrypts written bytes into a CMS EncryptedContentInfo encoding. Callers must call writeInitial
 * before any write, so the sequence header, content type and algorithm identifier come first. They
 * must call writeFinal at the end, which pads, encrypts the final block and writes end-of-contents
 * for each open header. Plaintext collects in block until a full block is encrypted into
 * cipherBuf. Whenever cipherBuf fills, or on flush, its ciphertext is emitted as one octet-string
 * segment.
 */
package oracle.security.crypto.cms;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.core.Cipher;
import oracle.security.crypto.core.CipherException;
import oracle.security.crypto.util.OutputGenerationException;

class
ECIOutputStream
   extends FilterOutputStream
{
   private             ASN1Object enclosedContentType;
   private
   Cipher              cipher;
   /** The buffer size nearest to this value which is a multiple of the
       cipher block size is used. */
   private static final
   int                 TARGET_BUFSIZE = 512;
   private int         bufSize;
   private int         blockSize;
   private byte[]      cipherBuf;
   private byte[]      block;
   private int         inblock; /* current number of bytes in buffer block. */
   private int         count;   /* current number of bytes in buffer cipherBuf. */
   private boolean     writeContent = true;
   ECIOutputStream(OutputStream os,
                   Cipher cipher,
                   ASN1ObjectID contentType)
   {
      super(os);
      this.cipher = cipher;
      blockSize = cipher.getBlockSize();
      // Example: 16-byte blocks give 32 * 16 = 512, and a 1024-byte block gives 1 * 1024.
      bufSize = Math.max(TARGET_BUFSIZE/blockSize,1)*blockSize;
      block = new byte[blockSize];
      cipherBuf = new byte[bufSize];
      inblock = 0;
      count = 0;
      this.enclosedContentType = contentType;
   }
   void writeInitial(boolean includeContent)
   throws IOException
   {
      /* encryptedContentInfo := SEQUENCE {
         contentType ContentType,
         contentEncryptionAlgorithm AlgorithmIdentifier,
         encryptedContent [0] OPTIONAL */
      ASN1Utils.outputHeader(out, 16, 0);
      enclosedContentType.output(out);
      cipher.getAlgID().output(out);
      if (includeContent)
      {
         ASN1Utils.outputHeader(out, 0, 128);
      }
      else
      {
         // With no content, encryption still runs, but flushCipherBuf drops the ciphertext and
         // writeFinal leaves out the end-of-contents for the [0] field.
         writeContent = false;
      }
   }
   private void flushBlock()
   throws IOException
   {
      try
      {
         cipher.encrypt(block, 0, blockSize, cipherBuf, count);
      }
      catch (CipherException e)
      {
         throw new OutputGenerationException(e);
      }
      count += blockSize;
      inblock = 0;
      // Checking after each block keeps count within cipherBuf, because bufSize is a whole
      // multiple of blockSize.
      if (count == cipherBuf.length)
      {
         flushCipherBuf();
      }
   }
   private void flushCipherBuf()
   throws IOException
   {
      if (count > 0 && writeContent)
      {
         ASN1OctetString.outputValue(out, cipherBuf, 0, count);
      }
      count = 0;
   }
   void writeFinal()
   throws IOException
   {
      if (blockSize > 1)
      {
         if (blockSize > 255)
         {
            throw new IllegalStateException("Block size too large for PKCS-5 padding.");
         }
         /* Pad to next multiple of block size.
            Always pad; if already a multiple of the block size, add a block. */
         int pad = blockSize - inblock;
         // inblock is below blockSize here because write flushes a full block at once. With 8-byte
         // blocks and 5 bytes held, pad is 3, so three bytes of value 3 are added.
         for (int i = inblock; i < blockSize; i++)
         {
            block[i] = (byte) pad;
         }
         flushBlock();
      }
      // With a block size of one, every byte is already encrypted and nothing is left to pad.
      flushCipherBuf();
      if (writeContent)
      {
         ASN1Utils.outputEndOfContents(out);
      }
      // This end-of-contents closes the outer sequence opened in writeInitial.
      ASN1Utils.outputEndOfContents(out);
   }
   public void
   write(int byt)
   throws IOException
   {
      block[inblock++] = (byte) byt;
      if (inblock == blockSize)
      {
         flushBlock();
      }
   }
   public void
   write(byte buf[], int offset, int len)
   throws IOException
   {
      /* number of bytes to be written into block */
      int nBlock = blockSize - inblock;
      if (len <= nBlock)
      {
         System.arraycopy(buf, offset, block, inblock, len);
         inblock += len;
         if (inblock == blockSize)
         {
            flushBlock();
         }
      }
      else
      {
         // Example with 8-byte blocks, 3 bytes held and len 20: 5 bytes fill the block, bytes 5 to
         // 12 are encrypted straight from buf, and the remaining 7 are kept in block.
         System.arraycopy(buf, offset, block, inblock, nBlock);
         flushBlock();
         int srcOffset = nBlock;
         try
         {
            while (srcOffset + blockSize <= len)
            {
               cipher.encrypt(
                  buf, offset + srcOffset,
                  blockSize,
                  cipherBuf,
                  count);
               count += blockSize;
               if (count == bufSize)
               {
                  flushCipherBuf();
               }
               srcOffset += blockSize;
            }
         }
         catch (CipherException e)
         {
            throw new OutputGenerationException(e);
         }
         inblock = len - srcOffset;
         System.arraycopy(buf, offset + srcOffset, block, 0, inblock);
      }
   }
   public void
   write(byte[] buf)
   throws IOException
   {
      write(buf, 0, buf.length);
   }
   public void
   flush()
   throws IOException
   {
      // Only finished ciphertext is written. Plaintext in a partial block stays held until the
      // block fills or writeFinal pads it.
      flushCipherBuf();
      out.flush();
   }

}
