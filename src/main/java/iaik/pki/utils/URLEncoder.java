package iaik.pki.utils;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

/**
 * This class can be used to percent-encode Strings for use in URLs. Every byte
 * that is not in the set of safe characters is written as "%XX".
 */
public class URLEncoder {

  /**
   * The set contains all characters that are safe in URLs, if encoding is omitted.
   */
  private static BitSet safeChars = new BitSet(256);

  static {
    // Besides letters and digits, delimiters such as ':', '/', '?', '=' and '&' stay unescaped, so
    // a whole URL keeps its structure. Blank and '%' are not in the set: "a b%" becomes
    // "a%20b%25".
    int i;
    for (i = 'a'; i <= 'z'; i++) {
      safeChars.set(i);
    }
    for (i = 'A'; i <= 'Z'; i++) {
      safeChars.set(i);
    }
    for (i = '0'; i <= '9'; i++) {
      safeChars.set(i);
    }
    // special-chars
    safeChars.set('$');
    safeChars.set('-');
    safeChars.set('_');
    safeChars.set('.');
    safeChars.set('+');
    // extra characters
    safeChars.set('!');
    safeChars.set('*');
    safeChars.set('(');
    safeChars.set(')');
    safeChars.set(',');

    // reserved characters
    safeChars.set('\'');
    safeChars.set('"');
    safeChars.set(';');
    safeChars.set('/');
    safeChars.set('?');
    safeChars.set(':');
    safeChars.set('@');
    safeChars.set('=');
    safeChars.set('&');

  }

  /**
   * Writes a byte value to a StringWriter, either as is if it is a safe
   * character or escaped otherwise.
   * 
   * @param ch the byte value to be written
   * @param writer the writer to write to
   */
  private static void writeChar(int ch, StringWriter writer) {
    // ch comes from ByteArrayInputStream.read, so it is 0..255 and within the 256-bit set.
    if (safeChars.get(ch)) {
      writer.write(ch);
    }
    else {
      writeEscaped(ch, writer);
    }
  }

  /**
   * Writes a byte value as "%XX" to a StringWriter.
   * 
   * @param ch the byte value to be written
   * @param writer the writer to write to
   */
  private static void writeEscaped(int ch, StringWriter writer) {
    writer.write('%');

    String hexValue;
    char ch0;
    char ch1;
    hexValue = Integer.toHexString(ch);
    hexValue = hexValue.toUpperCase();
    // ch is at most 0xFF, so the hex string has one or two digits; a single digit is padded with
    // '0': 10 gives "%0A".
    if (hexValue.length() < 2) {
      writer.write('0');
    }
    else {
      ch0 = hexValue.charAt(hexValue.length() - 2);
      writer.write(ch0);
    }
    ch1 = hexValue.charAt(hexValue.length() - 1);
    writer.write(ch1);
  }

  /**
   * Percent-encodes the String <code>s</code>. The string <code>s</code> must
   * at least consist of characters that can be converted by the given character encoding <code>charEncoding</code>.
   * 
   * @param s
   *          the String to be encoded.
   * @param charEncoding
   *          a character encoding.
   * 
   * @return the encoded String.
   * 
   * @throws UnsupportedEncodingException
   *           if the given character encoding is not supported on this runtime.
   */
  public static String encode(String s, String charEncoding) throws UnsupportedEncodingException {
    int c;

    // Encoding works on bytes, so one non-ASCII character can become several escapes: "ä" in UTF-8
    // is C3 A4, written "%C3%A4".
    byte[] prepared = s.getBytes(charEncoding);

    ByteArrayInputStream bis = new ByteArrayInputStream(prepared);
    StringWriter result = new StringWriter();

    c = bis.read();
    while (c >= 0) {
      writeChar(c, result);
      c = bis.read();
    }

    return result.toString();
  }

}
