package iaik.pki.store.certstore.database.tables.derby;

import iaik.pki.store.certstore.database.tables.DBSubjectKeyIdentifierTable;

/**
 * DBSubjectKeyIdentifierTable for Apache Derby; the SQL of DBSubjectKeyIdentifierTable suits it unchanged.
 */
public class DBSubjectKeyIdentifierTableDerby extends DBSubjectKeyIdentifierTable implements DBTableDerby
{
}
