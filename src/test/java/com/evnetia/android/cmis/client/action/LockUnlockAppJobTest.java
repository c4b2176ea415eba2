package com.evnetia.android.cmis.client.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrania.android.utils.cmis.document.CmisEntry;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Locking a document (the first step of "edit in") and unlocking it, as the entry menu runs them. */
@RunWith(RobolectricTestRunner.class)
public class LockUnlockAppJobTest extends StandInSession {

    private void run(Class<? extends Action> type, CmisEntry entry) throws Exception {
        ActionRegistry registry = config.getActionRegistry();
        Action action = registry.findActionByClass(type);
        assertTrue(type.getSimpleName(), action != null && ActionRegistry.isActionEnabled(action, host(), storage, reports, entry));
        registry.execute(host(), action.getUid(), storage, reports, entry, 0);
    }

    /** Whether the stand-in names a lock holder in the document's own entry. */
    private boolean lockedOnServer(CmisEntry entry) throws Exception {
        HttpURLConnection c = (HttpURLConnection) entry.getSelfUrl().openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("cmis:versionSeriesCheckedOutBy\"><cmis:value>");
        }
    }

    @Test
    public void lockHoldsTheDocumentAndUnlockFreesIt() throws Exception {
        CmisEntry plan = child(list(reports), "plan.txt");
        assertFalse(lockedOnServer(plan));
        run(EditInAction.class, plan);
        assertTrue(waitFor(() -> lockedOnServer(plan) && plan.isSessionWritable()));
        run(UnlockAction.class, plan);
        assertTrue(waitFor(() -> !lockedOnServer(plan) && !plan.isSessionWritable()));
    }
}

