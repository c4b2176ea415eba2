/*
 * Opens a repository document through the cache manager and then hands the ready local file to an
 * app on the device. execute raises and publishes the document's lock count, may obtain a crypto
 * service for encrypted, unlocked documents, and asks the cache manager to prepare a temp file
 * with this job as callback. The cache manager answers through onFileReady, onError or
 * onNotCached, and each of these lowers the lock count again. onFileReady defers the final step by
 * one second to an OnFinishedJob, which calls saveFile to open the file or report that no app
 * handles it.
 */
package com.evnetia.android.cmis.client.cache;

import android.os.Handler;
import android.widget.Toast;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.cryptoservice.protocol.CryptoService;
import com.talrania.android.utils.cryptoservice.protocol.FscRequestException;
import com.talrania.android.utils.image.MimeType;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.base.ScreenBase;
import com.evnetia.android.cmis.client.ResourceIds;
import com.evnetia.android.cmis.client.UiCallback;
import com.evnetia.android.cmis.client.dialogs.NoAppForFileTypeDialog;
import com.evnetia.android.cmis.client.dialogs.OpenLocalOrRefreshDialog;

import java.io.File;
import java.text.MessageFormat;

public class FileOpenJob extends ClientJob implements TempDirManager.TempFileCallback
{
    /**
     * Builds the job name from the entry, so jobs for the same entry always share a name.
     */
    protected FileOpenJob(Session context, File file, CmisEntry entry, boolean keepOpen, boolean warnIfUnsaved, boolean readOnly, boolean autoClose, boolean silent, boolean noAlert, long tag)
    {
        this(buildJobName(entry), context, file, entry, keepOpen, warnIfUnsaved, readOnly, autoClose, silent, noAlert, tag);
    }

    /**
     * With noAlert set, or an entry that is not a DocumentItem, no document is stored, so execute
     * skips loading entirely and saveFile does nothing. The bytes read for the tag are kept and
     * passed back to Telemetry.logBytes in execute.
     */
    protected FileOpenJob(String name, Session session, File file, CmisEntry entry, boolean keepOpen, boolean warnOnUnsaved, boolean readOnly, boolean autoClose, boolean silent, boolean noAlert, long tag)
    {
        super(name);
        this.localFile = file;
        context = session;
        
        if (!noAlert && entry instanceof DocumentItem)
        {
            setDocument((DocumentItem) entry);
        }
        this.keepOpen = keepOpen;
        this.warnOnUnsaved = warnOnUnsaved; 
        this.autoClose = autoClose;
        this.silent = silent; 
        this.readOnly = readOnly;
        Telemetry.ensureInitialized();
        encryptionKey = Telemetry.readBytes(tag);
    }

    /**
     * For example, an entry whose getId2 returns "42" gives "CmisFileOpenJob_42".
     */
    public static String buildJobName(CmisEntry entry)
    {
        return "CmisFileOpenJob_" + entry.getId2();
    }

    protected void setDocument(DocumentItem document)
    {
        this.document = document;
    }

    /**
     * Publishes the document's state first, then runs OnFinishedJob after 1000 ms: on the top
     * screen's handler when it is a UiCallback, otherwise through the session scheduler under the
     * given tag.
     */
    @Override
    public void onFileReady(File file, MimeType listener, String name, boolean saveOnDone, boolean notifyUser, long tag)
    {
        context.updateDocument(getDocument());

        Runnable onFinishedJob = new OnFinishedJob(this, file, listener, name, saveOnDone, notifyUser);
        ScreenBase screen = getClient().getTopActivity();
        if (screen instanceof UiCallback)
        {
            Handler viewHandler = ((UiCallback) screen).getHandler();
            viewHandler.postDelayed(onFinishedJob, 1000);
        }
        else
        {
            context.schedule(onFinishedJob, 1000, tag);
        }
    }

    /**
     * The lock count is lowered before anything else, so it is released even when removeLock is
     * false and no file is opened. The tag parameter carries the file name given to onFileReady.
     */
    protected void saveFile(File file, MimeType itemFileType, String tag, boolean saveOnDone, boolean notifyUser, boolean removeLock)
    {
        DocumentItem document = getDocument();
        if (document != null)
        {
            document.setLockCount(false);
            // The warning is shown only when unsaved-change warnings are on and the file is
            // writable.
            if (warnOnUnsaved && !readOnly)
            {
                String message = getClient().getString(ResourceIds.StringResources.StrChangesWillNotBeSaved);
                getClient().showToast(MessageFormat.format(message, document.getName2()), -1, Toast.LENGTH_LONG);
            }

            if (removeLock)
            {
                String name = document.getName();
                // Falls back to getName2 when getName is null or empty.
                if (StringUtils.isNullOrEmpty(name))
                {
                    name = document.getName2();
                }
    
                // A false result means no app took the file; the cached file is then released so
                // the cache does not keep it for an open that never happened.
                boolean saved = getClient().openFile(getClient(), file, name, tag, true);
                if (!saved)
                {
                    context.releaseFile(file, itemFileType);
                    getClient().showDialog(new NoAppForFileTypeDialog());
                }
            }
        }
    }

