package oracle.security.crypto.cms;

/**
 * Thrown when no signer of a CMS object matches the certificate given.
 */
public class UnknownSignerException extends Exception
{
  public UnknownSignerException(String s)
  {
    super(s);
  }
}
