/*
 * Renames a CMIS entry on the server and then mirrors the rename locally. doWork holds off while
 * duplicate jobs exist, then locks the entry and edits a copy with the new name, modifying user
 * and date. renameEntry pushes that copy to the server, as a create for a folder or as an upload
 * for a document. Only after the server accepts it is the copy written back, the cached local file
 * moved to its new path and the parent's children reloaded; the lock and telemetry scope are
 * released in finally.
 */
package com.talrania.android.utils.cache.job;

import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.document.EntryComparator;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.download.CacheFile;
import com.talrania.android.utils.download.DownloadResponse;

public class CmisRenameJob extends UploadJob {

    public CmisRenameJob(CmisStorage manager, CmisItem item, CmisEntry entry, String newName, String exchangeId,
                         boolean force, EntryComparator comparator, long delay, CmisEventListener listener) {
        // The tag is built from the job class and the entry being renamed.
        this(tagFor(entry), manager, item, entry, newName, exchangeId, force, comparator, delay, listener);
    }

    protected CmisRenameJob(String tag, CmisStorage manager, CmisItem item, CmisEntry entry, String newName,
                            String exchangeId, boolean force, EntryComparator comparator, long delay,
                            CmisEventListener listener) {
        super(tag, manager, item, entry, newName, exchangeId, force, delay, listener);
    }

    private static String tagFor(CmisEntry hash) {
        return buildName(CmisRenameJob.class, hash);
    }

    @Override
    public Operation getOperation() {
        return Operation.rename;
    }

    /**
     * Returns true only when a response came back and reports itself cached. An entry that is
     * neither a folder nor a document leaves result null, so it returns false and doWork throws.
     */
    protected boolean renameEntry(CmisEntry entry, CmisItem master, long uuid)
        throws RepositoryException, IOException, ParserConfigurationException {
        DownloadResponse result = null;
        if (entry instanceof CmisFolder) {
            // send the folder to the repository
            result = this.manager.getConfig().createEntry(this.manager,
                                                          master, (CmisFolder) entry, this.cacheOnly, uuid, this);
        } else if (entry instanceof DocumentItem) {
            // send the document to the repository
            result = this.manager.getConfig().uploadContent(this.manager,
                                                            master, (DocumentItem) entry, null, this.cacheOnly, uuid,
                                                            this);
        }
        // check for result
        if (result != null && result.isCached()) {
            // parse the response
            parseStream(entry, uuid, result);
            // return
            return true;
        }
        // return false
        return false;
    }

    /**
     * Returning true means the job is done, which includes cancellation and a rename to the same
     * name. Returning false after setting a 1000 ms delay asks for a retry while a duplicate is
     * still pending.
     */
    @Override
    protected boolean doWork() throws RepositoryException, IOException, InterruptedException,
        ParserConfigurationException {
        // check for duplicates first
        if (cancelDuplicates()) {
            // cancelled
            if (isCancelled()) {
                return true;
            }
            // wait one sec and retry
            setDelay(1000L);
            // return
            return false;
        }
        // could have been cancelled by the user
        if (isCancelled()) {
            // Cancellation is checked again because it can also arrive when no duplicate was
            // found.
            return true;
        }
        // get the item
        CmisItem item = this.getParent();
        // lock the entry
        if (!getEntry().changeLock(true, true)) {
            // until unlocked
            throw new RepositoryException.JobLockedException(this);
        }
        // Telemetry starts only after the lock is taken, so a JobLockedException leaves before the
        // finally that unlocks an entry this job never locked.
        long uuid = Telemetry.getInstance().logBytes(0L, this.hash);
        try {
            // Working on a copy leaves the real entry untouched if the server rejects the rename
            // and the RepositoryException below is thrown.
            final CmisEntry mutant = getEntry().copy();
            // The requested name is read back as a String; if it equals the current name, all
            // server and file work is skipped and true is still returned.
            final String name = (String) getResult();
            // nothing to do if the name is the same
            if (!mutant.getName().equals(name)) {
                // get the original file
                CacheFile oldFile = mutant.getLocalFile(manager);
                // set the property
                mutant.setName(name);
                // a document keeps its file extension
                if (mutant instanceof DocumentItem) {
                    DocumentItem document = (DocumentItem) mutant;
                    String extension = FileUtils.getExtension(document.getName2());
                    // This keeps the old extension: if getExtension yields pdf for report.pdf,
                    // renaming to summary gives summary.pdf; with no extension the bare name is
                    // used.
                    String filename = extension != null ? (name + "." + extension) : name;
                    document.setName2(filename);
                }
                // track the change
                Date modifiedDate = new Date();
                // The modifying user and the date are set on the copy before renameEntry, so they
                // are part of what is sent to the server.
                mutant.setModifiedBy(this.manager.getModifiedBy());
                mutant.setModifiedDate(modifiedDate);
                //Notify the server
                if (!renameEntry(mutant, item, uuid)) {
                    // throw
                    throw new RepositoryException(this);
                }
                // copy to entry
                getEntry().copyFrom(mutant);
                // get the entry
                CmisEntry renamed = getEntry();
                // set to null
                renamed.setCacheFile(null);

                // get the new file
                CacheFile newFile = renamed.getLocalFile(manager);
                // check to see if the file path has changed
                if (oldFile != null && newFile != null && !oldFile.equals(newFile)) {
                    // rename the old file
                    oldFile.renameTo(newFile);
                }

                // The parent directory is reloaded only when this job has a parent item, using the
                // ReloadDirectory label and the shared telemetry id.
                if (item != null)
                    item.reloadChildren(this.manager,
                        "ReloadDirectory",
                        true, uuid, this.listener);

                this.manager.countMatching(renamed.getId());
            }
        } finally {
            // unlock
            getEntry().changeLock(false, true);
            // Telemetry ends after the entry is unlocked, whether the rename succeeded or threw.
            Telemetry.getInstance().end(uuid);
        }
        // return
        return true;
    }
}
