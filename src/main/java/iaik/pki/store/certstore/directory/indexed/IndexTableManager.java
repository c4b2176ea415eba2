package iaik.pki.store.certstore.directory.indexed;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * This class is just a helper class providing methods that support
 * building, updating and maintaining <code>IndexTable</code>s essentially needed
 * by <code>IndexDirectoryStore</code> for performing certificate lookups.
 * <p>
 * Specifically the functionality of this class is more or less divided into two
 * corresponding aspects. On one hand there are convenience methods
 * retrieving information out of the managed <code>IndexTable</code>s.
 * On the other hand there are methods performing maintenance tasks
 * upon the managed tables. Note that most of the methods defined within
 * this class are declared <code>synchronized</code>.
 * <p>
 * The definitions of the several <code>IndexTable</code> types internally managed by
 * this implementation can be found within the corresponding package.
 *
 *
 */
class IndexTableManager {


  //--------------------------------------------------------------------------------------------
  //
  // Constant declarations

  static final String RESTORE_TABLE_ERROR = "restoration of index table failed: ";

  /**
   * The prefix for errors from rebuildTables; RESTORE_TABLE_ERROR is used for a single table in
   * restoreTable.
   */
  static final String RESTORE_TABLES_ERROR = "Restoration of index tables failed: ";

  //
  //--------------------------------------------------------------------------------------------

  //--------------------------------------------------------------------------------------------
  //
  // Field declarations
  
  static Log log = LogFactory.getLog("pki");
  
  /**
   * Root directory of the store; rebuildTables and restoreTable read certificate files from it.
   */
  String directory = null;
  
  // the IndexTables encapsulated by this IndexTableManager
  private Hashtable tables;

  //
  //--------------------------------------------------------------------------------------------





  //--------------------------------------------------------------------------------------------
  //
  // Constructors

  /**
   * Performs setup for this class. When invoked this method basically sets up this class'
   * internal index tables and then rebuilds them initially.
   *
   * @param directory the directory containing the index table files. Must not be null.
   * @param tables a set of <code>IndexTable</code> objects. Mustn't be null.
   * @param txId a <code>TransactionId</code> for this operation. Is allowed to be null.
   *
   * @exception IndexedDirectoryStoreException if setting up this instance fails
   *                                           somehow.
   */
  IndexTableManager(String directory, Set tables, TransactionId txId) throws IndexedDirectoryStoreException {
    this.directory = directory;
    boolean hasSubjectDn = false;
    int tableCount = tables.size();
    
    // Tables are keyed by getName(), so at most one table per name is kept; with two of the same
    // name, the later one in iteration order wins.
    this.tables = new Hashtable(tableCount);

    for (Iterator iter = tables.iterator(); iter.hasNext(); ) {
      IndexTable nextTable = (IndexTable) iter.next();
      // This clears the caller's table object, so the clone made below starts empty and
      // rebuildTables fills it.
      nextTable.clearTable(txId); // reset this table
      String nextName = nextTable.getName();
      if (nextName.equals("subjectdn")) {
        hasSubjectDn = true;
      } // if (nextName.equals("subjectdn"))
      // The manager stores a clone, so later changes to the caller's table do not reach it.
      this.tables.put(nextName, nextTable.cloneTable());
    } // for (Iterator iter = tables.iterator(); iter.hasNext(); )
    // The subject DN table is always present, even when the caller's set does not contain one.
    if (hasSubjectDn == false) {
      this.tables.put("subjectdn", new SubjectDnIndexTable());
    } // if (hasSubjectDn == false)
    // The tables were just cleared, so there is no need to clear them again. Any unreadable
    // directory or unparsable .der file makes construction fail.
    rebuildTables(false, txId); // basically asures that indexes are consistent with certificates in root directory
  }

  //
  //--------------------------------------------------------------------------------------------

  //--------------------------------------------------------------------------------------------
  //
  // Methods implemented for convenience

  /**
   * Simply copies all values out of a Hashtable into a String array
   *
   * @param table the Hashtable whose values are to be copied into a String array
   *
   * @return a String array holding all values contained in <code>table</code>
   */
  private String[] valuesToArray(Hashtable table) {
    // Every value in the table must be a String, or the cast below throws ClassCastException.
    // Values come out in the Hashtable's enumeration order, which is not specified.
    String[] values = new String[table.size()];
    int current = 0;
    Enumeration elements = table.elements();
    while (elements.hasMoreElements()) {
      values[current] = (String) elements.nextElement();
      current++;
    } // while (elements.hasMoreElements())
    return values;
  }

