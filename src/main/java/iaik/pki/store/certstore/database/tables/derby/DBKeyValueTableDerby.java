package iaik.pki.store.certstore.database.tables.derby;

import iaik.pki.store.certstore.database.tables.DBKeyValueTable;

/**
 * DBKeyValueTable for Apache Derby; the SQL of DBKeyValueTable suits it unchanged.
 */
public class DBKeyValueTableDerby extends DBKeyValueTable implements DBTableDerby
{
}
