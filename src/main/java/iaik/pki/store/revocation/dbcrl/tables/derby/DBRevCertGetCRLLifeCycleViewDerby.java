package iaik.pki.store.revocation.dbcrl.tables.derby;

import iaik.pki.store.certstore.database.tables.derby.DBTableDerby;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLLifeCycleView;

/**
 * DBRevCertGetCRLLifeCycleView for Apache Derby, which limits the rows with FETCH FIRST instead of LIMIT.
 */
public class DBRevCertGetCRLLifeCycleViewDerby extends DBRevCertGetCRLLifeCycleView implements DBTableDerby {

  protected String getStringSelect() {
    return (selectString_ != null) ? selectString_
                                   : super.getStringSelect().replaceFirst(" LIMIT 1$", " FETCH FIRST 1 ROWS ONLY");
  }
}
