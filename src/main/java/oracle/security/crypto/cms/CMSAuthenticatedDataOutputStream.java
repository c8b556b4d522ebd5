/*
 * Writes a CMS AuthenticatedData structure as a stream: callers write the encapsulated content
 * through write(), and the ASN.1 framing, recipient infos, attributes and HMAC are written around
 * it. The preamble is written lazily, on the first write or at terminate(). Content then goes to a
 * CIOutputStream and is also fed to a MessageDigest (when authenticated attributes are used) or to
 * an in-memory buffer. terminate() closes the content, computes the HMAC over the attribute set or
 * over the buffered content, and writes the closing end-of-contents markers. When built on a
 * CMSOutputConnector, the outer ContentInfo wrapper is left to the connector's stream.
 */
package oracle.security.crypto.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.HMAC;
import oracle.security.crypto.core.MessageDigest;
import oracle.security.crypto.core.SymmetricKey;
import oracle.security.crypto.util.CryptoUtils;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.OutputGenerationException;
import oracle.security.crypto.util.Utils;

public class CMSAuthenticatedDataOutputStream
   extends CMSOutputStream
{

	private  OriginatorInfo origInfo;
	private  Vector recipients;
	private  AlgorithmIdentifier macAlgorithm;
	private  AlgorithmIdentifier digestAlgID;
	// Algorithm of the content authentication key.
	private  AlgorithmIdentifier hmacKeyAlgID;
	private  ASN1ObjectID encapContentType;
	private  AttributeSet authenticatedAttribs;
	private  AttributeSet unauthenticatedAttribs;
   /**
    * Set in writeADBodyFinal() to the HMAC of either the attribute encoding or the buffered
    * content.
    */
   private byte[] mac;
   /**
    * The same key is wrapped for each recipient in the preface and used as the HMAC key at the
    * end; the parity adjustment in the constructors happens before either use.
    */
   private SymmetricKey contentAuthenticationKey;

	/**
	 * True when constructed from a CMSOutputConnector; the ContentInfo SEQUENCE and [0] wrapper
	 * are then neither opened nor closed here, and terminate() terminates the underlying stream
	 * instead.
	 */
	private boolean writingToConnector;

   /**
    * Non-null only when a digest algorithm was given, which initialize() ties to authenticated
    * attributes being present; it decides whether content is digested or buffered.
    */
   private MessageDigest md;
   private boolean detachEncapContent = false;
   /**
    * Makes terminate() run once, so close() after an explicit terminate() does not write a second
    * set of trailers.
    */
   private boolean terminated = false;

  /**
   * Created in ensurePrefaceOutput() and null until then, which is why write() and terminate()
   * call that method before using it.
   */
  private CIOutputStream content_out;

  /**
   * Holds a full copy of the content when md is null, because the MAC is then computed over the
   * raw content at terminate(); memory use grows with content size.
   */
  private ByteArrayOutputStream bos;



	// Whether the preamble has already been output.
	private boolean prefaceOutput = false;



	public CMSAuthenticatedDataOutputStream( OutputStream out,
											Vector recipients,
											AlgorithmIdentifier macAlgorithm,
											ASN1ObjectID encapContentType,
											SymmetricKey contentAuthenticationKey,
											boolean detachEncapContent)
	   throws InvalidInputException,AlgorithmIdentifierException
	{
	   // Passes null for the digest algorithm and both attribute sets, so initialize() accepts
	   // this only when encapContentType is id_data.
	   this(out,null,recipients, macAlgorithm,null,encapContentType,
				null, null, contentAuthenticationKey,detachEncapContent);
	}


	public CMSAuthenticatedDataOutputStream( OutputStream out,
											Vector recipients,
											AlgorithmIdentifier macAlgorithm,
											ASN1ObjectID encapContentType,
											SymmetricKey contentAuthenticationKey,
											AlgorithmIdentifier hmacKeyAlgID,
											boolean detachEncapContent)
	   throws InvalidInputException,AlgorithmIdentifierException
	{
	   this(out,null,recipients, macAlgorithm,null,encapContentType,
				null, null, contentAuthenticationKey, hmacKeyAlgID,detachEncapContent);
	}

	public CMSAuthenticatedDataOutputStream( OutputStream out,
         												OriginatorInfo origInfo,
																Vector recipients,
																AlgorithmIdentifier macAlgorithm,
																AlgorithmIdentifier digestAlgID, //THIS IS OPTIONAL
																ASN1ObjectID encapContentType,
																AttributeSet authenticatedAttribs,
																AttributeSet unauthenticatedAttribs,
            														SymmetricKey contentAuthenticationKey,
																boolean detachEncapContent)
	   throws InvalidInputException,AlgorithmIdentifierException
	 {
		 // Uses the key's own algorithm identifier as hmacKeyAlgID, so a key whose algorithm is
		 // des_ede3_cbc gets its parity set in the main constructor.
		 this(out,origInfo,recipients,macAlgorithm,digestAlgID,encapContentType,
			 authenticatedAttribs,unauthenticatedAttribs,contentAuthenticationKey,
			 contentAuthenticationKey.getAlgID(), detachEncapContent);
	 }

	/*********************************************
		Creates an AuthenticatedData object.

		The recipients are passed to the constructor in
		the form of a Vector of CMSRecipientInfoSpec objects. The
		following kinds of CMSRecipientInfoSpec's are supported:

		1. CMSKeyTransRecipientInfoSpec => key transport recipient
		2. CMSKEKRecipientInfoSpec => recipient using a symmetric
		                              key encryption key

		The keyEncryptionAlgorithm to be used with
		each of the recipients is found inside the CMSRecipientInfoSpec.
		**********************************************/



	public CMSAuthenticatedDataOutputStream( OutputStream out,
         												OriginatorInfo origInfo,
																Vector recipients,
																AlgorithmIdentifier macAlgorithm,
																AlgorithmIdentifier digestAlgID, //THIS IS OPTIONAL
																ASN1ObjectID encapContentType,
																AttributeSet authenticatedAttribs,
																AttributeSet unauthenticatedAttribs,
            														SymmetricKey contentAuthenticationKey,
																AlgorithmIdentifier hmacKeyAlgID,
																boolean detachEncapContent)
	   throws InvalidInputException,AlgorithmIdentifierException
	{
	   super(out);

      this.origInfo = origInfo;
      this.recipients = recipients;
      this.macAlgorithm = macAlgorithm;
      this.digestAlgID = digestAlgID;
      this.encapContentType = encapContentType;
      this.authenticatedAttribs = authenticatedAttribs;
      this.unauthenticatedAttribs = unauthenticatedAttribs;
		this.detachEncapContent = detachEncapContent;
		this.writingToConnector = false;

		this.hmacKeyAlgID = hmacKeyAlgID;

		// Parity is set on the caller's key object before it is stored, so recipient key wrapping
		// and the HMAC both run after this call.
		if( hmacKeyAlgID.equals(CMS.des_ede3_cbc) )
		    CryptoUtils.setKeyParity(contentAuthenticationKey, 1);
		this.contentAuthenticationKey = contentAuthenticationKey;

		// Only validation and digest setup happen here; the constructor writes nothing to out.
		initialize();

		this.bos = new ByteArrayOutputStream();

	}



   public CMSAuthenticatedDataOutputStream( CMSOutputConnector out,
											Vector recipients,
											AlgorithmIdentifier macAlgorithm,
											ASN1ObjectID encapContentType,
											SymmetricKey contentAuthenticationKey,
											boolean detachEncapContent)
	   throws InvalidInputException,AlgorithmIdentifierException
	{
	   this(out,null,recipients, macAlgorithm,null,encapContentType,
				null, null, contentAuthenticationKey,detachEncapContent);
	}


   public CMSAuthenticatedDataOutputStream( CMSOutputConnector out,
         												OriginatorInfo origInfo,
																Vector recipients,
																AlgorithmIdentifier macAlgorithm,
																AlgorithmIdentifier digestAlgID, //THIS IS OPTIONAL
																ASN1ObjectID encapContentType,
																AttributeSet authenticatedAttribs,
															    AttributeSet unauthenticatedAttribs,
            														SymmetricKey contentAuthenticationKey,
																boolean detachEncapContent)
	   throws InvalidInputException,AlgorithmIdentifierException
	{
		this(out,origInfo,recipients,macAlgorithm,digestAlgID,encapContentType,
			 authenticatedAttribs,unauthenticatedAttribs,contentAuthenticationKey,
			 contentAuthenticationKey.getAlgID(), detachEncapContent);
	}


   public CMSAuthenticatedDataOutputStream( CMSOutputConnector out,
         												OriginatorInfo origInfo,
																Vector recipients,
																AlgorithmIdentifier macAlgorithm,
																AlgorithmIdentifier digestAlgID, //THIS IS OPTIONAL
																ASN1ObjectID encapContentType,
																AttributeSet authenticatedAttribs,
															    AttributeSet unauthenticatedAttribs,
            														SymmetricKey contentAuthenticationKey,
            														AlgorithmIdentifier hmacKeyAlgID,
																boolean detachEncapContent)
	   throws InvalidInputException,AlgorithmIdentifierException
	{
	   // Writes into the connector's stream; terminate() later casts this same stream to
	   // CMSOutputStream, so the connector must supply one.
	   super(out.getOutputStream());

      this.origInfo = origInfo;
      this.recipients = recipients;
      this.macAlgorithm = macAlgorithm;
      this.digestAlgID = digestAlgID;
      this.encapContentType = encapContentType;
      this.authenticatedAttribs = authenticatedAttribs;
      this.unauthenticatedAttribs = unauthenticatedAttribs;
		this.detachEncapContent = detachEncapContent;
		this.writingToConnector = true;

		this.hmacKeyAlgID = hmacKeyAlgID;

		if( hmacKeyAlgID.equals(CMS.des_ede3_cbc) )
		    CryptoUtils.setKeyParity(contentAuthenticationKey, 1);
		this.contentAuthenticationKey = contentAuthenticationKey;

		initialize();

		this.bos = new ByteArrayOutputStream();

	}



	private void initialize()
		throws InvalidInputException,AlgorithmIdentifierException
	{
		// CMS Validity Check
		// If the encapContentType is not id_data then the
		// authenticated attributes MUST be generated.
		if( !encapContentType.equals(CMS.id_data) && authenticatedAttribs == null)
		{
		 	throw new InvalidInputException("Authenticated Attributes MUST be present when the Content-Type is not "+CMS.id_data);
		}

      // Accepts the both-null and both-present cases; for example, a digestAlgID with null
      // authenticatedAttribs falls through to the exception below. Only the digest case creates
      // md.
      if( (digestAlgID == null && authenticatedAttribs == null) ||
            (digestAlgID != null && authenticatedAttribs != null) )
      {
         if(digestAlgID != null) // CREATE A DIGEST
            md = MessageDigest.getInstance(digestAlgID);
         else
            md = null;
         return;
      }

      throw new InvalidInputException("Digest Algorithm and AuthenticatedAttributes  MUST Both be present or Not at all");
	}



	/**
	 * Writes everything before the encapsulated content exactly once: the optional ContentInfo
	 * header, the AuthenticatedData SEQUENCE, version 0, originator info, recipient infos, the MAC
	 * and digest algorithm identifiers, and the opening of the content. Headers opened here are
	 * closed by end-of-contents markers in terminate(), so they are open-ended in length.
	 */
	private void ensurePrefaceOutput()
		throws IOException
	{

		if( prefaceOutput)
			return;

	    //WRITE REMAINING PREAMBLE
		if( !writingToConnector )
	    {
	  	  // CONTENT-INFO PREAMBLE (SEQUENCE)
	 	   ASN1Utils.outputHeader(out,
									  16,
									  0);
	 	   CMS.id_ct_authData.output(out);

	      // CONTENT WRAPPER PREAMBLE (context-specific tag 0)
	      ASN1Utils.outputHeader(out,
	    								0,
									  128);
      }

	   //AUTH DATA OBJECT PREAMBLE (SEQUENCE)
	   ASN1Utils.outputHeader(out,
									  16,
									  0);

		ASN1Integer.outputValue(out,0);

      //SPECIFY THE RECIPIENTS

		// OriginatorInfo is Optional
		if( origInfo != null)
		{
		   ASN1Utils.addImplicitTag(origInfo,0).output(out);
		}

		// RECIPIENTINFOS PREAMBLE (SET OF)
		ASN1Utils.outputHeader(out,
							   17,
						       0);
		try
		{
			// The content-authentication key is wrapped once per recipient; a key-transport spec
			// with no SPKI is identified through getIASN(), otherwise through its SPKI.
			Enumeration e = this.recipients.elements();
			while(e != null && e.hasMoreElements())
			{
				CMSRecipientInfoSpec spec = (CMSRecipientInfoSpec)e.nextElement();
				if( spec instanceof CMSKeyTransRecipientInfoSpec )
				{
					CMSKeyTransRecipientInfoSpec kspec = (CMSKeyTransRecipientInfoSpec)spec;
					if(kspec.getSPKI() == null )
					{
			        	(new CMSKeyTransRecipientInfo(this.contentAuthenticationKey,
											kspec.getRecipientKey(),
											kspec.getIASN(),
											kspec.getKeyEncryptionAlgID())).output(out);
					}
					else
					{
			        	(new CMSKeyTransRecipientInfo(this.contentAuthenticationKey,
											kspec.getRecipientKey(),
											kspec.getSPKI(),
											kspec.getKeyEncryptionAlgID())).output(out);
					}
				}
				else if( spec instanceof CMSKEKRecipientInfoSpec)
				{
					CMSKEKRecipientInfoSpec kspec = (CMSKEKRecipientInfoSpec)spec;


					// KEK recipients carry implicit tag [2] while key-transport recipients are
					// written untagged, matching their alternatives in the CMS RecipientInfo
					// choice.
					ASN1Utils.addImplicitTag(
				   new CMSKEKRecipientInfo(this.contentAuthenticationKey,kspec),
						 2).output(out);
				}
				else
				{
					// Any other spec type stops output partway through the SET, leaving an
					// incomplete structure in out.
					throw new IOException("unknown CMSRecipientInfo ");
				}
			}
		}
		catch (oracle.security.crypto.core.CipherException cie)
		{
			 throw new OutputGenerationException(cie);
		}
		catch(oracle.security.crypto.core.InvalidKeyException ike)
		{
			throw new OutputGenerationException(ike);
		}
		catch(oracle.security.crypto.core.AlgorithmIdentifierException aiee)
		{
			throw new OutputGenerationException(aiee);
		}

	   // END OF RECIPIENTINFOS
	   ASN1Utils.outputEndOfContents(out);

	   // OUTPUT THE MAC ALGORITHM
	   macAlgorithm.output(out);

		// OUTPUT IMPLICIT TAG FOR DIGESTALG
		if(digestAlgID != null)
		{
			// The digest algorithm carries implicit tag [1] and appears only in the
			// authenticated-attributes case.
			ASN1Utils.addImplicitTag(digestAlgID,1).output(out);
		}


	   // OPEN ENCAPSULATED CONTENT INFO
	   content_out = new CIOutputStream(out,encapContentType,detachEncapContent);
	   content_out.writeInitial();

		prefaceOutput = true;
	}

	/**
	 * Writes the fields after the encapsulated content: authenticated attributes [2], the MAC
	 * OCTET STRING and unauthenticated attributes [3]. It expects md.computeCurrent() to have run,
	 * so getDigestBits() returns the final digest.
	 */
	private void writeADBodyFinal()
		throws IOException
	{
	   // CONTINUING INSIDE AUTHDATAOBJECT
		// OUTPUT AUTHENTICATED ATTRIBS
      byte [] dataToMAC = null;

 	   if( md != null )
 	   {
	   	if( authenticatedAttribs == null)
	       {
	          dataToMAC = md.getDigestBits();
	       }
	       else
	       {
	          // contentType and messageDigest are added to a clone rather than to
	          // authenticatedAttribs itself, and the MAC covers the same encoding that is written
	          // out.
	          AttributeSet as = (AttributeSet)authenticatedAttribs.clone();
	          as.addAttribute(CMS.id_contentType,encapContentType);
	          as.addAttribute(CMS.id_messageDigest,new ASN1OctetString(md.getDigestBits()));

	          // The MAC input is the DER encoding of the attribute set.
	          dataToMAC = Utils.toBytes(as);
	          //OUTPUT AS IMPLICIT WITH TAG 2
	          ASN1Utils.addImplicitTag(as,2).output(out);
	       }
		}
		else
		{
		    // No digest: the MAC is computed over the buffered content
		    dataToMAC = bos.toByteArray();
			bos.close();
		}

	   try
	   {
	      AlgorithmIdentifier algid = null;
	      // Only hmac_SHA_1 is accepted; any other MAC algorithm fails here, after the content has
	      // already been written.
	      if(this.macAlgorithm.equals(CMS.hmac_SHA_1))
	      {
	            algid = AlgID.sha_1;
	      }
	      else
	      {
	            throw new IOException("unsupported HMAC Algorithm");
	      }
	      // HMAC keyed with the raw bytes of the content-authentication key; the result is kept in
	      // mac and written as an OCTET STRING.
	      this.mac = new HMAC(algid,
	                              this.contentAuthenticationKey.getBytes()).computeDigest(dataToMAC);

	      (new ASN1OctetString(mac)).output(out);

	   }
	   catch( AlgorithmIdentifierException aide)
	   {
	       // Converted to IOException, keeping only the message text.
	       throw new IOException(aide.toString());
	   }

	   if(unauthenticatedAttribs != null)
	   {
		   ASN1Utils.addImplicitTag(unauthenticatedAttribs,3).output(out);
	   }
	}

	/**
	 * Finishes the structure once. With no content written it still produces a full structure with
	 * empty content, since ensurePrefaceOutput() runs here too. The digest is finalized before the
	 * attributes are built, and the encapsulated content is closed before the trailing fields.
	 */
	public void terminate()
	  throws IOException
	{
		if(!terminated)
		{
			if(md != null)	// md is null when there are no authenticated attributes
				md.computeCurrent();

		   ensurePrefaceOutput();
			content_out.writeFinal();

			writeADBodyFinal();

			// TERMINATE AUTHENTICATED DATA object
			ASN1Utils.outputEndOfContents(out);


		   // The two extra end-of-contents markers close the [0] wrapper and the ContentInfo,
		   // which are opened only in the non-connector case.
		   if(!writingToConnector)
		   {
		      // TERMINATE CONTENT WRAPPER
		      ASN1Utils.outputEndOfContents(out);

		      // TERMINATE CONTENT INFO
		      ASN1Utils.outputEndOfContents(out);
		   }
		   else
		   {
		       ((CMSOutputStream)out).terminate();
		   }

			terminated = true;
		}
	}

   /**
    * Content goes first to the digest or buffer, then to the encapsulated output; the preface is
    * written before the first content byte reaches out.
    */
   public void write(int i)
      throws IOException
   {
		if(md != null)
	        md.update((byte)i);
		else
			bos.write((byte)i);

		ensurePrefaceOutput();
	   content_out.write(i);

   }

   public void write(byte[] b, int offset, int len)
      throws IOException
   {
		if(md != null)
	         md.update(b,offset,len);
		else
			 bos.write(b,offset,len);

		ensurePrefaceOutput();
	   content_out.write(b,offset,len);

   }

   /**
    * Terminates first, so the trailers are written before super.close() runs.
    */
   public void close()
     throws IOException
	{
		if(!terminated)
			terminate();
	    super.close();
	}

  /**
   * Reports the AuthenticatedData content type, whatever the encapsulated type is.
   */
  public ASN1ObjectID getExposedContentType()
  {
     return CMS.id_ct_authData;
  }



}
