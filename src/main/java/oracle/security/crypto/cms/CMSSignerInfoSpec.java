package oracle.security.crypto.cms;

import java.math.BigInteger;

import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X500Name;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.PrivateKey;
import oracle.security.crypto.util.Utils;

/**
 * Specification of parameters required to create a <i>SignerInfo</i> object.
 */
public final class CMSSignerInfoSpec {

    /**
     * Issuer and serial number.
     */
    private IssuerAndSerialNo iasn;
    /**
     * Digest algorithm ID.
     */
    private AlgorithmIdentifier digestAlgID;
    /**
     * Digest encryption algorithm ID.
     */
    private AlgorithmIdentifier digestEncryptionAlgID;
    /**
     * Authenticated attributes.
     */
    private AttributeSet authenticatedAttributes;
    /**
     * Unauthenticated attributes.
     */
    private AttributeSet unauthenticatedAttributes;
    /**
     * Signer's private key.
     */
    private PrivateKey signerKey;
    /**
     * <code>false</code> is Version 1 (issuer and serial number), or
     * <code>true</code> is Version 3 (subjectPublicKeyID)
     */
    private boolean useSPKI;
    /**
     * 64-bit SPKI
     */
    private byte[] spki64;
    /**
     * 160-bit SPKI
     */
    private byte[] spki160;
    /**
     * 64- or 160-bit SPKI
     */
    private boolean useSPKI64;


    /**
     * Creates a <code>CMSSignerInfoSpec</code> (Version 1) object
     * from <code>signer</code> information.
     * @param signedAttributes signed (authenticated) attributes
     * @param signerKey signer's private key
     * @param signer signer's certificate
     * @param digestAlg digest algorithm identifier
     * (e.g. {@link oracle.security.crypto.core.AlgID#sha1} or
     * {@link oracle.security.crypto.core.AlgID#md5})
     * @param digestEncryptionAlg digest encryption algorithm identifier
     * (e.g. {@link oracle.security.crypto.core.AlgID#rsaEncryption})
     * @param unsignedAttributes unsigned (unauthenticated) attributes
     */

    public CMSSignerInfoSpec (AttributeSet signedAttributes,
                              PrivateKey signerKey,
                              X509 signer,
                              AlgorithmIdentifier digestAlg,
                              AlgorithmIdentifier digestEncryptionAlg,
                              AttributeSet unsignedAttributes) {
      // Delegates with useSPKI false, so this spec describes a version 1 signer identified by
      // issuer and serial number.
      this(signedAttributes, signerKey, signer, digestAlg,
           digestEncryptionAlg, unsignedAttributes, false);
    }


    /**
     * Creates a <code>CMSSignerInfoSpec</code> object
     * from <code>signer</code> information.
     * @param authenticatedAttributes authenticated attributes
     * @param signerKey signer's private key
     * @param signer signer's certificate
     * @param digestAlg digest algorithm identifier
     * (e.g. {@link oracle.security.crypto.core.AlgID#sha1} or
     * {@link oracle.security.crypto.core.AlgID#md5})
     * @param digestEncryptionAlg digest encryption algorithm identifier
     * (e.g. {@link oracle.security.crypto.core.AlgID#rsaEncryption})
     * @param unauthenticatedAttributes unauthenticated attributes
     * @param useSPKI use subject public key identifier
     */

    public CMSSignerInfoSpec (AttributeSet authenticatedAttributes,
                              PrivateKey signerKey,
                              X509 signer,
                              AlgorithmIdentifier digestAlg,
                              AlgorithmIdentifier digestEncryptionAlg,
                              AttributeSet unauthenticatedAttributes,
                              boolean useSPKI) {

      // The attribute sets and key are stored as given, not cloned; CMSSignerInfo clones the
      // attribute sets when it stores them.
      this.authenticatedAttributes = authenticatedAttributes;
      this.signerKey = signerKey;
      this.digestAlgID = digestAlg;
      this.digestEncryptionAlgID = digestEncryptionAlg;
      this.unauthenticatedAttributes = unauthenticatedAttributes;
      this.useSPKI = useSPKI;
      // signer must be non-null. Both SPKI forms are computed now, whatever useSPKI says, so
      // useSPKI64 can switch between them later without the certificate.
      iasn =
        new IssuerAndSerialNo
          (signer.getIssuer(), signer.getSerialNo());

      spki160 = CMSUtils.generateSPKI160(signer);
      spki64 = CMSUtils.generateSPKI64(signer);
    }


