package oracle.security.crypto.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Boolean;
import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Header;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.cert.X509Extension;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * This class represents an CMS.id_ct_TSTInfo, which is the
 * content of a CMS object with a 'contentType' attribute of id_ct_TSTInfo.
 * <P>
 * The ASN.1 representation of a TSTInfo is:
 *
 * <P><LI>
 * TSTInfo ::= SEQUENCE  {
 * 	version                      TSTVersion ( v1(1) ),
 * 	policy                TSAPolicyId,
 * 	messageImprint        MessageImprint,
 * 	serialNumber                 INTEGER,
 * 	genTime                 GeneralizedTime,
 * 	accuracy                 Accuracy                 OPTIONAL,
 * 	ordering                 BOOLEAN             DEFAULT FALSE,
 * 	nonce                          INTEGER              OPTIONAL,
 * 	tsa                     [0] GeneralName          OPTIONAL,
 * 	extensions              [1] IMPLICIT Extensions   OPTIONAL }
 * </LI>
 *
 * <P><LI>
 * MessageImprint ::= SEQUENCE  {
 * 	hashAlgorithm                AlgorithmIdentifier,
 * 	hashedMessage                OCTET STRING  }
 * </LI>
 *
 * <P><LI>
 * Accuracy ::= SEQUENCE  {
 * 		seconds        INTEGER              OPTIONAL,
 * 	    millis     [0] INTEGER  (1..999)    OPTIONAL,
 * 	    micros     [1] INTEGER  (1..999)    OPTIONAL  }
 * 	  </LI>
 *
 * <P>Where the AlgorithmIdentifier is represented
 *
 * <P><LI>
 * AlgorithmIdentifier  ::=  SEQUENCE  {
 *     algorithm               OBJECT IDENTIFIER,
 *     parameters              ANY DEFINED BY algorithm OPTIONAL  }
 * </LI>
 *
 *
 */
public class TSTInfo extends CMSContentInfo
{
    //////////////////////////////////////////////////////////////////////
    //
    // INSTANCE VARIABLES
    //
    //////////////////////////////////////////////////////////////////////

    //REQUIRED
    private ASN1Integer                     version;
    private ASN1ObjectID                    policyID;
    private AlgorithmIdentifier             messageImprintHashAlgID;
    private ASN1OctetString                 messageImprintHashMsg;
    private ASN1Integer                     serialNumber;
    private Date                            genTime;

    //OPTIONAL
    private ASN1Integer                     accuracySecs = null;
    private ASN1Integer                     accuracyMilliSecs  = null;
    private ASN1Integer                     accuracyMicroSecs  = null;
    private boolean                         ordering = false;
    private ASN1Integer                     nonce;
    private GeneralName                     tsa;
    private Vector                          extensions;

    private byte[] exposedContent = null;

    //////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Create a detached object of type 'TSTInfo'.
     */
    public TSTInfo()
    {
        // All fields stay null, so the object counts as detached until it is filled by decoding.
        super (CMS.id_ct_TSTInfo);
    }

    /**
     * Create an TSTInfo using the mandatory parameters.
     *
     * @param policyID the policy under which the timestamp was created.
     * @param messageImprintHashAlgID This is objectIdentifier of the hash algorithm.
     * @param messageImprintHashMsg This is the output of the one-way hash function.
     * @param serialNumber The serial number of the time stamp.
     * @param genTime The time when the timestamp was generated.
     * @param ordering Wether or not the time stamp can be ordered.
     */
    public TSTInfo(ASN1ObjectID     policyID,
                   AlgorithmIdentifier messageImprintHashAlgID,
                   ASN1OctetString messageImprintHashMsg,
                   ASN1Integer serialNumber,
                   Date genTime,
                   boolean  ordering)
    {
        // All optional fields are absent, so no accuracy, nonce, tsa or extensions are encoded.
        this(policyID,messageImprintHashAlgID,messageImprintHashMsg,serialNumber,genTime,
            null,null,null,ordering,null,null,null);
    }


