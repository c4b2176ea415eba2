package iaik.pki.store.certstore.selector;

/**
 * Marks the store independent selectors; each store converts them into its own
 * kind of selector.
 */
public interface DefaultCertSelector extends CertSelector {
}