    /**
     * Lowers and publishes the lock count raised in execute. Alerts are queued for every error
     * except FscRequestException, which is only logged.
     */
    @Override
    public void onError(File file, Throwable t)
    {
        if (t != null)
        {
            LOG.error(t, t);
        }
        DocumentItem document = getDocument();
        document.setLockCount(false);
        context.updateDocument(document);

        if (!(t instanceof FscRequestException))
        {
            getClient().addPendingMessage(new Alert(Alert.ErrorKind.File, t));
            getClient().dismissErrorDialogs();
        }
    }
    
    @Override
    public boolean execute() throws RepositoryException, InterruptedException
    {
        super.execute();
        Telemetry.ensureInitialized();
        long tag = Telemetry.logBytes(0L, encryptionKey);
        DocumentItem document = getDocument();
        try
        {
            try
            {
                if (document != null)
                {
                    // The lock count is raised and published before loading; the catch below or the
                    // cache manager's callback lowers it again.
                    document.setLockCount(true);
                    context.updateDocument(document);

                    // encrypted documents that are not locked get a crypto service from the storage
                    CryptoService cryptoService = null;
                    if (document.isEncryptionSet() && !document.isFileLocked())
                    {
                        CmisStorage repository = context.getStorage();
                        if (repository != null)
                        {
                            cryptoService = repository.getSession().createRequest(document, tag);
                        }
                    }

                    context.getCacheManager().prepareTempFile(this, document, localFile, keepOpen, warnOnUnsaved, autoClose, silent, cryptoService, tag);
                }
            }
            catch (Exception e)
            {
                LOG.error(e, e);

                if (document != null)
                {
                    document.setLockCount(false);
                }
                context.updateDocument(document);

                getClient().addPendingMessage(new Alert(Alert.ErrorKind.File, e));
                getClient().dismissErrorDialogs();
            }
        }
        finally
        {
            // This runs on success and failure, so the tag is always ended once execute returns.
            Telemetry.ensureInitialized();
            Telemetry.end(tag);
        }
        return true;
    }

    /**
     * The toast names the document, else the local file, else uses an empty string.
     */
    @Override
    public void onDiscard()
    {
        DocumentItem document = getDocument();
        String message = getClient().getString(ResourceIds.StringResources.StrChangesCannotBeSaved);
        getClient().showToast(MessageFormat.format(message, document != null ? document.getName2() : (localFile != null ? localFile.getName() : "")), -1, Toast.LENGTH_LONG);            
    }

    protected DocumentItem getDocument()
    {
        return document;
    }

    /**
     * Adds nothing to the inherited reset.
     */
    @Override
    protected void reset2()
    {
        super.reset2();
    }

    /**
     * Releases the lock taken in execute and asks the user, through a dialog for this document,
     * how to proceed when the file is not cached.
     */
    @Override
    public void onNotCached()
    {
        DocumentItem document = getDocument();
        document.setLockCount(false);
        context.updateDocument(document);

        getClient().showDialog(new OpenLocalOrRefreshDialog(document));
    }

    /**
     * Deferred last step of an open: both execute and run pass the stored values to the owner's
     * saveFile with removeLock set, so a subclass's saveFile override is what actually runs.
     */
    protected static class OnFinishedJob extends ClientJob implements Runnable
    {
        public OnFinishedJob(FileOpenJob owner, File file, MimeType listener, String name, boolean saveOnDone, boolean notifyUser)
        {
            super("OnFinishedJob_" + owner.getTag());
            this.owner = owner;
            this.file = file;
            this.listener = listener;
            this.name = name;
            this.saveOnDone = saveOnDone;
            this.notifyUser = notifyUser;
        }

        @Override
        public boolean execute() throws RepositoryException, InterruptedException
        {
            super.execute();
            run();
            return true;
        }
        
        @Override
        public void run()
        {
            owner.saveFile(file, listener, name, saveOnDone, notifyUser, true);
        }

        private final FileOpenJob owner;
        private final File file;
        private final MimeType listener;
        private final String name;
        private final boolean saveOnDone;
        private final boolean notifyUser;
    }

    protected final File localFile;
    protected final Session context;
    protected final byte[] encryptionKey;
    protected DocumentItem document;
    protected final boolean keepOpen;
    protected final boolean warnOnUnsaved;
    /**
     * Unlike the other flags, not final.
     */
    protected boolean autoClose;
    protected final boolean silent;
    protected final boolean readOnly;
}