    /**
     * Create an TSTInfo.
     *
     * @param policyID the policy under which the timestamp was created.
     * @param messageImprintHashAlgID This is objectIdentifier of the hash algorithm.
     * @param messageImprintHashMsg This is the output of the one-way hash function.
     * @param serialNumber The serial number of the time stamp.
     * @param genTime The time when the timestamp was generated.
     * @param accuracySecs An optional accuracy seconds value.
     * @param accuracyMilliSecs An optional accuracy milliseconds value.
     * @param accuracyMicroSecs An optional accuracy microseconds value.
     * @param ordering Wether or not the time stamp can be ordered.
     * @param nonce An optional nonce.
     * @param tsa An optional Time Stamp Authority Name.
     * @param extensions An optional list of extensions.
     */
    public TSTInfo(ASN1ObjectID         policyID,
                   AlgorithmIdentifier  messageImprintHashAlgID,
                   ASN1OctetString      messageImprintHashMsg,
                   ASN1Integer          serialNumber,
                   Date                 genTime,
                   ASN1Integer          accuracySecs,
                   ASN1Integer          accuracyMilliSecs,
                   ASN1Integer          accuracyMicroSecs,
                   boolean              ordering,
                   ASN1Integer          nonce,
                   GeneralName          tsa,
                   Vector               extensions)
    {
        super(CMS.id_ct_TSTInfo);

        // The version is fixed at 1, the only version inputContent accepts.
        this.version = new ASN1Integer(1L);

        this.policyID              = policyID;
        this.messageImprintHashAlgID = messageImprintHashAlgID;
        this.messageImprintHashMsg = messageImprintHashMsg;
        this.serialNumber          = serialNumber;
        this.genTime               = genTime;
        this.accuracySecs         = accuracySecs;
        this.accuracyMilliSecs    = accuracyMilliSecs;
        this.accuracyMicroSecs   = accuracyMicroSecs;
        this.ordering             = ordering;
        this.nonce                = nonce;
        this.tsa                  = tsa;
        this.extensions           = extensions;

    }

