package com.talrania.android.utils.db;

public class Table {
	public static int COLUMN_CAPACITY = 20;
	private final String name;
	private final int version;
	private final String createSql;
	private String[] indexSql;

	/**
	 * At least one column is required; an empty list throws ArrayIndexOutOfBoundsException at the
	 * last-column step. Example: Table("notes", 2, autoIncrementKey("_id"),
	 * indexedVarchar("title", 64, true)) gives "CREATE TABLE IF NOT EXISTS notes (_id INTEGER
	 * PRIMARY KEY AUTOINCREMENT, title VARCHAR(64));" plus one index named notes_i_title.
	 */
	public Table(final String name, final int version, final Column... column) {
		this.name = name;
		this.version = version;

		final String[] indices = new String[column.length];
		int indexed = 0;
		final StringBuilder sb = new StringBuilder(column.length * 20);
		sb.append("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");

		for (int i = 0; i < column.length - 1; i++) {
			final Column col = column[i];
			col.appendDefinition(sb);
			sb.append(", ");
			// check whether the column is indexed
			if (col.isIndexed()) {
				indices[indexed] = "CREATE " + (col.isUnique() ? "UNIQUE" : "") + " INDEX " + name + "_i_" + col.getName() + " ON " + name + "(" + col.getName() + ");";
				indexed++;
			}
		}

		// last column is not followed by ",";
		final Column last = column[column.length - 1];
		last.appendDefinition(sb);
		if (last.isIndexed()) {
			indices[indexed] = "CREATE " + (last.isUnique() ? "UNIQUE" : "") + " INDEX " + name + "_i_" + last.getName() + " ON " + name + "(" + last.getName() + ");";
			indexed++;
		}

		createSql = sb.append(");").toString();

		// indexSql is null, not empty, when no column is indexed; callers must check for null.
		if (indexed == 0) {
			indexSql = null;
		}

		else {
			if (indexed < column.length) {
				// not all columns shall be indexed, re-create the array so it
				// contains no dummies
				indexSql = new String[indexed];
				System.arraycopy(indices, 0, indexSql, 0, indexed);
			}

			else {
				indexSql = indices;
			}
		}
	}

	public String getCreateSql() {
		return createSql;
	}

	/**
	 * Returns attribute SQL instructions that will be executed after the table
	 * has been created. This SQL contains instructions to create indices for
	 * selected columns.
	 * 
	 * @return attribute SQL commands
	 */
	public String[] getIndexSql() {
		return indexSql;
	}

	public String getName() {
		return name;
	}

	public int getVersion() {
		return version;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof Table) {
			final Table t = (Table) o;
			// Equality needs both name and version. hashCode uses only name, which stays
			// consistent because equal tables always share a name.
			return name.equals(t.name) && version == t.version;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name + " [" + version + "]";
	}
}
