/* Stand-in for the outside library's oracle.security.crypto.core.AlgorithmIdentifierException,
   written from the callers in the cms code: a checked exception for an algorithm identifier that
   is not known or has bad parameters. */
package oracle.security.crypto.core;

public class AlgorithmIdentifierException extends Exception
{
  public AlgorithmIdentifierException(String s)
  {
    super(s);
  }
}
