package iaik.pki.store.certstore.database.tables.derby;

import iaik.pki.store.certstore.database.tables.DBCertTable;

/**
 * DBCertTable for Apache Derby; the SQL of DBCertTable suits it unchanged.
 */
public class DBCertTableDerby extends DBCertTable implements DBTableDerby
{
}
