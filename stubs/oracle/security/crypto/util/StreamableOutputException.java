/* Stand-in for the outside library's oracle.security.crypto.util.StreamableOutputException,
   written from its callers in the cms code: an unchecked output failure. */
package oracle.security.crypto.util;

public class StreamableOutputException extends RuntimeException
{
  public StreamableOutputException(String s)
  {
    super(s);
  }
}
