package oracle.security.crypto.cms;

/**
 * Describes a recipient of an enveloped or authenticated object: a
 * {@link CMSKeyTransRecipientInfoSpec} or a {@link CMSKEKRecipientInfoSpec}.
 */
public interface CMSRecipientInfoSpec
{
}
