/* Stand-in for the outside library's oracle.security.crypto.asn1.ASN1Date, written from its
   callers in the cms code: a UTCTime or GeneralizedTime, in UTC to the second. */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ASN1Date implements ASN1Object
{
  private Date value;
  private boolean generalizedTime;

  public ASN1Date(Date value, boolean generalizedTime)
  {
    this.value = value;
    this.generalizedTime = generalizedTime;
  }

  /**
   * Reads a UTCTime or a GeneralizedTime of the form ...HHmmss[.fff]Z.
   */
  public ASN1Date(InputStream in)
    throws IOException
  {
    ASN1Header h = new ASN1Header(in);
    if (h.identifier() != 23 && h.identifier() != 24)
      throw new ASN1FormatException("UTCTime or GeneralizedTime expected");
    generalizedTime = h.identifier() == 24;
    String s = new String(ASN1Utils.readFully(in, h.getBodyLength()), "US-ASCII");
    try
    {
      int dot = s.indexOf('.');
      value = format().parse(s.substring(0, dot < 0 ? s.length() - 1 : dot));
      if (dot > 0)
        value = new Date(value.getTime()
          + Math.round(Double.parseDouble("0" + s.substring(dot, s.length() - 1)) * 1000));
    }
    catch (ParseException | RuntimeException e)
    {
      throw new ASN1FormatException("Malformed time: " + s);
    }
  }

  public Date getValue()
  {
    return value;
  }

  public void output(OutputStream out)
    throws IOException
  {
    ASN1Utils.output(out, generalizedTime ? 24 : 23,
                     (format().format(value) + "Z").getBytes("US-ASCII"));
  }

  private SimpleDateFormat format()
  {
    SimpleDateFormat f = new SimpleDateFormat(generalizedTime ? "yyyyMMddHHmmss" : "yyMMddHHmmss");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    f.setLenient(false);
    return f;
  }
}
