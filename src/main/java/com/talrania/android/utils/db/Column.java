/*
 * Describes one table column and writes its SQL definition into a builder shared by the whole
 * CREATE TABLE statement. Table calls appendDefinition for each column and reads getName,
 * isIndexed and isUnique to build its index statements. The static factories set the type code,
 * and only the varchar factories set a size, indexing or uniqueness.
 */
package com.talrania.android.utils.db;

public class Column {
	private final static int TYPE_VARCHAR = 0;
	private final static int TYPE_INTEGER = 1;
	private final static int TYPE_BLOB = 2;

	private final static int TYPE_PRIMARY = 10;
	private final static int TYPE_AUTOINC = 11;

	private final String name;
	private final int type;
	private final int size;
	private final boolean indexed;
	private final boolean unique;

	private Column(final String name, final int type, final int size, final boolean indexed, final boolean unique) {
		this.name = name;
		this.type = type;
		this.size = size;
		this.indexed = indexed;
		this.unique = unique;
	}

	public static Column integer(final String name) {
		return new Column(name, TYPE_INTEGER, 0, false, false);
	}

	public static Column varchar(final String name, final int size) {
		return new Column(name, TYPE_VARCHAR, size, false, false);
	}

	public static Column indexedVarchar(final String name, final int size, final boolean indexed) {
		return new Column(name, TYPE_VARCHAR, size, indexed, false);
	}

	/**
	 * The unique flag only has an effect when indexed is true, because Table builds index SQL only
	 * for indexed columns.
	 */
	public static Column uniqueVarchar(final String name, final int size, final boolean indexed, final boolean unique) {
		return new Column(name, TYPE_VARCHAR, size, indexed, unique);
	}

	public static Column integerField(final String name) {
		return new Column(name, TYPE_INTEGER, 0, false, false);
	}

	public static Column primaryKey(final String name) {
		return new Column(name, TYPE_PRIMARY, 0, false, false);
	}

	public static Column autoIncrementKey(final String name) {
		return new Column(name, TYPE_AUTOINC, 0, false, false);
	}

	protected String getName() {
		return name;
	}

	/**
	 * Appends only the name and type, with no separator; Table adds ", " between columns.
	 */
	protected void appendDefinition(final StringBuilder sb) {
		switch (type) {
		case TYPE_BLOB:
			sb.append(name).append(" BLOB");
			break;

		case TYPE_INTEGER:
			sb.append(name).append(" INTEGER");
			break;

		case TYPE_PRIMARY:
			sb.append(name).append(" INTEGER PRIMARY KEY");
			break;

		case TYPE_AUTOINC:
			sb.append(name).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
			break;

		case TYPE_VARCHAR:
			// For example, varchar("title", 64) appends "title VARCHAR(64)".
			sb.append(name).append(" VARCHAR(").append(size).append(")");
			break;
		}
	}

	protected boolean isIndexed() {
		return indexed;
	}

	protected boolean isUnique() {
		return unique;
	}
}
