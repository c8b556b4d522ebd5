/*
 * Represents a CMS CompressedData object that either wraps an inner CMSContentInfo to be
 * zlib-compressed or is read from an input stream. getExposedContent() builds its encoding lazily
 * from the version, the compression algorithm and the encapsulated content, with the inner content
 * deflated. The encoding is cached until update() clears it after setEnclosed() or
 * writeDetached(). equals() and hashCode() both work from the full encoding, so two objects
 * compare equal exactly when their encoded bytes match.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.zip.DeflaterOutputStream;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

public class CMSCompressedDataContentInfo
   extends CMSContentInfo
{
   private AlgorithmIdentifier compressionAlgID;
   private CMSContentInfo contentInfo;
   private ASN1Integer version;

   /**
    * When true, eContent is left out of the encoding; set by writeDetached() or after reading
    * detached input.
    */
   private boolean writeDetached = false;

   /**
    * Cached encoding; null means it is rebuilt on the next request.
    */
   private byte [] exposedContent = null;


   /**
    * Leaves version, algorithm and content unset; setEnclosed() does not fill version or
    * algorithm, so getExposedContent() then fails with StreamableOutputException through the
    * NullPointerException handler.
    */
   public CMSCompressedDataContentInfo()
   {
      super(CMS.id_ct_compressedData);
   }

   public CMSCompressedDataContentInfo(CMSContentInfo contentInfo,
                                       AlgorithmIdentifier compressionAlgID)
		throws oracle.security.crypto.core.AlgorithmIdentifierException
   {
      super(CMS.id_ct_compressedData);

	  if(contentInfo == null)
	  {
	     throw new IllegalArgumentException("Null Content Info");
	  }

      // Only zlib compression is accepted, and the version is fixed at 0.
      if(compressionAlgID.equals(CMS.id_alg_zlibCompress))
      {
          this.contentInfo = contentInfo;
          this.compressionAlgID = compressionAlgID;
		  
		  this.version = new ASN1Integer(0L);
		  
      }
      else
      {
          throw new AlgorithmIdentifierException("Unsupported Compression Algorithm: "+compressionAlgID);
      }
   }

   public CMSCompressedDataContentInfo(InputStream in)
		throws IOException
   {
		super(CMS.id_ct_compressedData);
		input(in);
   }




  protected void setExposedContent(byte[] data)
  {
	   this.exposedContent = data;
  }

  protected byte[] getExposedContent()
  {
      				
	  // Builds the encoding on first call; with no inner content it returns null and caches
	  // nothing.
	  if(this.exposedContent == null)
	  {
		   if(contentInfo == null)
		   {
		       return null;
		   }

	  	   try
	  	   {
	        	UnsyncByteArrayOutputStream cos = new UnsyncByteArrayOutputStream(10240000);

	        	version.output(cos);
	           this.compressionAlgID.output(cos);

			   ASN1Sequence encapCont = new ASN1Sequence();
			   
			   encapCont.addElement(this.contentInfo.getContentType());

			   // The inner object's own encoding is what gets compressed, so nested CMS objects
			   // are encoded recursively.
			   byte [] cbytes = this.contentInfo.getExposedContent();

			   // When the inner content exposes no bytes, or the object is written detached,
			   // eContent is omitted and only the content type is written.
			   if(cbytes != null && !writeDetached)
			   {
			   		UnsyncByteArrayOutputStream temp = new UnsyncByteArrayOutputStream(256000);
			   		DeflaterOutputStream cout = new DeflaterOutputStream(temp);
	  				cout.write(cbytes,0,cbytes.length);
					// finish() writes the remaining deflate output and trailer before the buffer
					// is read; close() releases the deflater.
					cout.finish();
					cout.flush();
					cout.close();



			   		byte[] deflated = temp.toByteArray();

					// The compressed bytes go in an OCTET STRING under context tag [0] inside the
					// encapsulated content sequence.
					encapCont.addElement(new ASN1GenericConstructed(new ASN1OctetString(deflated),0));
		       }

			   encapCont.output(cos);

	           byte [] body = cos.toByteArray();	// body of the compressedData sequence
	           // The header is made from the body length, and the result is the header followed by
	           // the body in a buffer sized exactly header.length + body.length.
	           byte [] header = Utils.toBytes(ASN1Sequence.makeHeader(body.length));

	           FixedByteArrayOutputStream cl = new FixedByteArrayOutputStream(header.length + body.length);

			   // output not detached compressed data
	           cl.write(header,0,header.length);
	           cl.write(body,0,body.length);

	           this.exposedContent =  cl.toByteArray();

		  }
		  catch(IOException ioe)
		  {
		      throw new StreamableOutputException(ioe.toString());
           }
		   catch(NullPointerException npe)
	   	   {
	              throw new StreamableOutputException("CMS Object is not initialized: "+npe.toString());
	       }
	  }


      return this.exposedContent;

  }

 

  /**
   * Changes whether eContent is written and clears the cached encoding through update().
   */
  public void writeDetached(boolean writeDetached)
  {
	this.writeDetached = writeDetached;
	update();
  }




  public void setEnclosed(CMSContentInfo contentInfo)
  {
      if(contentInfo == null)
	  {
	     throw new IllegalArgumentException("Null Content Info");
	  }

	  this.contentInfo = contentInfo;
	  update();
  }

  public CMSContentInfo getEnclosed()
  {
      return this.contentInfo;
  }

  public ASN1ObjectID getEnclosedContentType()
  {
	  return this.contentInfo.getContentType();
  }


  public AlgorithmIdentifier getCompressionAlgID()
  {
	return this.compressionAlgID;
  }

  public BigInteger getVersionNumber()
  {
      return this.version.getValue();
  }


  public ASN1Integer getVersion()
  {
     return this.version;
  }


  /**
   * Inner digested, signed, authenticated, encrypted, enveloped or compressed data counts as
   * attached; other inner types defer to the inner object, and no inner content counts as
   * detached.
   */
  public boolean isDetached()
  {
		if(contentInfo != null)
		{
			 ASN1ObjectID contentType = contentInfo.getContentType();

             if( contentType.equals(CMS.id_digestedData) ||
			     contentType.equals(CMS.id_signedData)   ||   		 
			     contentType.equals(CMS.id_ct_authData)  || 
			     contentType.equals(CMS.id_encryptedData) ||				
			    contentType.equals(CMS.id_envelopedData)  ||
			     contentType.equals(CMS.id_ct_compressedData))
              {
                 return false;
              }
			  else
			  {
			  
         		 return contentInfo.isDetached();
              }
		}
		
         return true;
  }




  public String toString()
  {
       StringBuffer buf = new StringBuffer(32);
       buf.append("Version: "+this.version.intValue()+"\n");

       buf.append("CompressionAlgID: "+this.compressionAlgID.toString()+"\n");
       buf.append("Encapsulated Content-Type: "+this.contentInfo.getContentType()+"\n");
	   
	   if(isDetached())
	   {
			buf.append("detached CMS 'compressedData' object \n");
	   }
	   else
	   {
			buf.append("CMS 'compressedData' object, encloses "+this.contentInfo.toString()+"\n");
	   }
       return buf.toString();
  }

  /**
   * Hashes the encoding converted to a String with the platform charset; equal encodings give
   * equal hashes, which keeps this consistent with equals().
   */
  public int hashCode()
  {
   	 try
     {
         UnsyncByteArrayOutputStream temp = new UnsyncByteArrayOutputStream();
         output(temp);
         return (new String(temp.toByteArray())).hashCode();
     }
     catch(IOException ioe)
     {
         throw new StreamableOutputException(ioe.toString());
     }

  }

  public boolean equals(Object obj)
  {
   	   if(!(obj instanceof CMSCompressedDataContentInfo))
	   {
	   		return false;
	   }

       return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((CMSCompressedDataContentInfo)obj));
  }


  /**
   * Reads the version (which must be 0), the algorithm (which must be zlib) and the encapsulated
   * content, then terminates the sequence; a detached inner object marks this one for detached
   * output too.
   */
  protected void inputContent(InputStream in)
	 throws IOException
  {
     ASN1SequenceInputStream seq_in = new ASN1SequenceInputStream(in);

     version = new ASN1Integer(seq_in);

     if(!version.equals(0))
     {
         throw new VersionException("Expected Version 0 but got Version "+version.getValue());
     }

     compressionAlgID = new AlgorithmIdentifier(seq_in);

     if(!compressionAlgID.equals(CMS.id_alg_zlibCompress))
     {
         throw new InvalidInputException("Unsupported Compression Algorithm: "+compressionAlgID);
     }

     contentInfo = new EncapsulatedContentInfo(seq_in,true).getCMSContentInfo();


	 seq_in.terminate();

	 if(contentInfo.isDetached())
	 {
	 	writeDetached = true;
	 }

   }





	/**
	 * Clearing the cache here makes later getExposedContent() calls reflect the changes.
	 */
	protected void update()
	{
	  super.update();
	  this.exposedContent = null;
	}






}
