// Stands in for the IAIK base library (iaik-jce), class iaik.asn1.structures.ChoiceOfTime; written from its callers in this project.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.UTCTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time ::= CHOICE { UTCTime, GeneralizedTime }. Unless told otherwise, dates in 1950..2049 are
 * written as UTCTime and others as GeneralizedTime (RFC 5280).
 */
public class ChoiceOfTime {

  private Date date;
  private ASN encodingType;

  /** The current time. */
  public ChoiceOfTime() {
    this(new Date());
  }

  public ChoiceOfTime(Date date) {
    this(date, true);
  }

  /** With byYear the type follows the year (RFC 5280); otherwise UTCTime is used. */
  public ChoiceOfTime(Date date, boolean byYear) {
    this.date = date;
    this.encodingType = byYear ? typeForYear(date) : ASN.UTCTime;
  }

  public ChoiceOfTime(Date date, ASN encodingType) {
    this.date = date;
    this.encodingType = encodingType;
  }

  public ChoiceOfTime(ASN1Object obj) throws CodingException {
    String s = (String) obj.getValue();
    try {
      if (obj.isA(ASN.UTCTime)) {
        encodingType = ASN.UTCTime;
        date = parseUTC(s);
      } else if (obj.isA(ASN.GeneralizedTime)) {
        encodingType = ASN.GeneralizedTime;
        date = parseGeneralized(s);
      } else {
        throw new CodingException("Time must be UTCTime or GeneralizedTime, not " + obj.getAsnType());
      }
    } catch (ParseException e) {
      throw new CodingException("Invalid time \"" + s + "\": " + e.getMessage());
    }
  }

  private static ASN typeForYear(Date date) {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.setTime(date);
    int y = c.get(Calendar.YEAR);
    return y >= 1950 && y < 2050 ? ASN.UTCTime : ASN.GeneralizedTime;
  }

  private static SimpleDateFormat format(String pattern) {
    SimpleDateFormat f = new SimpleDateFormat(pattern, java.util.Locale.ROOT);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    f.setLenient(false);
    return f;
  }

  static Date parseUTC(String s) throws ParseException {
    String t = normalizeZone(s);
    String pattern = t.length() >= 17 && Character.isDigit(t.charAt(10)) ? "yyMMddHHmmssZ" : "yyMMddHHmmZ";
    SimpleDateFormat f = format(pattern);
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.set(1950, Calendar.JANUARY, 1, 0, 0, 0);
    f.set2DigitYearStart(c.getTime());
    return f.parse(t);
  }

  static Date parseGeneralized(String s) throws ParseException {
    String t = normalizeZone(s);
    int dot = t.indexOf('.');
    long millis = 0;
    if (dot > 0) {
      int end = dot + 1;
      while (end < t.length() && Character.isDigit(t.charAt(end))) {
        end++;
      }
      String frac = (t.substring(dot + 1, end) + "000").substring(0, 3);
      millis = Long.parseLong(frac);
      t = t.substring(0, dot) + t.substring(end);
    }
    return new Date(format("yyyyMMddHHmmssZ").parse(t).getTime() + millis);
  }

  private static String normalizeZone(String s) {
    if (s.endsWith("Z")) {
      return s.substring(0, s.length() - 1) + "+0000";
    }
    if (!s.contains("+") && !s.substring(Math.min(s.length(), 6)).contains("-")) {
      return s + "+0000";
    }
    return s;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setEncodingType(ASN encodingType) {
    this.encodingType = encodingType;
  }

  public ASN1Object toASN1Object() {
    if (ASN.GeneralizedTime.equals(encodingType)) {
      return new GeneralizedTime(format("yyyyMMddHHmmss").format(date) + "Z");
    }
    return new UTCTime(format("yyMMddHHmmss").format(date) + "Z");
  }

  public boolean equals(Object o) {
    return o instanceof ChoiceOfTime && date.getTime() / 1000 == ((ChoiceOfTime) o).date.getTime() / 1000;
  }

  public int hashCode() {
    return (int) (date.getTime() / 1000);
  }

  public String toString() {
    return date.toString();
  }
}