  /**
   * Returns a particular <code>IndexTable</code> specified by the given type.
   *
   * @param type specifies which <code>IndexTable</code> to return.
   *
   * @return the <code>IndexTable</code> specified or null if no such table
   *         lies at hand. The latter might be the case when the <code>IndexTable</code>
   *         in question already has been removed.
   */
  IndexTable getTable(String type) {
    // Not synchronized, unlike the methods that change the tables.
    return (IndexTable) tables.get(type);
  }

  //
  //--------------------------------------------------------------------------------------------

  //--------------------------------------------------------------------------------------------
  //
  // Methods dealing with indexing and/or retrieval

  /**
   * Given a certificate method indexes it in all tables.
   *
   * @param certificate The certificate to index
   *
   * @return The filename the certificate will be stored under.
   */
  synchronized String indexCertificate(X509Certificate certificate) throws IndexedDirectoryStoreException {
    // The certificate's fingerprint is the key used in every table and also names its file.
    return indexCertificateKey(certificate, IndexedDirectoryCertStore.fingerprintOf(certificate));
  }

  /**
   * Same as indexCertificate(X509Certificate) however with this method
   * the caller is able to provide the fingerprint of the supplied certificate.
   *
   * @param certificate  The cert to index.
   * @param certificateKey The cert's fingerprint
   *
   * @return the filename the certificate will be stored under.
   */
  synchronized String indexCertificateKey(X509Certificate certificate, String certificateKey) throws IndexedDirectoryStoreException {
    // Every managed table receives the same certificate and key. The returned file name depends
    // only on the key.
    Enumeration tableEnum = this.tables.elements();
    while (tableEnum.hasMoreElements()) {
      IndexTable table = (IndexTable) tableEnum.nextElement();
      table.unindex(certificate, certificateKey);
    } // while (tableEnum.hasMoreElements())
    return IndexedDirectoryCertStore.certFileName(certificateKey);
  }
  
  
  /**
   * Returns all fingerprints for the given index string from the
   * <code>IndexTable</code> with name type.
   *
   * @param index the index string to look for.
   * @param type the type of the <code>IndexTable</code> to look for the given index.
   *
   * @return the set of fingerprints matching the index string, or <code>null</code>
   * if no <code>IndexTable</code> of the given type exists.
   */
  synchronized Set findInTable(String index, String type) {
    IndexTable table = (IndexTable) this.tables.get(type);
    // A null result means there is no table of this type. An empty set means the table has no
    // match.
    return (table != null ? table.lookup(index) : null);
  }

  /**
   * Returns a set of defined certificates matching the given index value.
   * The returned set is empty if no matching certificates exist.
   *
   * @param index the value to look for.
   *
   * @return a set containing all certificate file name suffixes for the given index.
   */
  synchronized Set findCertificates(String index) {
    // This merges matches from every table, so an index string that happens to occur in several
    // tables gives the union. Each table's lookup must return a non-null set, because addAll(null)
    // throws.
    Set docs = new HashSet();
    Enumeration tableEnum = this.tables.elements();
    while (tableEnum.hasMoreElements()) {
      IndexTable table = (IndexTable) tableEnum.nextElement();
      docs.addAll(table.lookup(index));
    } // while (tableEnum.hasMoreElements())
    return docs;
  }

  /**
   * Adds the given certificate to all tables.
   *
   * @param cert The certificate to index.
   *
   * @return <code>true</code> if every table indexed the certificate, <code>false</code> otherwise.
   */
  synchronized boolean addCertificate(X509Certificate cert, TransactionId txId) throws IndexedDirectoryStoreException {
    return addCertificateToTables(cert, IndexedDirectoryCertStore.fingerprintOf(cert), txId);
  }

  /**
   * Indexes the given certificate, explicitly providing it's hashcode(fingerprint).
   *
   * @param cert The certificate to index.
   * @param fingerprint The fingerprint to index it under.
   *
   * @return <code>true</code> if every table indexed the certificate, <code>false</code> otherwise.
   */
  synchronized boolean addCertificateToTables(X509Certificate cert, String fingerprint, TransactionId txId) throws IndexedDirectoryStoreException {
    // The enumeration order of a Hashtable is not specified, so which tables ran before a failure
    // can vary.
    Enumeration elems = this.tables.elements();
    while (elems.hasMoreElements()) {
      IndexTable nextTable = (IndexTable) elems.nextElement();
      if (nextTable.indexCertificateWithFingerprint(cert, fingerprint, txId) == false) {
        // Stops at the first table that refuses. Tables visited earlier keep the certificate
        // indexed.
        return false;
      }
    } // while (elems.hasMoreElements())
    return true;
  }

