/* Stand-in for the outside library's oracle.security.crypto.util.OutputGenerationException,
   written from its callers in the cms code: wraps a crypto failure met while writing output. */
package oracle.security.crypto.util;

import java.io.IOException;

public class OutputGenerationException extends IOException
{
  public OutputGenerationException(Exception e)
  {
    super(e.toString(), e);
  }
}
