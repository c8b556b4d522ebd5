/*
 * Models an ESS Receipt content, carrying a version, a receipt content type, a signed content
 * identifier and an originator signature value, as a CMS content type. Objects are built empty,
 * from field values with version 1, or by parsing an input stream. inputContent reads the four
 * fields and rejects any version other than 1. getExposedContent builds the sequence encoding on
 * first use and caches it in exposedContent, which update clears and setExposedContent can
 * replace.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
ESSReceipt class

ESSReceipt
   ::=  SEQUENCE {
      version          ESSVersion,
      receiptContentType  ContentType,
      signedContentIdentifier   ASN1OctetString,
      originatorSignatureValue  ASN1OctetString}
*/

public class ESSReceipt
extends CMSContentInfo
{
   private ASN1Integer                      version;
   private ASN1ObjectID                     receiptContentType;
   /* The OCTET STRING value of signedContentIdentifier. */
   private byte[]                           signedContentIdentifier;
   private byte[]                           originatorSignatureValue;
   /**
    * Cached encoding of the whole Receipt sequence. Null means it must be rebuilt from the fields.
    */
   private byte[]                           exposedContent = null;

   /**
    Create object from scratch.
    */
   public ESSReceipt()
   {
      // Leaves all fields null, so isDetached returns true until content is read.
      super(CMS.id_ct_receipt);
   }

   /**
    Create object from attributes.
    */
   public ESSReceipt(ASN1ObjectID receiptContentType,
                     byte[] signedContentIdentifier,
                     byte[] originatorSignatureValue)
   {
      super(CMS.id_ct_receipt);
      version = new ASN1Integer(1L);
      this.receiptContentType = receiptContentType;
      this.signedContentIdentifier = signedContentIdentifier;
      this.originatorSignatureValue = originatorSignatureValue;
   }

   /**
    Create object from input stream.
    */
   public ESSReceipt(InputStream is)
   throws IOException
   {
      super(CMS.id_ct_receipt);
      input(is);
   }
   protected void
   setExposedContent(byte[] buf)
   {
      exposedContent = buf;
   }
   protected byte[]
   getExposedContent()
   {
      // The fields are encoded first so that the sequence header can be made from the body length.
      // Header and body are then copied into one array of exact size.
      if (exposedContent == null)
      {
         try
         {
            UnsyncByteArrayOutputStream bos = new UnsyncByteArrayOutputStream();
            version.output(bos);
            receiptContentType.output(bos);
            ASN1OctetString.outputValue(bos,signedContentIdentifier);
            ASN1OctetString.outputValue(bos,originatorSignatureValue);
            byte[] buf = bos.toByteArray();
            byte[] header = Utils.toBytes(
               ASN1Sequence.makeHeader(buf.length));
            FixedByteArrayOutputStream fbos =
               new FixedByteArrayOutputStream(header.length + buf.length);
            fbos.write(header, 0, header.length);
            fbos.write(buf, 0, buf.length);
            exposedContent = fbos.toByteArray();
         }
         catch (IOException e)
         {
            throw new StreamableOutputException(e.toString());
         }
         catch (NullPointerException e)
         {
            // An object from the no-argument constructor has null fields. These surface here as a
            // NullPointerException and are reported as an uninitialized object.
            throw new StreamableOutputException("CMS Object is Uninitialized "
                                                + e.toString());
         }
      }
      return exposedContent;
   }

   /**
    Returns whether none of the receipt fields are set.
    */
   public boolean
   isDetached()
   {
      // An object from the no-argument constructor stays detached until its fields are read. Any
      // field that is set makes it not detached.
      if (version == null && receiptContentType == null
          && signedContentIdentifier == null
          && originatorSignatureValue == null)
      {
         return true;
      }
      return false;
   }

   /**
    Gets the receipt content type of this object.
    @return the receipt content type value
    */
   public ASN1ObjectID
   getReceiptContentType()
   {
      return receiptContentType;
   }

   /**
    Gets the signed content identifier value.
    */
   public byte[]
   getSignedContentIdentifier()
   {
      return signedContentIdentifier;
   }

   /**
    Gets the originator signature value.
    */
   public byte[]
   getOriginatorSignatureValue()
   {
      return originatorSignatureValue;
   }


   /**
    Gets the receipt contents
    */
   public byte[]
   getReceiptData()
   throws IOException
   {
      // Returns the cached encoding when one is present, so bytes given to setExposedContent are
      // returned as they are.
      return getExposedContent();
   }

   public String
   toString()
   {
      if (isDetached())
      {
         return "Uninitialized ESSReceipt Object";
      }
      StringBuffer buf = new StringBuffer("'Receipt' object");
      buf.append("\nVersion: " + version.toString());
      buf.append("\nContent-Type: " + receiptContentType.toString());
      buf.append("\nContent-Identifier: "
         + Utils.toHexString(signedContentIdentifier));
      buf.append("\nOriginatorSignatureValue : "
         + Utils.toHexString(originatorSignatureValue));

	return buf.toString();
	
   }

   public void
   inputContent(InputStream is)
   throws IOException
   {
      ASN1SequenceInputStream iis =
         new ASN1SequenceInputStream(is);
      try
      {
         version = new ASN1Integer(iis);
         // Only version 1 is accepted. Any other value raises VersionException with the value read
         // and the expected 1.
         if (! version.equals(1))
         {
            throw new VersionException(version.getValue(), 1);
         }
         receiptContentType = new ASN1ObjectID(iis);
         signedContentIdentifier = new ASN1OctetString(iis).getValue();
         originatorSignatureValue = new ASN1OctetString(iis).getValue();
         iis.terminate();
      }
      catch (ClassCastException e)
      {
         throw new InvalidInputException(e.toString());
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
         throw new InvalidInputException(e.toString());
      }
   }
   protected void
   update()
   {
      super.update();
      // Dropping the cache makes the next getExposedContent call rebuild the encoding from the
      // current fields.
      exposedContent = null;
   }
}