  //
  //--------------------------------------------------------------------------------------------



  //--------------------------------------------------------------------------------------------
  //
  // Maintenance methods dealing with indexes and/or index tables

  /**
   * This method adds <code>table</code> to this IndexTableManager by <b>only</b> adding
   * it to their table list and internally rebuilding it from existing certificates located
   * in the directory.
   *
   * @param table the <code>IndexTable</code> to add.
   *
   * @exception IndexedDirectoryStoreException if adding the table fails (e.g. certificate
   *                                           can't be parsed).
   */
  synchronized void addTable(IndexTable table, TransactionId txId) throws IndexedDirectoryStoreException {
    String tableName = table.getName();
    // Names must be unique. Use removeTable first to replace a table.
    if (this.tables.get(tableName) != null) {
      throw new IndexedDirectoryStoreException("Could not add index table. Table with name \"" + tableName + "\" already exists.",
                                               null, getClass().getName() + ":7");
    } // if (this.tables.get(tableName) != null)
    try {
      // The table is rebuilt before it is registered, so a table that fails to restore is never
      // added.
      restoreTable(table, txId);
    } // try
    catch (IndexedDirectoryStoreException e) {
      throw new IndexedDirectoryStoreException("Could not add index table \"" + tableName + "\".", null, getClass().getName() + ":6");
    } // catch (IndexedDirectoryStoreException e)
    // The table itself is stored here, not a clone, unlike in the constructor.
    this.tables.put(tableName, table);
  }


  /**
   * This method simply clears all tables managed by this IndexTableManager.
   *
   * @param txId A TransactionId for this operation.
   *
   */
  synchronized void clearTables(TransactionId txId) {
    // Guards against a null map; the constructor normally sets it.
    if (this.tables == null) {
      log.warn(txId, "Clearing of tables called, but master table is null.", null);
      return;
    } // if (this.tables == null)
    Enumeration elems = this.tables.elements();
    while (elems.hasMoreElements()) {
      IndexTable curTable = (IndexTable) elems.nextElement();
      curTable.clearTable(txId);
    } // while (elems.hasMoreElements())
  }

  /**
   * This method simply removes the index table identified by <code>type</code>
   * from the list of index tables managed by this IndexTableManager.
   *
   * @param type indicating the index table to remove.
   * @param txId the TransactionId for this operation.
   */
  synchronized void removeTable(String type, TransactionId txId) {
    IndexTable table = null;
    if ((table = (IndexTable) this.tables.get(type)) == null) {
      log.info(txId, "Could not remove index table \"" + type + "\". Table does not exist.", null);
      return;
    } // if ((table = (IndexTable) this.tables.get(type)) == null)
    // Only the table entry is removed; certificate files in the directory are not touched.
    this.tables.remove(type);
    log.info(txId, "Removed \"" + type + "\" index table.", null);
  }


  /**
   * Rebuilds the index tables. This means checks for every file
   * in the directory whether or not that file contains a certificate. If so
   * that certificate is indexed.
   *
   * @param clearTables specifies whether all tables are to be cleared in advance. Basically this method
   *                    should be invoked with <code>clearTables</code> set true, since otherwise the created
   *                    index tables might contain many ambiguous entries.
   * @param txId a TransactionId for this operation.                    
   * @exception IndexedDirectoryStoreException if rebuilding fails
   */
  synchronized void rebuildTables(boolean clearTables, TransactionId txId) throws IndexedDirectoryStoreException {

    // Without clearing, indexing a certificate that is already in a table can leave duplicate
    // entries.
    if (clearTables == true) {
      clearTables(txId);
    } // if (clearTables == true)

    File dir = new File(this.directory);
    String name;

    if (! dir.canRead()) {
      throw new IndexedDirectoryStoreException(RESTORE_TABLES_ERROR + "Can't read from directory \"" + dir.toString() + "\".", null,
                                               getClass().getName() + ":8");
    } // if (! dir.canRead())
    // Write access is required here too, so a read-only directory fails even though this method
    // only reads.
    if (! dir.canWrite()) {
      throw new IndexedDirectoryStoreException(RESTORE_TABLES_ERROR + "Unable to write to directory \"" + dir.toString() + "\".", null,
                                               getClass().getName() + ":9");
    } // if (! dir.canWrite())

    log.debug(txId, "Initializing indexed directory store. Building tables ...", null);

    File[] files = dir.listFiles(new DerFileFilter()); // list of *.der files in this directory
    // The first file that cannot be read or parsed aborts the whole rebuild. Tables keep whatever
    // was indexed before it, and the remaining files are not processed.
    for (int i = 0, len = files.length; i < len; i++) {
      File curFile = files[i];
      name = curFile.getName();
      try {
        FileInputStream certBytes = new FileInputStream(curFile);
        X509Certificate nextCert;
        try {
          nextCert = new X509Certificate(certBytes);
        } finally {
          certBytes.close();
        }
        // The addCertificate result is ignored, so a table that refuses a certificate does not
        // stop the rebuild.
        addCertificate(nextCert, txId); // add it to all tables
      } // try
      catch (CertificateException e) {
        throw new IndexedDirectoryStoreException(RESTORE_TABLES_ERROR + "Error parsing certificate \"" + name + "\".",
                                                 null, getClass().getName() + ":10");
      } // catch (CertificateException e)
      catch (FileNotFoundException e) {
        throw new IndexedDirectoryStoreException(RESTORE_TABLES_ERROR + "Error reading certificate \"" + name + "\".",
                                                 null, getClass().getName() + ":11");
      } // catch (FileNotFoundException e)
      catch (IOException e) {
        throw new IndexedDirectoryStoreException(RESTORE_TABLES_ERROR + "Error reading certificate \"" + name + "\".",
                                                 null, getClass().getName() + ":12");
      } // catch (IOException e)
    } // for (int i = 0, len = files.length; i < len; i++)
  }


