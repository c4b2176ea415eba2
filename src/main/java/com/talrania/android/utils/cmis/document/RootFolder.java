/*
 * Acts as the top folder of a storage tree: an item with no workspace id that only allows getting
 * the folder tree and getting children. It is never saved or loaded, because saveToCache and
 * loadFromJson do nothing and toJson returns null, and it has no local file. Its children come
 * from a list-locked job made by the storage's root store. refreshChildren runs that job, and
 * loadChildren runs it and blocks until a LoadFuture has the result.
 */
package com.talrania.android.utils.cmis.document;

import android.net.Uri;
import android.os.CancellationSignal;

import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.event.CmisEventListener;
import com.talrania.android.utils.cmis.event.LoadFuture;
import com.talrania.android.utils.cache.job.CacheJob;
import com.talrania.android.utils.cache.job.ListLockedTask;
import com.talrania.android.utils.download.CacheFile;
import com.talrania.android.utils.job.Job;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class RootFolder extends CmisItem {

	public RootFolder(String rootName) {
		super(null);
		// With no root name, the class's simple name serves as both name and id.
		if (rootName!=null) {
			setName(rootName);
			setId(rootName);
		} else {
			setName(getClass().getSimpleName());
			setId(getClass().getSimpleName());
		}
		setCreationDate(new Date());
		this.alternateUrl = null;
		setMaxDepth(0);

		// These grants match the only two actions that isAllowed accepts.
		AllowableAction.canGetFolderTree.grantTo(this);
		AllowableAction.canGetChildren.grantTo(this);
	}
	
	@Override
	protected void saveToCache(CmisStorage dataServer) {
	}

    @Override
    public void createEntry(CmisStorage cindex, CmisItem folder, String title, String typeId, boolean _private,
                            EntryComparator entryComparator, long cacheValidity, CmisEventListener listener) {

		// Entries cannot be created or refreshed on the root, and these calls always throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public void refreshEntry(CmisStorage cindex, CmisItem child, String descendants, boolean notifyOnly, long cacheValidity, CmisEventListener listener) {

		throw new UnsupportedOperationException();
	}

	@Override
	public void refreshChildren(CmisStorage cindex, String descendants, boolean notifyOnly, long cacheValidity, CmisEventListener listener)
            throws RepositoryException, InterruptedException {

        // Runs the job through runJob and reports to the listener. The notifyOnly flag is not
        // passed on.
        cindex.runJob(cindex.getRootStore().createListLocked(cindex, this, descendants, cacheValidity, listener));
	}

	@Override
	protected void loadFromJson(CmisStorage cmisStorage, JSONObject jObject, long createdAt) {
	}

	@Override
	public boolean isAllowed(AllowableAction action) {
		switch (action) {
			case canGetFolderTree:
			case canGetChildren:
				return true;
			default:
				return false;
		}
	}

	@Override
	protected JSONObject toJson(List<CmisEntry> flat_tree_out) {
		return null;
	}

	@Override
	public void reloadChildren(CmisStorage cmisStorage, String descendants, boolean resetCacheFiles, long createdAt, CmisEventListener listener)
            throws RepositoryException, InterruptedException {

		// resetCacheFiles is passed on as notifyOnly and createdAt as cacheValidity, both of which
		// refreshChildren ignores apart from passing the latter on.
		refreshChildren(cmisStorage, descendants, resetCacheFiles, createdAt, listener);
	}

	@Override
	public boolean isCachedOnDisk(CmisStorage dataServer) {
		return false;
	}

	@Override
	public CacheFile getLocalFile(CmisStorage dataServer) {
		return null;
	}

	@Override
    public CmisEntry loadChildren(CmisStorage cmisStorage, String descendants, Uri path, CancellationSignal cancellationSignal,
								  Runnable startedRunnable, Runnable successRunnable, long createdAt) throws Throwable {
		// The LoadFuture serves as the job's listener and carries the caller's start and finish
		// callbacks and the cancellation signal.
		LoadFuture lf = new LoadFuture(CacheJob.Operation.listLocked, path, cancellationSignal);
		lf.setStartedCallback(startedRunnable);
		lf.setFinishedCallback(successRunnable);

		ListLockedTask ltj = cmisStorage.getRootStore().createListLocked(cmisStorage, this, descendants, createdAt, lf);

        cmisStorage.runJob(ltj);
        // Blocks until the job finishes, then returns the entry that the future collected.
        lf.awaitFinished(ltj);

        return lf.getResult();
	}
}
