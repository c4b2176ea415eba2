package iaik.pki.store.certstore.database.tables.derby;

import iaik.pki.store.certstore.database.tables.DBTrustTable;

/**
 * DBTrustTable for Apache Derby; the SQL of DBTrustTable suits it unchanged.
 */
public class DBTrustTableDerby extends DBTrustTable implements DBTableDerby
{
}
