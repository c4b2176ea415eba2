package com.talrania.android.utils.db;

import com.talrania.android.utils.job.BaseJob;

/** Asynchronously (delayed) clears one {@link DatabaseHelper} table. */
public class DeleteTableTask extends BaseJob {

	private final DatabaseHelper helper;
	private final Table table;

	/**
	 * Constructor.
	 * 
	 * @param helper
	 *            {@link DatabaseHelper} reference
	 * @param table
	 *            {@link Table} to clear
	 */
	protected DeleteTableTask(final DatabaseHelper helper, final Table table) {
		// The job name is the class name plus the creation time in milliseconds.
		super(DeleteTableTask.class.getName() + "_" + System.currentTimeMillis());
		this.helper = helper;
		this.table = table;
	}

	/** {@inheritDoc} */
	@Override
	public boolean execute() {
		helper.clearTable(table);
		// Reports success even when clearTable returned -1.
		return true;
	}

}
