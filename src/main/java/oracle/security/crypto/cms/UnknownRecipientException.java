package oracle.security.crypto.cms;

/**
 * Thrown when no recipient of a CMS object matches the key or certificate given.
 */
public class UnknownRecipientException extends Exception
{
  public UnknownRecipientException(String s)
  {
    super(s);
  }
}
