/* Stand-in for the outside library's oracle.security.crypto.util.StreamableInputException,
   written from its callers in the cms code: an unchecked input failure. */
package oracle.security.crypto.util;

public class StreamableInputException extends RuntimeException
{
  public StreamableInputException(String s)
  {
    super(s);
  }
}