    /**
     * Create a TSTInfo using the specified encoding.
     *
     * @param is the stream from which the data must be read.
     * @exception IOException an io error occurred.
     */
    public TSTInfo(InputStream is) throws IOException
    {
        super(CMS.id_ct_TSTInfo);
        input(is);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Protected Methods
    //
    //////////////////////////////////////////////////////////////////////

    protected void setExposedContent (byte[] encodedContent)
    {
        // This replaces the cached encoding directly. getExposedContent then returns these bytes
        // as they are, without re-encoding from the fields.
        exposedContent = encodedContent;
    }

    protected byte[] getExposedContent()
    {
        // The encoding is built once and cached. Later field changes are not reflected until
        // update() or setExposedContent() clears or replaces the cache.
        if (exposedContent == null)
        {
            try
            {
                /* note that there are no stream issues here since we are creating the
                 * object to be transmitted, we are not concerned with reset points.
                 */
                UnsyncByteArrayOutputStream baos = new UnsyncByteArrayOutputStream();

                // output the version
                version.output(baos);

                //output the policy
                policyID.output(baos);

                // output the sequence containing hashAlgorithmIdentifier and hashedMsg
                ASN1Sequence  s = new ASN1Sequence();
                s.addElement(messageImprintHashAlgID);
                s.addElement(messageImprintHashMsg);
                s.output(baos);

                serialNumber.output(baos);

                //output the generaldate manually
                baos.write(getGeneralizedTimeEncoding(genTime));

                // Accuracy is written only when at least one part is present. millis and micros
                // get implicit tags [0] and [1], matching the decoder.
                if(accuracySecs != null || accuracyMilliSecs != null || accuracyMicroSecs != null)
                {
                    //create the accuracy
                    ASN1Sequence aSeq = new ASN1Sequence();

                    if(accuracySecs != null)
                        aSeq.addElement(accuracySecs);
                    if(accuracyMilliSecs != null)
                        aSeq.addElement(ASN1Utils.addImplicitTag(accuracyMilliSecs,0));
                    if(accuracyMicroSecs != null)
                        aSeq.addElement(ASN1Utils.addImplicitTag(accuracyMicroSecs,1));
                    aSeq.output(baos);
                }

                new ASN1Boolean(ordering).output(baos);

                //output the decoded nonce
                if(nonce != null)
                    nonce.output(baos);

                //output the tsa
                if(tsa != null)
                    new ASN1GenericConstructed(tsa,0).output(baos);

                // An empty extensions vector is treated like null, and no [1] element is written.
                if(extensions != null && extensions.size() > 0)
                {
                    ASN1Utils.addImplicitTag(new ASN1Sequence(extensions), 1).output(baos);
                }
                byte[]  encoding = baos.toByteArray();

                // prepend the sequence header
                byte[] header = Utils.toBytes(ASN1Sequence.makeHeader(encoding.length));
                FixedByteArrayOutputStream b = new FixedByteArrayOutputStream(header.length + encoding.length);
                b.write(header, 0, header.length);
                b.write(encoding, 0, encoding.length );

                exposedContent  = b.toByteArray();
            }
            catch (IOException e)
            {
                throw new StreamableOutputException(e.toString());
            }
            catch (NullPointerException e)
            {
                // A required field left null, as with the no-argument constructor, surfaces here
                // as a NullPointerException and is reported as an uninitialized object.
                throw new StreamableOutputException("CMS Object is Uninitialized " + e.toString());
            }
        }
        return (exposedContent);
    }

    /**
     * Check whether the object is fully initialized.
     * The object must be must be fully initialized before it can be encoded.
     * @return boolean
     */
    public boolean isDetached()
    {
        if ((version == null) &&
            (policyID == null) &&
            (messageImprintHashAlgID == null) &&
            (messageImprintHashMsg == null) &&
            (serialNumber == null) &&
            (genTime == null) &&
            (accuracySecs == null) &&
            (accuracyMilliSecs == null) &&
            (accuracyMicroSecs == null)
           )
        {
           // This is reached only when every required and accuracy field is null. As a side effect
           // it resets ordering to false, so a detached object also reports ordering false
           // afterwards, including after toString().
           ordering = false;

           if ((ordering == false) &&
                (nonce == null) &&
                (tsa == null) &&
                (extensions == null))
           {
                return true;
           }
       }

      return  false;
    }


    //////////////////////////////////////////////////////////////////////
    //
    // PUBLIC METHODS
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * @return the version.
     */
    public BigInteger getVersion()
    {
        // This throws NullPointerException on an object built with the no-argument constructor,
        // because version is null there.
        return (version.getValue());
    }

    /**
     *
     * @return the policyID
     */
    public ASN1ObjectID getPolicyID()
    {
        return (this.policyID);
    }

    /**
     * @return the messageImprintHashAlgID
     */
    public AlgorithmIdentifier getMessageImprintHashAlgID()
    {
        return (this.messageImprintHashAlgID);
    }

    /**
     * @return the messageImprintHashMsg
     */
    public byte[] getMessageImprintHashMsg()
    {
        if(messageImprintHashMsg != null)
            return (messageImprintHashMsg.getValue());
        else
            return null;
    }

    /**
     * @return the serial number
     */
    public BigInteger getSerialNumber()
    {
        if(serialNumber != null)
            return serialNumber.getValue();
        else
            return null;
    }

    /**
     * @return the generationTime
     */
    public Date getGeneralizedTime()
    {
        return (this.genTime);
    }

    /**
     * @return the Seconds portion of the accuracy
     */
    public BigInteger getAccuracySeconds()
    {
        if(accuracySecs != null)
            return (accuracySecs.getValue());
        else
            return null;
    }

    /**
     * @return Milliseconds portion of the accracy
     */
    public BigInteger getAccuracyMilliSeconds()
    {
        if(accuracyMilliSecs != null)
            return (accuracyMilliSecs.getValue());
        else
            return null;
    }

    /**
     * @return Microsecond portion of the accuracy
     */
    public BigInteger getAccuracyMicroSeconds()
    {
        if(accuracyMicroSecs != null)
            return (accuracyMicroSecs.getValue());
        else
            return null;
    }

    /**
     * @return the ordering portion of the tstoken
     */
    public boolean getOrdering()
    {
        return(this.ordering);
    }

    /**
     * @return the nonce
     */
    public BigInteger getNonce()
    {
        if(this.nonce != null)
            return(this.nonce.getValue());
        else
            return null;
    }

    /**
     * @return the timestamp authority name.
     */
    public GeneralName getTSA()
    {
        return(this.tsa);
    }

    /**
     * @return a vector of extensions
     */
    public Vector getExtensions()
    {
        // This returns the stored Vector itself. Changes made through it do not clear the cached
        // encoding.
        return(this.extensions);
    }

    /**
     * Get the DER encoding of an object of type 'TSTInfo'.
     * This is used to create the actual token
     *
     * @return TSTInfoData as a byte array.
     * @exception IOException an io error occurred.
     */
    public byte[] getTSTInfoData()  throws IOException
    {
        return (getExposedContent());
    }

    /**
     * Produce a printable representation of this TSTInfo.
     *
     * @return a readable string describing this object
     */
    public String toString()
    {
        // isDetached can reset ordering as a side effect, so calling toString can change the
        // object's state.
        if (isDetached())
        {
            return (("Uninitialized TSTInfo Object"));
        }
        StringBuffer b = new StringBuffer("'TSTInfo' object");
        b.append("\nVersion: "+version);
        b.append("\nPolicy:"+policyID);
        b.append("\nMessageImprint Hash Algorithm: " + messageImprintHashAlgID);
        b.append("\nMessageImprint Hash: " + messageImprintHashMsg);
        b.append("\nSerialNumber: "+serialNumber);
        b.append("\nGenDate: "+genTime);
        if(accuracySecs != null)
             b.append("\nAccuracy Secs: "+accuracySecs);
        else
             b.append("\nAccuracy Secs: Not Present");

        if(accuracyMilliSecs != null)
             b.append("\nAccuracy MilliSecs: "+accuracyMilliSecs);
        else
             b.append("\nAccuracy MilliSecs: Not Present");

        if(accuracyMicroSecs != null)
             b.append("\nAccuracy MicroSecs: "+accuracyMicroSecs);
        else
             b.append("\nAccuracy MicroSecs: Not Present");


        b.append("\nOrdering: "+ordering);

        if(nonce != null)
            b.append("\nNonce: "+nonce);
        else
             b.append("\nNonce: Not Present");

       if(tsa != null)
             b.append("\nTimeStampAuthority: "+tsa);
       else
             b.append("\nTimeStampAuthority: Not Present");

       if(extensions != null && extensions.size() > 0)
       {
            b.append("\nExtensions: "+extensions.size() + "\n");
            int size = extensions.size();
            for(int i = 0; i < size; i++)
                b.append("\t"+i + ". "+(X509Extension)extensions.elementAt(i) + "\n");

       }else
             b.append("\nExtensions: Not Present");


        return b.toString();
    }



    //////////////////////////////////////////////////////////////////////
    //
    // Content Processing
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Parse a ASN1 encoded TSTInfo
     *
     * @param is The input stream.
     * <pre>
     * TSTInfo ::= SEQUENCE  {
     * 	version                      TSTVersion ( v1(1) ),
     * 	policy                TSAPolicyId,
     * 	messageImprint        MessageImprint,
     * 	serialNumber                 INTEGER,
     * 	genTime                 GeneralizedTime,
     * 	accuracy                 Accuracy                 OPTIONAL,
     * 	ordering                 BOOLEAN             DEFAULT FALSE,
     * 	nonce                          INTEGER              OPTIONAL,
     * 	tsa                     [0] GeneralName          OPTIONAL,
     * 	extensions              [1] IMPLICIT Extensions   OPTIONAL }
     *
     * MessageImprint ::= SEQUENCE  {
     * 	hashAlgorithm                AlgorithmIdentifier,
     * 	hashedMessage                OCTET STRING  }
     *
     * Accuracy ::= SEQUENCE  {
     * 		seconds        INTEGER              OPTIONAL,
     * 	    millis     [0] INTEGER  (1..999)    OPTIONAL,
     * 	    micros     [1] INTEGER  (1..999)    OPTIONAL  }
     *
     * AlgorithmIdentifier  ::=  SEQUENCE  {
     *     algorithm               OBJECT IDENTIFIER,
     *     parameters              ANY DEFINED BY algorithm OPTIONAL  }
     * </pre>
     *
     * @exception IOException An io error occurred.
     */
    public void inputContent(InputStream is)
        throws IOException
    {
        ASN1SequenceInputStream seqStream = new ASN1SequenceInputStream(is);

        try
        {
            version = new ASN1Integer(seqStream);
            // Only version 1 is accepted; any other value raises VersionException carrying the
            // value that was found.
            if (!version.equals(1))
                throw new VersionException(version.getValue(), 1);

            policyID = new ASN1ObjectID(seqStream);

            ASN1SequenceInputStream subStream = new ASN1SequenceInputStream(seqStream);
            messageImprintHashAlgID = new AlgorithmIdentifier(subStream);
            messageImprintHashMsg = new ASN1OctetString(subStream);
            subStream.terminate();


            serialNumber = new ASN1Integer(seqStream);
            genTime = parseGeneralizedTime(seqStream);
            // The optional fields are reset before parsing so that decoding into an already used
            // object never keeps values from a previous encoding. The else branches below do the
            // same for nonce, tsa and extensions.
            accuracyMicroSecs = null;
            accuracyMilliSecs = null;
            accuracySecs = null;

        // 16 = universal SEQUENCE tag
        if (seqStream.hasMoreData() && seqStream.getCurrentTag() == 16)
        {
              subStream = new ASN1SequenceInputStream(seqStream);
              // 2 = universal INTEGER tag
              if (subStream.getCurrentTag() == 2)
              {
                  accuracySecs = new ASN1Integer(subStream);
              }

              if (subStream.getCurrentTag() == 0)
              {
                  // The millis field arrives under implicit tag [0]. Rewriting the current tag to
                  // 2 (INTEGER) lets ASN1Integer read it. The checks follow the encoding order of
                  // seconds, then millis, then micros.
                  subStream.setCurrentTag(2);
                  accuracyMilliSecs = new ASN1Integer(subStream);
              }

              if (subStream.getCurrentTag() == 1)
              {
                  subStream.setCurrentTag(2);
                  accuracyMicroSecs = new ASN1Integer(subStream);
              }
              subStream.terminate();
         }

          // ordering is DEFAULT FALSE, so an absent BOOLEAN means false.
          ordering = false;
          // 1 = universal BOOLEAN tag
          if (seqStream.hasMoreData() && seqStream.getCurrentTag() == 1)
          {
              ordering = new ASN1Boolean(seqStream).getValue();
          }


          if (seqStream.hasMoreData() && seqStream.getCurrentTag() == 2)
          {
              //grab the nonce
              nonce = new ASN1Integer(seqStream);
          }
          else
          {
              nonce = null;
          }

          if (seqStream.hasMoreData() && seqStream.getCurrentTag() == 0)
          {
              // tsa is an explicit [0] tag, so the GeneralName is read from inside the constructed
              // wrapper, which must then be terminated.
              ASN1ConstructedInputStream constStream = new ASN1ConstructedInputStream(
                    seqStream,
                    0);
              tsa = new GeneralName(constStream);
              constStream.terminate();
           }
          else
          {
              tsa = null;
          }

          if (seqStream.hasMoreData() && seqStream.getCurrentTag() == 1)
          {
              // The extensions arrive as implicit [1]. Rewriting the tag to 16 (SEQUENCE) lets the
              // sequence stream accept them, and each element is then read as an X509Extension
              // until the sequence is empty.
              seqStream.setCurrentTag(16);
              extensions = new Vector();
              ASN1SequenceInputStream extStream = new ASN1SequenceInputStream(seqStream);
              while (extStream.hasMoreData())
              {

                  extensions.addElement(new X509Extension(extStream));
              }
              extStream.terminate();
          }
          else
          {
              extensions = null;
         }

         seqStream.terminate();

        }
        catch (ClassCastException e)
        {
            // Class-cast and index errors raised while decoding malformed input are reported as
            // InvalidInputException.
            throw new InvalidInputException(e.toString());
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            throw new InvalidInputException(e.toString());
        }
    }

    /*
    *
    * Clear out cached object's encodings
    */
    protected void update()
    {
        super.update();
        // Clearing the cache forces the next getExposedContent call to re-encode from the current
        // fields.
        exposedContent = null;
    }

    ////////////////////////////////////////////////////////////////////
    //
    //  ASN1 GeneralizedTime Processing
    //
    ////////////////////////////////////////////////////////////////////

    private byte[] getGeneralizedTimeEncoding (Date d) throws IOException
    {
        if (d == null) return null;
        byte[] derencoding = formatDate(d).getBytes();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 24 = universal GeneralizedTime tag
        ASN1Header h = new ASN1Header(24,
                         0/* not expdef */,
                         0/* not constructed */,
                         derencoding.length);
        h.output(baos);
        baos.write(derencoding);
        baos.close();
        return baos.toByteArray();
    }
    private String formatDate (Date d)
    {
        if (d == null) return null;
        // A zone with zero offset makes every field UTC, matching the trailing "Z".
        Calendar c = new GregorianCalendar(new SimpleTimeZone(0,""));
        c.setTime(d);
        StringBuffer sb = new StringBuffer();
        // The year is split into two two-digit parts. For example, 1905 gives "19" and "05".
        sb.append(formatDateInt(c.get(Calendar.YEAR) / 100));
        sb.append(formatDateInt(c.get(Calendar.YEAR) % 100));
        sb.append(formatDateInt(c.get(Calendar.MONTH) + 1));
        sb.append(formatDateInt(c.get(Calendar.DATE)));
        // HOUR runs from 0 to 11, so 12 is added for PM to get a 0 to 23 hour. For example, 3 PM
        // gives 15.
        int hour = c.get(Calendar.HOUR);
        if (c.get(Calendar.AM_PM) == Calendar.PM) hour += 12;
        sb.append(formatDateInt(hour));
        sb.append(formatDateInt(c.get(Calendar.MINUTE)));
        sb.append(formatDateInt(c.get(Calendar.SECOND)));
	sb.append(formatMillis(c.get(Calendar.MILLISECOND)));
        sb.append("Z");
        return sb.toString();
    }
    private String formatDateInt (int x)
    {
        // Single-digit values are padded to two characters. For example, 5 gives "05".
        if (Integer.toString(x).length() == 2)
          return Integer.toString(x);
        return "0" + x;
    }
    private String formatMillis (int x)
    {
	StringBuffer sb = new StringBuffer();
	// The fraction is written without trailing zeros and is omitted when zero. For example, 0
	// gives "", 500 gives ".5", 250 gives ".25" and 7 gives ".007".
	if (x == 0) return sb.toString();
	sb.append(".");
	sb.append(x / 100);
	// we suffer no loss in accuracy
	if ((x = x % 100) == 0) return sb.toString();
        sb.append(x / 10);
	if ((x = x % 10) == 0) return sb.toString();
	sb.append(x);
	return sb.toString();
    }
    private Date parseGeneralizedTime (InputStream is) throws IOException
    {
        ASN1Header              h = new ASN1Header (is);
        int                     length = h.getBodyLength();
        if (length < 0)
            throw new IOException("Invalid GeneralizedTime length");
        ByteArrayOutputStream   body = new ByteArrayOutputStream();
        byte[]                  buf = new byte[256];
        int                     read = 0;
        while (read < length)
        {
            // read may return fewer bytes than requested, so the loop continues until the full
            // body length is consumed. A negative count means the stream ended early.
            int n = is.read (buf, 0, Math.min(buf.length, length - read));
            if (n < 0)
                throw new IOException("Unexpected end of GeneralizedTime encoding");
            body.write(buf, 0, n);
            read += n;
        }
        String s = new String (body.toByteArray());
        // At least 15 characters are required: 14 digits for YYYYMMDDhhmmss and one more, either
        // 'Z' or '.'. This also guarantees that charAt(14) is in range.
        if (s.length() < 15)
            throw new IOException("Invalid GeneralizedTime encoding");
        int year, month, day, hour, minute, second;
        int millis = 0;
        try
        {
            year = Integer.parseInt(s.substring(0,4));
            month = Integer.parseInt(s.substring(4,6));
            day = Integer.parseInt(s.substring(6,8));
            hour = Integer.parseInt(s.substring(8,10));
            minute = Integer.parseInt(s.substring(10,12));
            second = Integer.parseInt(s.substring(12,14));
	    if (s.charAt(14) == '.') // we assume that a '.' might be used
	    {
	      if (s.length() < 16)
	        throw new IOException("Invalid fractional second format");
	      // The fraction is taken from after the '.' up to, but not including, the last character,
	      // which is taken to be the closing 'Z'. An empty fraction such as "...ss.Z" is rejected
	      // by parseMillis.
	      millis = parseMillis(s.substring(15, s.length() - 1));
	    }
        }
        catch (NumberFormatException e)
        {
            throw new IOException("Invalid GeneralizedTime encoding");
        }
        Calendar c = Calendar.getInstance(new SimpleTimeZone(0,""));
        // Calendar months are zero-based, while GeneralizedTime months run from 1 to 12.
        c.set(year, month - 1, day, hour, minute, second);
	// Calendar.getInstance starts from the current instant, and set(year, ..., second) leaves
	// MILLISECOND alone, so it must be set explicitly. Otherwise the parsed time would carry the
	// millisecond of the moment of parsing.
	c.set(Calendar.MILLISECOND, millis);
        return c.getTime();
    }
    private int parseMillis(String s) throws IOException
    {
        // The fraction is scaled to milliseconds. For example, "5" gives 500, "25" gives 250,
        // "123" gives 123, and "1234" gives 123 because digits past the third are dropped.
        switch (s.length())
	{
	  case 0:
	    throw new IOException("Invalid fractional second format");
	  case 1:
	    return Integer.parseInt(s + "00");
	  case 2:
	    return Integer.parseInt(s + "0");
	  case 3:
	    return Integer.parseInt(s);
	  default:
	    return Integer.parseInt(s.substring(0, 3)); // we drop *non-zero*
	                                                // digits
	}
    }
}
