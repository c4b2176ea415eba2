package com.talrania.android.utils.webservice.messages;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisStorage;

/**
 * Requests invitations within its own trace and repeats with the owner's interval.
 */
public class ThrottledRequestInvitationsTask extends RequestInvitationsTask {

    /**
     * Constructs an instance of the {@link ThrottledRequestInvitationsTask}.
     *
     * @param session Session.
     * @param accept  Passed on with the request event.
     * @param notify  Passed on with the request event.
     * @param message Message.
     * @param empty   Parent trace id.
     */
    protected ThrottledRequestInvitationsTask(final InvitationList owner, final CmisStorage session, final boolean accept, final boolean notify,
                                              final String message, final long empty) {

        super(owner, session, accept, notify, message, empty);
    }

    @Override
    public boolean execute() throws RepositoryException, InterruptedException {

        // Every run, including each repetition, gets its own trace.
        final EventLogger logger = getStore().getInvitation();
        final long traceId = Telemetry.logText(0, getStore().getCurrentUser());

        try {
            logger.logWithArgs(traceId, 1001L, (byte) 50, (byte) 1);
            Telemetry.ensureInitialized();
            // Must come before super.execute, which opens its trace from responseBytes. It
            // replaces the bytes read from the caller's trace at construction.
            responseBytes = Telemetry.readBytes(traceId);
            return super.execute();
        } finally {
            // Runs when super.execute throws or returns false, so each run's trace is ended.
            logger.log(traceId, 1001L, (byte) 50, (byte) 2);
            Telemetry.end(traceId);
        }
    }

    @Override
    protected int getDelay2() {

        int delay = super.getDelay2();
        final InvitationList owner = ownerRef.get();

        if (owner != null) {

            // With no owner the value stays -1. execute cancels in that case anyway.
            delay = owner.getMaxSize();
        }
        return delay;
    }
}