  /**
   * Rebuilds the index table provided <b>solely</b> using the certificate stored
   * within this <code>IndexTableManager</code>'s root directory.
   *
   * @param table the table to rebuild.
   * @param txId TransactionId for this operation.
   *
   * @exception IndexedDirectoryStoreException if rebuilding fails.
   */
  synchronized void restoreTable(IndexTable table, TransactionId txId) throws IndexedDirectoryStoreException {
    // Clearing first means the table reflects only the current directory contents, with no stale
    // entries.
    table.clearTable(txId); // clear table first
    String filename;

    File dir = new File(this.directory);
    if (! dir.canRead()) {
      throw new IndexedDirectoryStoreException(table.getName() + ": " + RESTORE_TABLE_ERROR + "Can't read from directory \"" + dir.toString() + "\".", null,
                                               getClass().getName() + ":1");
    } // if (! dir.canRead())
    // The same read and write checks as rebuildTables, so a table cannot be restored from a
    // read-only directory.
    if (! dir.canWrite()) {
      throw new IndexedDirectoryStoreException(table.getName() + ": " + RESTORE_TABLE_ERROR + "Unable to write to directory \"" + dir.toString() + "\".", null,
                                               getClass().getName() + ":2");
    } // if (! dir.canWrite())

    // Only *.der files are indexed; files with any other name are ignored.
    File[] files = dir.listFiles(new DerFileFilter()); // list of *.der files in this directory
    for (int i = 0, len = files.length; i < len; i++) {
      File curFile = files[i];
      filename = curFile.getName();
      try {
        FileInputStream certBytes = new FileInputStream(curFile);
        X509Certificate nextCert;
        try {
          nextCert = new X509Certificate(certBytes);
        } finally {
          certBytes.close();
        }
        // Only this one table is updated; the other managed tables are left as they are.
        table.indexCertificate(nextCert, txId); // index it to this table
      } // try
      catch (CertificateException e) {
        throw new IndexedDirectoryStoreException(table.getName() + ": " + RESTORE_TABLE_ERROR + "Error parsing certificate \"" + filename + "\".",
                                                 null, getClass().getName() + ":3");
      } // catch (CertificateException e)
      catch (FileNotFoundException e) {
        throw new IndexedDirectoryStoreException(table.getName() + ": " + RESTORE_TABLE_ERROR + "Error reading certificate \"" + filename + "\".",
                                                 null, getClass().getName() + ":4");
      } // catch (FileNotFoundException e)
      catch (IOException e) {
        throw new IndexedDirectoryStoreException(table.getName() + ": " + RESTORE_TABLE_ERROR + "Error reading certificate \"" + filename + "\".",
                                                 null, getClass().getName() + ":5");
      } // catch (IOException e)
    } // for (int i = 0, len = files.length; i < len; i++)
  }

  //
  //--------------------------------------------------------------------------------------------


}

/* ------------------------------------------------------------------------------------ *
 *                                                                                      *
 *                            End of IndexTableManager.java                             *
 *                                                                                      *
 * ------------------------------------------------------------------------------------ */
