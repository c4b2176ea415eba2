package iaik.pki.store.certstore.directory;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.store.certstore.SupportedStores;

import java.util.HashSet;
import java.util.Set;

/**
 * This is a very simple hard coded parameter object for directory cert stores.
 */
public class DefaultDirectoryCertStoreParameters
                      extends GenericCertStoreParameters
                      implements DirectoryCertStoreParameters
{
  /**
   * Logger.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * The root directory where all files will be stored.
   */
  protected String rootDirectory_ = null;

  /**
   * If true a new directory will be created if it doesn't exist.
   */
  protected boolean createNew_ = true;

  /**
   * Additional stores indexing the certstore by specific virtualstore specific values.
   */
  protected Set virtualStores_ = null;


  /**
   * Construct a new the DefaultDirectoryCertStoreParameters.
   *
   * @param storeId is a unique store ID. May be null.
   * @param rootDirectory is the root directory where all files will be stored at.
   * @param createNew if true: a missing store directory will be created; if false: an existing store will be used.
   * @param readOnly if true the store will be accessed read only.
   */
  public DefaultDirectoryCertStoreParameters(
                               String storeId,
                               String rootDirectory,
                               boolean createNew,
                               boolean readOnly)
  {
    // Without a store ID the ID is "directory" plus the root path, e.g. root "/certs" gives
    // "directory/certs". Two such parameter objects for one root therefore share an ID.
    super((storeId == null)?"directory" + rootDirectory:storeId, readOnly, "directory");
    // Filled only by addVirtualStore. "subjectdn" is never added, because the store always keeps
    // that directory itself.
    virtualStores_ = new HashSet(1);
    if (rootDirectory == null) {
      throw new NullPointerException("Argument \"rootDirectory\" must not be null.");
    }
    rootDirectory_ = rootDirectory;
    createNew_ = createNew;
  }

  /**
   * Adds an additional virtual store.
   *
   * @param virtualStore the virtual store, may not be null.
   */
  public void addVirtualStore(VirtualCertStore virtualStore)
  {
    if (virtualStore == null) {
      throw new NullPointerException("Argument \"virtualStore\" must not be null.");
    }

    virtualStores_.add(virtualStore);
  }

  /**
   * Adds one of the built in virtual stores.
   *
   * @param type the type of the virtual store, may not be null.
   * @param tid transaction id of the logging system
   */
  public void addVirtualStore(String type, TransactionId tid)
  {
    if (type == null) {
      throw new NullPointerException("Argument \"type\" must not be null.");
    }
    // Types outside SupportedStores.ALL are rejected before any store is built.
    if (!SupportedStores.ALL.contains(type)) {
      throw new IllegalArgumentException("No built in virtual store of type \"" + type + "\" available.");
    }

    if (type.equals("subjectdn")) {
      log_.info(tid, type + " has already been added per default.", null);
    } else {
      // Each call builds a new instance on the current root directory, so all built-in virtual
      // stores share the store's root.
      VirtualCertStore newVirtualStore = null;

      if (type.equals("issuerserial")) {
        newVirtualStore = new IssuerSerialVirtualCertStore(rootDirectory_);
      } else if (type.equals("keyvalue")) {
        newVirtualStore = new KeyValueVirtualCertStore(rootDirectory_);
      } else if (type.equals("subjectkeyid")) {
        newVirtualStore = new SubjectKeyIdCertStore(rootDirectory_);
      } else if (type.equals("mail")) {
        newVirtualStore = new MailCertStore(rootDirectory_);
      }

      log_.debug(tid, "Adding \"" + type + "\" virtual store.", null);
      virtualStores_.add(newVirtualStore);
    }

  }

  public boolean createNew()
  {
    return createNew_;
  }

  public String getRootDirectory()
  {
    return rootDirectory_;
  }

  public Set getVirtualStores()
  {
    return virtualStores_;
  }
}
