package com.talrania.android.utils.common;

import com.talrania.android.utils.webservice.messages.ErrorLogger;
import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.download.CacheFile;
import com.talrania.android.utils.job.BaseJob;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * File operations on a specified directory. Selects files and deletes them or
 * moves them to another location.
 * 
 */
public class DirectoryJob extends BaseJob {

	/*
	 * Telemetry
	 */
	private static final long BASE_LOG_DOMAIN = 1050L;

	/**
	 * Jobs are created by applying a filter. A name filter takes precedence
	 * over a path filter.
	 * 
	 * @param name
	 *            job name
	 * @param action
	 *            0 moves files, 2 deletes files, 3 deletes segment files
	 * @param src
	 *            folder to operate on
	 * @param dest
	 *            optional destination folder
	 * @param pathFilter
	 *            Optional filter to select files
	 * @param nameFilter
	 *            Optional filter to select files by name
	 * @param interval
	 *            passed to telemetry to create the job token
	 */
	private DirectoryJob(String name, int action, File src, File dest,
			FileFilter pathFilter, FilenameFilter nameFilter, long interval) {
		super(name);
		// Action
		this.action = action;
		// Path to folder to operate on
		this.source = src;
		// optional destination
		this.target = dest;
		// file selector
		this.pathFilter = pathFilter;
		// file selector by name
		this.nameFilter = nameFilter;
		
		// shared token with telemetry
		Telemetry.getInstance();
		// The token is read once at construction and reused by every execute() run.
		jobToken = Telemetry.readBytes(interval);
	}

	/**
	 * Jobs are created by applying a filter. The job name is derived from the
	 * source folder and the action.
	 */
	private DirectoryJob(int action, File src, File dest, FileFilter filter,
			FilenameFilter nameFilter, long interval) {
		// For example, folder "cache" with action 2 gives the name "DirectoryJob_cache_2".
		this("DirectoryJob_" + src.getName() + "_" + action, action, src, dest,
				filter, nameFilter, interval);
	}

	/**
	 * Create a job to delete the selected files from the specified directory.
	 */
	public static DirectoryJob createDeleteJob(final File path,
			final FileFilter filter, long interval) {
		return new DirectoryJob(2, path, null /*target */, filter, null, interval);
	}

	/**
	 * Create a job to delete the selected files from the specified directory.
	 */
	public static DirectoryJob createDeleteJob(final File path,
			final FilenameFilter filter, long interval) {
		return new DirectoryJob(2, path, null /*target */, null, filter, interval);
	}

	/**
	 * options for jobs
	 */
	private final int action;
	
	/**
	 * Contains source folder
	 */
	private final File source;
	
	/**
	 * Contains target folder
	 */
	private final File target;

	private FileFilter pathFilter;

	private FilenameFilter nameFilter;
	
	private final byte[] jobToken;

	/**
	 * Move files from src to dest, as long as dest does not have file with the
	 * same name. Otherwise ignore (leave) file in src.
	 * 
	 * @param src
	 *            source folder
	 * @param dest
	 *            destination folder
	 */
	private void copyFiles(File src, File dest) {
		// Moves files with renameTo. A file stays in src when dest already has that name, or when
		// the rename fails. The filters apply at every directory level, so a subfolder the filter
		// rejects is not visited.
		if (!dest.exists()) {
			dest.mkdirs();
		}
		final File[] files = listFiles(src);
		for (File file : files) {
			try {
				// After cancellation the remaining entries are still iterated but left untouched.
				if(isCancelled()) {
					continue;
				}
				
				if(file.isFile()) {
					final File targetFile = new File(dest, file.getName());
					if(!targetFile.exists()) {
						file.renameTo(targetFile);
					}
				}
				else {
					copyFiles(file, new File(dest, file.getName() + File.separatorChar));
				}
				
				
			} catch (Throwable ignored) {
				// A failure on one entry is handled, and the loop moves on to the next.
				ErrorLogger.log(ignored);
			}
		}
	}
	
	/**
	 * List the files in the given directory applying selected filters. 
	 */
	private File[] listFiles(File directory) {
		// The name filter wins whenever it is set; with neither filter set, all entries are
		// listed.
		return this.nameFilter != null ? directory.listFiles(this.nameFilter) : this.pathFilter != null ? 
				directory.listFiles(this.pathFilter) : directory.listFiles();
	}
	
	/**
	 * Create a job to delete the selected segment files from the specified
	 * directory.
	 */
	public static DirectoryJob createDeleteSegmentsJob(final File path,
			final FilenameFilter filter, long interval) {
		return new DirectoryJob(3, path, null, null, filter, interval);
	}

	private void deleteRecursively(File path) {
		if (path.exists()) {
			final File[] files = listFiles(path);
			for (File file : files) {
				try {
					if(isCancelled()) {
						continue;
					}
					
					// Children are removed first because File.delete fails on a non-empty
					// directory. The source folder itself is never deleted.
					if (!file.isFile()) {
						deleteRecursively(file);
					}
					file.delete();

				} catch (Throwable ignored) {
					ErrorLogger.log(ignored);
				}
			}
		}
	}

	private void deleteSegments(File path) {
		if (path.exists()) {
			final File[] files = listFiles(path);
			for (File file : files) {
				try {
					if (isCancelled()) {
						continue;
					}

					if(!file.isFile()) {
						deleteSegments(file);
					} else {
						// strip the 6 character file suffix to get the segment id
						String segId = file.getName();
						// For example, "seg01abcdef" gives "seg01". A name shorter than 6
						// characters throws here; the catch below handles it and the loop
						// continues.
						segId = segId.substring(0, segId.length() - 6);
						new CacheFile(path, segId, -1, -1, null, null, -1).delete();
					}
				} catch (Throwable ignored) {
					ErrorLogger.log(ignored);
				}
			}
		}
	}

	/**
	 * Runs the configured file operation on the source folder and logs start
	 * and end of the job to telemetry.
	 */
	@Override
	public boolean execute() throws RepositoryException, InterruptedException {

		Telemetry.getInstance();
		// Start (1) and end (2) are logged under the same event id. The end is logged in the
		// finally block, so it is recorded even when super.execute() throws.
		long eventId = Telemetry.logBytes(0, jobToken);	
        final EventLogger eLogger = getStore().getFunction();
		
		try {
			eLogger.logWithArgs(eventId, BASE_LOG_DOMAIN, (byte) 50, (byte) 1, 
					this.getClass().getSimpleName(), "action: " + action);
			super.execute();
			
			try {
				switch (action) {
				case 0: // move files
					copyFiles(source, target);
					break;
				case 2: // delete files
					deleteRecursively(source);
					break;
				case 3: // delete segment files
					deleteSegments(source);
					break;
				}
			} catch (Throwable t) {
				// Swallow exception, if something goes wrong, we still get
				// success.
				ErrorLogger.log(t);
			}
		}
		finally {
			// log the event on telemetry that ends
			eLogger.log(eventId, BASE_LOG_DOMAIN, (byte) 50, (byte) 2);
			Telemetry.getInstance();
			Telemetry.end(eventId);
		}
		// Failures of the file operation are swallowed, so a finished run always reports success.
		// Action values other than 0, 2 and 3 do nothing.
		return true;
	}
}
