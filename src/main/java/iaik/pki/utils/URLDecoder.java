package iaik.pki.utils;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes URL encoded (%XX) strings; the counterpart of <code>URLEncoder</code>.
 * Unlike form decoding a '+' stays a '+'.
 */
public class URLDecoder {

  private URLDecoder() {
  }

  /**
   * Decodes the given string as UTF-8, or as ISO-8859-1 if it is no valid UTF-8.
   * If it cannot be decoded at all, it is returned unchanged and the reason logged.
   */
  public static String decode(TransactionId tid, String s, Log log) {
    try {
      return decodeUTF8(s);
    } catch (IOException e) {
      try {
        return decodeISO8859_1(s);
      } catch (IOException e2) {
        if (log != null) {
          log.warn(tid, "Cannot decode \"" + s + "\": " + e2.getMessage(), null);
        }
        return s;
      }
    }
  }

  /**
   * Decodes the given string, taking the escaped bytes as UTF-8.
   *
   * @throws IOException if an escape is malformed or the bytes are no valid UTF-8
   */
  public static String decodeUTF8(String s) throws IOException {
    try {
      return Charset.forName("UTF-8").newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(unescape(s))).toString();
    } catch (CharacterCodingException e) {
      throw new IOException("Invalid UTF-8 encoding: " + s);
    }
  }

  /**
   * Decodes the given string, taking the escaped bytes as ISO-8859-1.
   *
   * @throws IOException if an escape is malformed
   */
  public static String decodeISO8859_1(String s) throws IOException {
    return new String(unescape(s), "ISO-8859-1");
  }

  /**
   * Returns the bytes of the given string with every %XX escape replaced by its
   * byte; the other characters count as ISO-8859-1 (or UTF-8 above 0xFF).
   */
  private static byte[] unescape(String s) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '%') {
        if (i + 2 >= s.length()) {
          throw new IOException("Incomplete escape in: " + s);
        }
        int hi = Character.digit(s.charAt(i + 1), 16);
        int lo = Character.digit(s.charAt(i + 2), 16);
        if (hi < 0 || lo < 0) {
          throw new IOException("Invalid escape in: " + s);
        }
        out.write((hi << 4) | lo);
        i += 2;
      } else if (c <= 0xFF) {
        out.write(c);
      } else {
        out.write(String.valueOf(c).getBytes("UTF-8"));
      }
    }
    return out.toByteArray();
  }
}
