package iaik.pki.store.certstore.directory.indexed;

/**
 * Creates the email selectors of the indexed directory certificate store: the
 * directory selectors, whose index and table name the index tables use too.
 */
public class IndexedMailCertSelectorHandler extends iaik.pki.store.certstore.directory.email.MailCertSelectorHandler {

  public String getSupportedType() {
    return "indexeddirectory";
  }
}
