package iaik.pki.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/**
 * The rules the revocation retrievers and the database factories rest on: a responder
 * URL that is no valid UTF-8 is detected and decoded as ISO-8859-1 instead, and the
 * database type is read from the JDBC URL.
 */
public class PkiUrlAndDbTypeRulesTest {

  @Test
  public void urlDecodingTellsUtf8FromIso88591() throws Exception {
    assertEquals("http://host/\u00e4+b", URLDecoder.decodeUTF8("http://host/%C3%A4+b"));
    try {
      URLDecoder.decodeUTF8("http://host/%E4");
      fail("%E4 alone is no UTF-8");
    } catch (IOException expected) {
      // the retrievers then try ISO-8859-1
    }
    assertEquals("http://host/\u00e4", URLDecoder.decodeISO8859_1("http://host/%E4"));
    assertEquals("http://host/\u00e4", URLDecoder.decode(null, "http://host/%E4", null));
    // a broken escape leaves the text as it is
    assertEquals("http://host/%E", URLDecoder.decode(null, "http://host/%E", null));
  }

  @Test
  public void databaseTypeIsTheJdbcSubProtocol() {
    assertEquals("postgresql", DBTypeParser.parseJDBCUrl("jdbc:postgresql://127.0.0.1:5432/test"));
    assertEquals("mysql", DBTypeParser.parseJDBCUrl("jdbc:mysql://127.0.0.1/test"));
    assertEquals("mysql", DBTypeParser.parseJDBCUrl("jdbc:mariadb://127.0.0.1/test"));
    assertEquals("sqlite", DBTypeParser.parseJDBCUrl("JDBC:SQLite:/tmp/x.db"));
    assertEquals("derby", DBTypeParser.parseJDBCUrl("jdbc:derby:memory:x;create=true"));
    assertNull(DBTypeParser.parseJDBCUrl("postgresql://127.0.0.1/test"));
    assertNull(DBTypeParser.parseJDBCUrl("jdbc:"));
  }
}
