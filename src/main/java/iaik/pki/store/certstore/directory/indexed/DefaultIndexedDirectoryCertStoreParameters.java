package iaik.pki.store.certstore.directory.indexed;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.store.certstore.SupportedStores;

import java.util.HashSet;
import java.util.Set;

/**
 * Default implementation of <code>IndexedDirectoryCertStoreParameters</code>.
 *
 *
 */
public class DefaultIndexedDirectoryCertStoreParameters extends GenericCertStoreParameters implements IndexedDirectoryCertStoreParameters {
  
  
  //--------------------------------------------------------------------
  // Log facility for this class.
  protected static Log log_ = LogFactory.getLog("pki");
  //--------------------------------------------------------------------


  // The set of index tables
  protected Set indexTables_ = new HashSet(1);

  // The root directory
  protected String rootDirectory_;

  // Whether a new root directory has to be created
  protected boolean createNew_;

  /**
   * Creates a new <code>DefaultIndexedDirectoryCertStoreParameters</code> tailored for the
   * given parameter values.
   *
   * @param id the <code>CertStore</code>'s identifier. If null a default id is set.
   * @param rootDirectory the directory in which the certificates of this <code>CertStore</code>
   *                      are stored.
   * @param createNew whether the directory specified by <code>rootDirectory</code>
   *                                 needs to be created.
   * @param isreadonly whether this <code>CertStore</code> is read only.
   */
  public DefaultIndexedDirectoryCertStoreParameters(String id, String rootDirectory, boolean createNew, boolean isreadonly) {
    // With a null id the default becomes "indexeddirectory" plus the root path, e.g. root "/certs"
    // gives "indexeddirectory/certs".
    super ((id == null ? "indexeddirectory" + rootDirectory : id),
        isreadonly, "indexeddirectory");
    // This check can only come after the super call, which must be the first statement.
    if (rootDirectory == null) {
      throw new NullPointerException("Argument \"rootDirectory\" must not be null.");
    } //  if (rootDirectory == null)
    rootDirectory_ = rootDirectory;
    createNew_ = createNew;
    isReadOnly_ = isreadonly;
    // Every configuration starts with a subject DN table, which is why "subjectdn" is skipped
    // below.
    addIndexTable(new SubjectDnIndexTable());
  }

  /**
   * Adds an <code>IndexTable</code> to the indexed directory <code>CertStore</code> to be
   * created.
   *
   * @param table the <code>IndexTable</code> to add to the <code>CertStore</code> configuration.
   */
  public void addIndexTable(IndexTable table) {
    if (table == null) {
      throw new NullPointerException("Argument \"indexTable\" must not be null.");
    } // if (table == null)
    // Tables are kept in a HashSet; the manager later keys them by getName(), so two tables with
    // the same name leave only one in effect.
    indexTables_.add(table);
  }


  /**
   * Adds a builtin type of <code>IndexTable</code> to be used within the
   * <code>CertStore</code> to be configured.
   *
   * @param type specifies which builtin <code>IndexTable</code> type to be added.
   *             Supported types can be retrieved via iaik.pki.store.certstore.SupportedStores
   * @param txId the transaction Id for this operation.
   */
  public void addIndexTable(String type, TransactionId txId) {
    if (type == null) {
      throw new NullPointerException("Argument \"type\" must not be null.");
    } // if (type == null)
    // A type must be in SupportedStores.ALL to get past this point. Listed types that match none
    // of the branches below add no table.
    if (SupportedStores.ALL.contains(type) == false) {
      throw new IllegalArgumentException("No built in index table of type \"" + type + "\" available.");
    } // if (SupportedStores.ALL.contains(type) == false)
    IndexTable it = null;
    if (type.equals("subjectdn")) {
      // The subject DN table was already added by the constructor, so another one is not created.
      log_.info(txId, type + " has already been added per default.", null);
    }
    else if (type.equals("issuerserial")) {
      it = new IssuerSerialIndexTable();
    }
    else if (type.equals("keyvalue")) {
      it = new KeyValueIndexTable();
    }
    else if (type.equals("subjectkeyid")) {
      it = new SubjectKeyIdIndexTable();
    }
    else if (type.equals("mail")) {
      it = new MailIndexTable();
    }
    
    // This is logged for every accepted type, including "subjectdn", which adds nothing.
    log_.debug(txId, "Adding " + type + " index table.", null);
    // no table is created for the default subject DN table or unknown types
    if (it != null) {
      indexTables_.add(it);
    }
  }


  /**
   * @see iaik.pki.store.certstore.directory.indexed.IndexedDirectoryCertStoreParameters#createNew()
   */
  public boolean createNew() {
    return createNew_;
  }

  /**
   * @see iaik.pki.store.certstore.directory.indexed.IndexedDirectoryCertStoreParameters#getIndexTables()
   */
  public Set getIndexTables() {
    return indexTables_;
  }

  /**
   * @see iaik.pki.store.certstore.directory.indexed.IndexedDirectoryCertStoreParameters#getRootDirectory()
   */
  public String getRootDirectory() {
    return rootDirectory_;
  }

}
