/*
 * Fetches pending invitations for each entry of a session and replaces the owner's invitation list
 * when the combined answer differs from it. execute clears the owner's pending list and requests
 * template 0 for each CmisEntry. Each JSON body goes through processInvitations and
 * processInvitation into addPendingInvitation, and swapPending then publishes the result. Owner
 * and session are held weakly, and the owner's requesting flag is set while the fetch runs. Each
 * run that passes the early checks fires one RequestInvitation event, and getDelay2 decides
 * whether the job schedules itself again.
 */
package com.talrania.android.utils.webservice.messages;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.atom.WorkspaceParser;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.job.BaseJob;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.RequestEvent.RequestType;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestInvitationsTask extends BaseJob {

    /**
     * Reference to the owning list.
     */
    protected final WeakReference<InvitationList> ownerRef;
    private final WeakReference<CmisStorage> sessionRef;

    /**
     * Parameters.
     */
    private final boolean accept;
    private final boolean notify;
    private final String issuer;
    /**
     * Holds the trace bytes for the parent trace; the field is not final because
     * ThrottledRequestInvitationsTask replaces them just before execute logs them.
     */
    protected byte[] responseBytes;

    /**
     * Constructs an instance of the {@link RequestInvitationsTask}.
     *
     * @param session Session.
     * @param accept  Passed on with the request event.
     * @param notify  Passed on with the request event.
     * @param issuer  Message.
     * @param empty   Parent trace id.
     */
    protected RequestInvitationsTask(final InvitationList owner, final CmisStorage session, final boolean accept, final boolean notify,
                                     final String issuer, final long empty) {

        super(RequestInvitationsTask.class.getSimpleName());
        this.ownerRef = new WeakReference<InvitationList>(owner);
        this.sessionRef = new WeakReference<CmisStorage>(session);
        this.accept = accept;
        this.notify = notify;
        this.issuer = issuer;
        Telemetry.ensureInitialized();
        responseBytes = Telemetry.readBytes(empty);
    }

    private Date parseDate(final Object value) throws ParseException {

        // A missing time becomes the current time. A value that does not match the workspace date
        // format throws ParseException, which processInvitation logs before skipping that
        // invitation.
        return value == null ? new Date() : WorkspaceParser.createDateFormat().parse(value.toString());
    }

    private boolean processInvitations(final InvitationList owner, final String storeId, final String response) throws JSONException {

        final JSONObject json = new JSONObject(response);
        boolean updated = false;

        if (json != null) {

            // The key may hold an array of invitations or a single object. An empty array falls to
            // the else branch, where optJSONObject finds no object, so nothing is added.
            final JSONArray pending = json.optJSONArray("pendinginvitations");
            if (pending != null && pending.length() > 0) {

                final int length = pending.length();

                JSONObject data;
                for (int n = 0; n < length; n++) {

                    data = pending.optJSONObject(n);

                    if (data != null) {

                        if (processInvitation(owner, storeId, data)) {
                            updated = true;
                        }
                    }
                }
            } else {
                final JSONObject data = json.optJSONObject("pendinginvitations");
                if (data != null) {

                    if (processInvitation(owner, storeId, data)) {
                        updated = true;
                    }
                }
            }
        }
        return updated;
    }

    private boolean processInvitation(final InvitationList owner, final String storeId, final JSONObject data) {

        boolean updated = false;
        // Only objaddress is required; a missing objname or issuer becomes an empty string.
        final Object identifier = data.opt("objaddress");
        final Object title = data.opt("objname");
        final Object issuer = data.opt("issuer");
        final Object timestamp = data.opt("invitationtime");

        try {
            if (identifier != null) {

                // addPendingInvitation returns false for an entry already in the pending list, so
                // a duplicate within one run does not count as an update.
                if (owner.addPendingInvitation(new TeamRoomEntry(//
                        storeId, identifier.toString(), //
                        title != null ? title.toString() : "", //
                        issuer != null ? issuer.toString() : "", //
                        parseDate(timestamp)))) {

                    updated = true;
                }
            }

        } catch (final ParseException e) {
            ErrorLogger.log(e);
        }
        return updated;
    }

    @Override
    public boolean execute() throws RepositoryException, InterruptedException {

        super.execute();
        final InvitationList owner = ownerRef.get();
        final CmisStorage session = sessionRef.get();

        // Either referent may have been collected; the job is then cancelled and returns true
        // without firing any event.
        if (session == null || owner == null) {

            cancel();
            return true;
        } else if (session.isActive()) {

            // When isActive is true the run ends at once, with no request, no event and no new
            // delay.
            return true;
        }

        Throwable error = null;
        boolean updated = false;
        Telemetry.ensureInitialized();
        final long traceId = Telemetry.logBytes(0, responseBytes);
        final EventLogger logger = getStore().getFunction();

        try {
            try {

                logger.logWithArgs(traceId, 1050L, (byte) 50, (byte) 1, getClass().getSimpleName());

                owner.setRequesting(true);

                final Map<String, String> headers = new HashMap<String, String>(10);
                if (session.getConfig().getExtraHeaders() != null) {

                    headers.putAll(session.getConfig().getExtraHeaders());
                }
                headers.put("Cache-Control", "no-store,no-cache");

                // Clearing first means the pending list holds only the entries collected in this
                // run when swapPending compares it with the current list.
                owner.clearPending();

                for (final CmisEntry entry : session) {
                    // A failure for one entry is logged and the loop goes on to the next entry, so
                    // one failing entry does not block the others.
                    try {

                        final String url = owner.formatTemplate(0, 0, session, entry);
                        final DownloadResponse response = session.getConfig().getTransport().fetchUrlString(url, headers, traceId);

                        if (response.isCached()) {
                            processInvitations(owner, entry.getId2(), response.getEncoding());
                        }
                    } catch (final JSONException e) {
                        ErrorLogger.log(e);
                        error = e;
                    } catch (final HttpException e) {
                        ErrorLogger.log(e);

                        // A timeout does not become the event's error. With no repeat interval it
                        // ends the run early; the finally block still fires an event with updated
                        // false, and swapPending is skipped.
                        if (!e.isRequestTimeout()) {

                            error = e;
                        } else if (getDelay2() <= 0 && !isCancelled()) {

                            // timed out without a repeat interval: retry the whole request later
                            setDelay(600000L);
                            return false;
                        }
                    }
                }

                // Replaces the owner's list only when the pending list differs from it in either
                // direction, and records the sync time either way.
                updated = owner.swapPending();
            } catch (final Throwable e) {

                ErrorLogger.logWithCause(e, e);
                error = e;
                // Returning here skips the delay check below, so a thrown failure stops this job
                // from repeating.
                return true;
            }
        } finally {

            owner.setRequesting(false);
            // The event is fired from finally, so early returns from the loop or from the catch
            // still report the run.
            owner.fireEvent(new RequestEvent(owner, RequestType.RequestInvitation, error, null, issuer, accept,
                    updated, notify, traceId), traceId);
            logger.log(traceId, 1050L, (byte) 50, (byte) 2);
            Telemetry.ensureInitialized();
            Telemetry.end(traceId);
        }

        // The base getDelay2 returns -1, so only a subclass with a positive interval repeats.
        // Example: an interval of 30000 gives setDelay(30000) and returns false when error is
        // null; with an error the delay is set but true is returned.
        if (getDelay2() > 0 && !isCancelled()) {
            setDelay(getDelay2());
            if (error == null) {
                return false;
            }
        }
        return true;
    }

    protected int getDelay2() {

        return -1;
    }
}
