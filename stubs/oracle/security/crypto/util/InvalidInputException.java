/* Stand-in for the outside library's oracle.security.crypto.util.InvalidInputException, written
   from its callers in the cms code: the exception for malformed or unacceptable input. */
package oracle.security.crypto.util;

import java.io.IOException;

public class InvalidInputException extends IOException
{
  public InvalidInputException(String s)
  {
    super(s);
  }

  public InvalidInputException(Exception e)
  {
    super(e.toString(), e);
  }
}
