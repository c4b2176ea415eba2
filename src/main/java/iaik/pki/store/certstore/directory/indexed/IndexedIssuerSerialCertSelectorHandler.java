package iaik.pki.store.certstore.directory.indexed;

/**
 * Creates the issuer and serial number selectors of the indexed directory certificate store: the
 * directory selectors, whose index and table name the index tables use too.
 */
public class IndexedIssuerSerialCertSelectorHandler extends iaik.pki.store.certstore.directory.is.IssuerSerialCertSelectorHandler {

  public String getSupportedType() {
    return "indexeddirectory";
  }
}
