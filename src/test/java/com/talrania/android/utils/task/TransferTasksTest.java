/*
 * Feeds an UploadJob2 into a TransferManager and checks the task it is tracked by. Enqueueing
 * returns the task, progress events move its state and carry any failure, aborting the task
 * cancels the job, and a silent job is not tracked. Each test gets a fresh manager and job from
 * setUp, so tasks and observers do not carry over between tests.
 */
package com.talrania.android.utils.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talrania.android.utils.UtilsHostApp;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cache.job.UploadJob2;
import com.talrania.android.utils.cmis.CmisConnection;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.cmis.event.ProgressEvent;
import com.talrania.android.utils.xml.DefaultXmlParserFactory;

import java.io.File;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Upload transfers as the transfer manager keeps them: an upload job becomes a local task, its
 * progress events move the task, a failure is kept on it, and aborting cancels the job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UtilsHostApp.class)
public class TransferTasksTest {
    /**
     * The service address used both to register the module loggers and for the storage's
     * connection.
     */
    static final String BASE = "http://127.0.0.1:8080/cmis/atom/docs";

    private CmisStorage storage;
    private TransferManager transfers;
    private UploadJob2 upload;

    @Before
    public void setUp() throws Exception {
        // the module loggers the jobs report to, as the app's login sets them up
        new ServiceRegistry() {
            {
                // The registration runs in the constructor of this anonymous subclass; the object
                // itself is not kept.
                connect(BASE, "user");
            }
        };
        // The connection is built with no HTTP client.
        storage = new CmisStorage(new CmisConnection(null, new URL(BASE), false, false), BASE, new DefaultXmlParserFactory(), null);
        transfers = new TransferManager(1000, 2, null);
        CmisFolder folder = new CmisFolder("docs", "Reports", "/Reports");
        DocumentItem document = new DocumentItem("docs", "/Reports", "text/plain", "plan.txt", "plan.txt", "first plan".getBytes());
        // The upload's local file; isUploadFile is later checked against this path and a different
        // one.
        upload = new UploadJob2(storage, folder, document, "plan.txt", new File("/tmp/plan.upload"), 0, false, null, 0L, null);
    }

    @Test
    public void uploadBecomesALocalTaskThatFollowsItsProgress() {
        Object queued = transfers.enqueue(upload);
        assertTrue(queued instanceof Task.LocalTask);
        Task task = (Task) queued;
        assertSame(task, transfers.findTaskForJob(upload));
        assertTrue(task.isLocal());
        assertTrue(upload.isUploadFile(new File("/tmp/plan.upload")));
        assertFalse(upload.isUploadFile(new File("/tmp/other.upload")));

        // The event's second argument becomes the task's state: 40 here.
        transfers.onEvent(new ProgressEvent(upload, 40, 0, 0L, 0L));
        assertEquals(40, task.getState());
        assertFalse(task.isComplete());
        assertNull(task.getError());

        // a failed upload keeps its cause on the task
        RepositoryException failure = new RepositoryException(upload);
        // A failure event still updates the state, from 40 to 60, and attaches the exception to
        // the task.
        transfers.onEvent(new ProgressEvent(upload, 60, 0, 0L, 0L, failure));
        assertSame(failure, task.getError());
        assertEquals(60, task.getState());
    }

    @Test
    public void progressKeepsTheSpeedAndReportsOncePerFreshnessPeriod() {
        // A one-element array, so the anonymous observer can count into a local.
        final int[] reports = {0};
        transfers.addObserver(new TransferObserver() {
            @Override
            public void onTaskChanged(TransferManager manager, Task changed) {
                reports[0]++;
            }

            @Override
            public void onDirectoryChanged(TransferManager manager, SyncRequest request) {
            }
        });
        Task task = (Task) transfers.enqueue(upload);
        // Two progress steps with the same 3072 leave 3072 as the value getAttempts reports, the 3
        // KB/s the comment below names.
        transfers.onEvent(new ProgressEvent(upload, 40, 3072, 1000L, 400L));
        transfers.onEvent(new ProgressEvent(upload, 50, 3072, 1000L, 500L));
        // the speed the progress dialog and notifications show (3 KB/s)
        assertEquals(3072, task.getAttempts());
        // only the new task is reported within the freshness period, not each progress step
        assertEquals(1, reports[0]);
    }

    @Test
    public void abortingTheTaskCancelsTheUpload() {
        Task task = (Task) transfers.enqueue(upload);
        // Aborting goes through the manager's task and reaches the job.
        task.abort();
        assertTrue(task.isCancelled());
        assertTrue(upload.isCancelled());
    }

    @Test
    public void silentJobsAreNotTracked() {
        // A silent job makes enqueue return null and leaves the queue empty.
        upload.setSilent(true);
        assertNull(transfers.enqueue(upload));
        assertTrue(transfers.isTaskQueueEmpty());
    }
}