    /**
     * Returns hash code of this signer.
     */
    public int hashCode() {
      // The hash joins the string forms of every field, including the encoding of the signer's
      // private key. iasn, both algorithm IDs, signerKey and both SPKIs must be non-null; the
      // attribute sets may be null.
      StringBuffer buf = new StringBuffer(new String(iasn.getEncoded()));
      buf.append(digestAlgID.hashCode());
      buf.append(digestEncryptionAlgID.hashCode());
      if (authenticatedAttributes != null) {
        buf.append(new String(Utils.toBytes(authenticatedAttributes)));
      }
      if (unauthenticatedAttributes != null) {
        buf.append(new String(Utils.toBytes(unauthenticatedAttributes)));
      }
      buf.append(new String(Utils.toBytes(signerKey)));
      buf.append(useSPKI);
      buf.append(new String(spki64));
      buf.append(new String(spki160));
      return(buf.toString().hashCode());
    }


    /**
     * Compares this signer with the specified signer.
     */
    public boolean equals(Object obj) {
      if (!(obj instanceof CMSSignerInfoSpec)) {
            return(false);
      }
      CMSSignerInfoSpec  o =
        (CMSSignerInfoSpec) obj;
      // Attribute sets are not compared directly; they take part only through the final hashCode
      // comparison.
      if (!iasn.equals(o.getIASN()) ||
          !digestAlgID.equals(o.getDigestAlgID()) ||
          !digestEncryptionAlgID.equals(o.getDigestEncryptionAlgID()) ||
          !signerKey.equals(o.getSignerKey()) ||
          !Utils.areEqual(spki64, o.generate64BitSPKI()) ||
          !Utils.areEqual(spki160, o.generate160BitSPKI()) ||
          (useSPKI64 != o.isSPKI64()) ||
          (useSPKI != o.isSPKI()) ||
          (hashCode() != o.hashCode()))
          return false;

      return true;
    }


    /**
     * Returns the 64-bit version of the Subject Public Key ID
     * computed from the signer's certificate.
     */
    public byte[] generate64BitSPKI () {
      return spki64;
    }


    /**
     * Returns the 160-bit version of the Subject Public Key ID
     * computed from the signer's certificate.
     */
    public byte[] generate160BitSPKI () {
      return spki160;
    }


    /**
     * Use this signer's 64-bit
     * Subject Public Key ID (SPKI).
     * @param use64BitSPKI <code>true</code> for SPKI64,
     * <code>false</code> for SPKI160
     */
    public void useSPKI64(boolean use64BitSPKI) {
      // useSPKI64 defaults to false, so the 160-bit identifier is used unless this is called with
      // true. It has no effect while useSPKI is false.
      useSPKI64 = use64BitSPKI;
    }


    /**
     * Returns this signer's Subject Public Key ID,
     * as in Version 3, or <code>null</code> if not using one.
     */
    byte[] getSPKI() {
      // A null result means version 1 identification by issuer and serial number.
      if (!useSPKI)
	return null;
      if (useSPKI64)
        return spki64;
      else
        return spki160;
    }


    /**
     * Returns <code>true</code> if the 64-bit SPKI is used,
     * or <code>false</code> if the 160-bit SPKI is used.
     */
    public boolean isSPKI64() {
      return useSPKI64;
    }


    /**
     * Returns signer's Issuer and Serial Number.
     */
    IssuerAndSerialNo getIASN() {
      return iasn;
    }


    /**
     * Returns signer's issuer name.
     */

    public X500Name getIssuer() {
        return iasn.getIssuer();
    }


    /**
     * Returns signer's serial number.
     */
    public BigInteger getSerialNo() {
        return iasn.getSerialNo();
    }


    /**
     * Returns signer's CMS authenticated attributes.
     */
    public AttributeSet getAuthenticatedAttributes () {
       return authenticatedAttributes;
    }


    /**
     * Returns signer's CMS unauthenticated attributes.
     */
    public AttributeSet getUnauthenticatedAttributes () {
       return unauthenticatedAttributes;
    }


    /**
     * Returns digest algorithm ID of this signer
     * (e.g. {@link oracle.security.crypto.core.AlgID#sha1} or
     * {@link oracle.security.crypto.core.AlgID#md5}).
     */
    public AlgorithmIdentifier getDigestAlgID () {
        return digestAlgID;
    }


    /**
     * Returns digest encryption algorithm ID of this signer
     * (e.g. {@link oracle.security.crypto.core.AlgID#rsaEncryption}).
     */
    public AlgorithmIdentifier getDigestEncryptionAlgID () {
        return digestEncryptionAlgID;
    }


    /**
     * Returns signer's private key.
     */
    public PrivateKey getSignerKey() {
      return signerKey;
    }


    /**
     * Returns <code>true</code> when signer is using a subjectPublicKeyID
     * as opposed to an issuer/serial number.
     */
    public boolean isSPKI() {
      return useSPKI;
    }

}
