/*
 * Holds a certificate identifier made of the SHA-1 hash of a certificate's encoding and,
 * optionally, its issuer names and serial number, and reads and writes it as an ASN.1 sequence.
 * The constructors either hash a certificate or parse an encoding through input. The encoded
 * sequence is built lazily and cached in contents, which every constructor and input reset to
 * null. The compareTo methods match a certificate by rehashing it and, when issuer and serial are
 * held, by checking those as well.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.cert.GeneralNames;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.MessageDigest;
import oracle.security.crypto.util.Utils;

public class
ESSCertID
   implements ASN1Object
{
   private byte[]               certHash;
   private GeneralNames         certGeneralNames;
   private BigInteger           serialNo;
   /**
    * Cache of the encoding. It is cleared whenever the fields are replaced, so output and length
    * reflect the current values.
    */
   private ASN1Sequence         contents;
   public ESSCertID (X509 cert)
   throws AlgorithmIdentifierException
   {
      MessageDigest hash = MessageDigest.getInstance(CMS.sha_1);
      certHash = hash.computeDigest(Utils.toBytes(cert));
      certGeneralNames = null;
      serialNo = null;
      contents = null;
   }
   /**
    * Issuer names and serial come from cert. When toIssuerSerial is false both stay null and
    * only the hash is kept.
    */
   public ESSCertID (X509 cert, X509 issuerCert, boolean toIssuerSerial)
   throws AlgorithmIdentifierException
   {
      MessageDigest hash = MessageDigest.getInstance(CMS.sha_1);
      certHash = hash.computeDigest(Utils.toBytes(cert));
      if (toIssuerSerial)
      {
         certGeneralNames = new GeneralNames(cert.getIssuer());
         serialNo = cert.getSerialNo();
      }
      contents = null;
   }

   public ESSCertID (InputStream is)
   throws IOException
   {
      input(is);
      contents = null;
   }
   public byte[]
   getCertHash()
   {
      return certHash;
   }
   public GeneralNames
   getGeneralNames()
   {
      return certGeneralNames;
   }
   public BigInteger
   getSerialNo()
   {
      return serialNo;
   }
   public boolean
   compareTo (X509 theCert)
   throws AlgorithmIdentifierException
   {
      // The certificate is rehashed with SHA-1 through the single-argument constructor, so only
      // the hash is compared here.
      ESSCertID otherID = new ESSCertID(theCert);
      return Utils.areEqual(certHash, otherID.getCertHash());
   }

   /** 
    *  Compare both the hashed cert value and the Issuer sr. number if
    *  present.
    */

   public boolean
   compareTo (X509 theCert, X509 issuerCert)
   throws AlgorithmIdentifierException, IOException
   {
       if(!this.compareTo(theCert))return false;
       else{
	   //if there's anything to compare to the Chk Issuer SrNo Also
	   if( this.certGeneralNames != null &&
	       this.serialNo         != null){
	       // The other ID is built with issuer and serial, so that theCert's issuer names and
	       // serial number can be checked against the stored ones.
	       ESSCertID otherID = new ESSCertID(theCert, issuerCert, true);
	       boolean genMatch = false;
	       GeneralNames otherGenNames = otherID.getGeneralNames();
	       if(otherGenNames == null)return false;
	       else {
		   Vector theGenNames = otherGenNames.getGeneralNames();
		   if (theGenNames == null) return false;
		   else {
		       int sz = theGenNames.size();
		       // One match is enough: the loop stops at the first of theCert's issuer names that
		       // the stored names contain. The serial numbers must then be equal too.
		       for(int i=0;(i<sz && genMatch == false);i++){
			   genMatch = certGeneralNames.containsGeneralName((GeneralName)theGenNames.elementAt(i));
		       }
		       if(genMatch == false)return false;
		       if(!this.serialNo.equals(otherID.getSerialNo()))return false;
		   }
	       }
	   }
       }
       // An ID without issuer and serial matches on the hash alone.
       return true;
   }
    
   /**
    * Returns whether the issuer general names and serial number are present.
    */
   public boolean
   containsIssuerSerial()
   {
       return(this.certGeneralNames != null &&
	      this.serialNo         != null);
   }

   /** Compares the encodings of two ESSCertID objects. */
   public boolean
   equals(Object theObj)
   {
       if(!(theObj instanceof ESSCertID))return false;
       byte[] tobytes = Utils.toBytes(this);
       byte[] objbytes = Utils.toBytes((ESSCertID)theObj);
       return Utils.areEqual(tobytes, objbytes);
   }
    /** returns the hashcode of the tobytes representation. Note that this
     * must be consistent with equals above.*/
    public int hashCode()
    {
	return new String(Utils.toBytes(this)).hashCode();
    }
   public void
   input(InputStream is)
   throws IOException
   {
      ASN1SequenceInputStream seqIn =
         new ASN1SequenceInputStream(is);
      certHash = ASN1OctetString.inputValue(seqIn);
      certGeneralNames = null;
      serialNo = null;
      // IssuerSerial is optional. An empty nested sequence also leaves the names and serial null.
      if (seqIn.hasMoreData())
      {
         ASN1SequenceInputStream issuerSerialIn =
            new ASN1SequenceInputStream(seqIn);
         if (issuerSerialIn.hasMoreData())
         {
            certGeneralNames = new GeneralNames(issuerSerialIn);
            serialNo = ASN1Integer.inputValue(issuerSerialIn);
         }
         // The inner sequence is terminated before the outer one, matching the nesting of the
         // encoding.
         issuerSerialIn.terminate();
      }
      seqIn.terminate();
      contents = null;
   }
   private ASN1Sequence
   toASN1Sequence()
   {
      if (contents == null)
      {
         ASN1Sequence tb = new ASN1Sequence();
         tb.addElement(new ASN1OctetString(certHash));
         // Issuer and serial are written only together. If just one of them is set, the encoding
         // holds the hash alone.
         if (certGeneralNames != null && serialNo != null)
         {
            ASN1Sequence issuerSerial = new ASN1Sequence();
            issuerSerial.addElement(certGeneralNames);
            issuerSerial.addElement(new ASN1Integer(serialNo));
            tb.addElement(issuerSerial);
         }
         contents = tb;
      }
      return contents;
   }

   public void
   output(OutputStream os)
   throws IOException
   {
      // output and length both use the cached sequence, so length matches the bytes that output
      // writes.
      toASN1Sequence().output(os);
   }
   public int
   length()
   {
      return toASN1Sequence().length();
   }
   public String
   toString()
   {
      StringBuffer hs = new StringBuffer(" certHash = ");
      hs.append(Utils.toHexString(certHash));
      if (certGeneralNames != null && serialNo != null)
         {
            hs.append("; Issuer General Names: " + certGeneralNames);
            hs.append("; serialNo = " + serialNo);
         }
      else
         {
            hs.append("; IssuerSerial NOT present");
         }
      return hs.toString();
   }
}
