package com.talrania.android.utils.webservice.messages;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.bridge.ServiceRegistry;
import com.talrania.android.utils.cmis.UrlTemplate;
import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.SparseMap;
import com.talrania.android.utils.helper.ViewUtils;
import com.talrania.android.utils.webservice.CertificateSource;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.RequestEvent.RequestType;
import com.talrania.android.utils.webservice.ResultListener;
import com.talrania.android.utils.webservice.WebServiceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Requests fill the pending list through addPendingInvitation, and swapPending then replaces the
 * visible invitations with it. Both lists are guarded by lock.
 */
public abstract class InvitationList extends WebServiceManager implements Iterable<TeamRoomEntry> {

    /**
     * Timestamp in ms when the pending list was last taken over.
     */
    protected long lastSyncTime = 0;

    /**
     * List of {@link TeamRoomEntry}s.
     */
    private final List<TeamRoomEntry> invitations = new ArrayList<TeamRoomEntry>(10);

    /**
     * List of {@link TeamRoomEntry}s collected during a request.
     */
    private final List<TeamRoomEntry> pendingInvitations = new ArrayList<TeamRoomEntry>(10);

    /**
     * Synchronization for internal invitations.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Returned by getMaxSize. ThrottledRequestInvitationsTask uses it as the delay before it runs
     * again, and a value of 0 or less stops the repetition.
     */
    private final int maxSize;

    /**
     * Set only through setActiveRequest and cleared by clearListeners. While it is non-null,
     * startRequest returns it and schedules nothing.
     */
    private TeamRoomPolicy activeRequest = null;

    /**
     * Set and reset by RequestInvitationsTask around its downloads. It is not guarded by lock.
     */
    private boolean inProgress = false;

    /**
     * Constructs an instance of the {@link InvitationList}.
     *
     * @param urlTemplates     URL templates.
     * @param maxSize          Repeat interval used by throttled requests.
     * @param rawTextTemplates Raw text templates.
     */
    protected InvitationList(final SparseMap<UrlTemplate> urlTemplates, final int maxSize, final SparseMap<UrlTemplate.RawText> rawTextTemplates) {

        super(urlTemplates, rawTextTemplates);
        this.maxSize = maxSize;
    }

    /**
     * Matches with equals, so the comparison is exact and case-sensitive. The first match wins,
     * and null is returned when nothing matches.
     */
    public TeamRoomEntry findInvitation(final String teamRoom) {
        lock.lock();
        try {
            for (final TeamRoomEntry team : invitations) {
                if (team.getTeamRoom().equals(teamRoom)) {
                    return team;
                }
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    /***
     * Returns the active {@link TeamRoomPolicy}; if there is none, schedules a task to load it and returns null.
     */
    public TeamRoomPolicy startRequest(final CertificateSource webSource, final String team, final long parentTraceId, final ResultListener listener) {

        // Without a store nothing is scheduled and null is returned. The scheduled task reports
        // only through listener, so callers keep getting null until setActiveRequest is called.
        if (activeRequest != null) {

            return activeRequest;
        } else if (webSource.getStore() != null) {

            final TeamRoomBaseInfoTask webTask =
                    new TeamRoomBaseInfoTask(this, webSource.getStore(), team, parentTraceId, listener);
            webSource.checkAccess(webTask, parentTraceId);
        }
        return null;
    }

    @Override
    protected String getTag() {

        return "";
    }

    /***
     * Formats the template, always for the default user.
     */
    @Override
    protected String formatTemplate(final int userIdx, final int id, CmisStorage store, CmisEntry uri, final Object... args) {

        // userIdx is ignored, so every template is formatted for user 0.
        return super.formatTemplate(0, id, store, uri, args);
    }

    /**
     * Remove invitation from the pool.
     *
     * @param entry Entry.
     */
    protected void removeInvitation(final TeamRoomEntry entry) {

        lock.lock();
        try {
            // Removes the first entry equal to entry. Nothing happens when it is absent.
            invitations.remove(entry);
        } finally {
            lock.unlock();
        }
    }

    protected void setActiveRequest(final TeamRoomPolicy policy) {

        activeRequest = policy;
    }

    /**
     * Sends an manual synchronization request to refresh the list of entries.
     *
     * @param webSource Web source.
     */
    public void refreshInvitations(final CertificateSource webSource) {

        // Without a store no task runs and no trace is opened.
        if (webSource.getStore() != null) {

            final EventLogger logger = getSettings().getInvitation();
            // A fresh trace for this call. The task's constructor reads its bytes before the
            // finally below ends it.
            final long traceId = Telemetry.logText(0, getSettings().getCurrentUser());

            try {
                logger.logWithArgs(traceId, 1001L, (byte) 50, (byte) 1);
                final ThrottledRequestInvitationsTask webTask =
                        new ThrottledRequestInvitationsTask(this, webSource.getStore(), true, false, null, traceId);
                webSource.checkAccess(webTask, traceId);
            } finally {
                // Runs even if checkAccess throws, so every opened trace is ended.
                logger.log(traceId, 1001L, (byte) 50, (byte) 2);
                Telemetry.end(traceId);
            }
        }
    }

    /**
     * Sends an invitation for the team room to the list of recipients.
     *
     * @param webSource  Web source.
     * @param teamRoom   Team Room.
     * @param message    Message.
     * @param recipients Recipients.
     */
    public void sendTeamInvitations(final CertificateSource webSource, final String teamRoom, final String teamRoomName,
                                    final String message, final String teamRoomDescription, final List<MessageDetails.Recipient> recipients, final String taskUri,
                                    final long parentTraceId, final ResultListener listener) {

        // teamRoom, message and teamRoomDescription may be null. Without a teamRoomName or with no
        // recipients the call does nothing, and listener is never called.
        if (webSource.getStore() != null && teamRoomName != null && recipients != null && !recipients.isEmpty()) {

            final TeamRoomInviteTask webTask =
                    new TeamRoomInviteTask(this, webSource.getStore(), teamRoom, teamRoomName, message, teamRoomDescription,
                            recipients, taskUri, parentTraceId, listener);
            webSource.checkAccess(webTask, parentTraceId);
        }
    }

    /**
     * Creates a team room in the given folder.
     *
     * @param webSource  Web source.
     * @param parent     Parent folder.
     * @param teamRoomId Name of the team room.
     * @param message    Message.
     */
    public void createTeamRoom(final CertificateSource webSource, final CmisFolder parent,
                               final String teamRoomId, final TeamRoomPolicy.TeamRoomSecurityLevel securityLevel, final TeamRoomPolicy.TeamRoomPolicyGroup securityPolicy,
                               final String message, final long parentTraceId, final ResultListener listener) {

        if (webSource.getStore() != null) {

            final CreateTeamRoomTask webTask =
                    new CreateTeamRoomTask(this, webSource.getStore(), parent, securityLevel, securityPolicy,
                            teamRoomId, message, parentTraceId, listener);
            webSource.checkAccess(webTask, parentTraceId);
        }
    }

    /**
     * Join the team room.
     *
     * @param webSource  Web source.
     * @param teamRoom   Team room.
     * @param identifier Identifier.
     * @param message    Message.
     */
    public void joinRoom(final CertificateSource webSource, final String teamRoom, final String identifier,
                         final String message, final long parentTraceId, final ResultListener listener) {

        // Without an identifier nothing is scheduled, and listener is never called.
        if (webSource.getStore() != null && identifier != null) {

            final TeamRoomInfoTask webTask =
                    new TeamRoomInfoTask(this, webSource.getStore(), teamRoom, identifier, message, parentTraceId, listener);
            webSource.checkAccess(webTask, parentTraceId);
        }
    }

    /**
     * Answers to the invitation with decline/accept.
     *
     * @param webSource  Documents store.
     * @param invitation The invitation.
     * @param accept     True on accept, otherwise - decline.
     * @param message    Message.
     */
    public void answerInvitation(final CertificateSource webSource, final TeamRoomEntry invitation, final boolean accept,
                                 final String message, final long parentTraceId, final ResultListener listener) {

        // invitation must not be null, because the task's constructor reads its team room.
        if (webSource.getStore() != null) {

            final AnswerInvitationTask webTask =
                    new AnswerInvitationTask(this, webSource.getStore(), invitation, accept, message, parentTraceId, listener);
            webSource.checkAccess(webTask, parentTraceId);
        }
    }

    /**
     * Requests invitations from the server
     *
     * @param webSource Web source.
     * @param accept    If true requests right away, otherwise only when the last sync is old enough.
     * @param notify    Passed on with the request event.
     * @param message   Message.
     */
    public void requestInvitations(final CertificateSource webSource, final boolean accept, final boolean notify,
                                   final String message) {

        if (webSource.getStore() != null) {

            // An accepted request goes out at once through checkAccessInRange with 2000L, ignoring
            // the throttle below.
            if (accept) {

                final EventLogger logger = getSettings().getInvitation();
                final long traceId = Telemetry.logText(0, getSettings().getCurrentUser());

                try {
                    logger.logWithArgs(traceId, 1001L, (byte) 50, (byte) 1);
                    final RequestInvitationsTask webTask =
                            new RequestInvitationsTask(this, webSource.getStore(), accept, notify, message, traceId);
                    webSource.checkAccessInRange(webTask, 2000L, traceId);
                } finally {
                    logger.log(traceId, 1001L, (byte) 50, (byte) 2);
                    Telemetry.end(traceId);
                }
            } else if (lastSyncTime + ViewUtils.minRefreshTimeout < System.currentTimeMillis()) {

                final EventLogger logger = getSettings().getInvitation();
                final long traceId = Telemetry.logText(0, getSettings().getCurrentUser());

                try {
                    logger.logWithArgs(traceId, 1001L, (byte) 50, (byte) 1);
                    final RequestInvitationsTask webTask =
                            new RequestInvitationsTask(this, webSource.getStore(), accept, notify, message, traceId);
                    webSource.checkAccess(webTask, traceId);
                } finally {
                    logger.log(traceId, 1001L, (byte) 50, (byte) 2);
                    Telemetry.end(traceId);
                }
            } else {

                // A request that comes too soon still gets an answer. The event has no error,
                // updated is false and the trace id is 0, so listeners are not left waiting.
                fireEvent(new RequestEvent(this, RequestType.RequestInvitation, null, null, null,
                        accept, false, notify, 0L), 0L);
            }
        }
    }

    @Override
    protected void fireEvent(final RequestEvent event, final long parentTraceId) {

        super.fireEvent(event, parentTraceId);
    }

    protected void setRequesting(final boolean requesting) {

        inProgress = requesting;
    }

    protected ServiceRegistry getSettings() {

        return getApp().getStatsManager();
    }

    /**
     * Adds a {@link TeamRoomEntry} to the pending list unless it is already there.
     *
     * @param team Entry.
     */
    protected boolean addPendingInvitation(final TeamRoomEntry team) {

        lock.lock();
        try {
            // Duplicates are judged by TeamRoomEntry.equals. A duplicate returns false so the
            // caller does not count it as an update.
            if (pendingInvitations.contains(team)) {
                return false;
            }
            return pendingInvitations.add(team);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int getListenerCount() {

        lock.lock();
        try {
            // This count is the number of invitations.
            return invitations.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void clearListeners() {

        // Empties invitations and drops activeRequest. The pending list and lastSyncTime stay as
        // they are.
        super.clearListeners();
        lock.lock();
        try {
            invitations.clear();
        } finally {
            lock.unlock();
        }
        activeRequest = null;
    }

    public boolean isCached() {

        return templateRegistry.valueAt(4) != null;
    }

    protected int getMaxSize() {

        return maxSize;
    }

    public boolean isRequesting() {

        return inProgress;
    }

    /**
     * Returns the first invitation.
     *
     * @return Invitation.
     */
    public TeamRoomEntry getFirst() {

        lock.lock();
        try {
            // Returns null when the list is empty.
            if (invitations.isEmpty()) {
                return null;
            }
            return invitations.get(0);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Iterator<TeamRoomEntry> iterator() {

        final List<TeamRoomEntry> local;
        lock.lock();
        try {
            // Iterates over a snapshot taken under lock. Later swaps do not affect it, and
            // removing through the iterator changes only the copy.
            local = new ArrayList<TeamRoomEntry>(invitations);
        } finally {
            lock.unlock();
        }
        return local.iterator();
    }

    public boolean hasNoInvitations() {

        lock.lock();
        try {
            return invitations.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    /***
     * Clear pending entries list.
     */
    protected void clearPending() {

        lock.lock();
        try {
            pendingInvitations.clear();
        } finally {
            lock.unlock();
        }
    }

    /***
     * Clears existing invitations and copies entries from the pending list.
     */
    protected boolean swapPending() {

        lock.lock();
        try {
            boolean result = false;
            // This compares the lists as sets, so order and duplicate counts are ignored. For
            // example, [A, B] against [B, A] counts as unchanged: the old order is kept and false
            // is returned. An empty pending list clears a non-empty list.
            if (!invitations.containsAll(pendingInvitations) || !pendingInvitations.containsAll(invitations)) {

                invitations.clear();
                invitations.addAll(pendingInvitations); // no need to check for == null
                result = true;
            }
            // Updated on every swap, which restarts the throttle in requestInvitations.
            lastSyncTime = System.currentTimeMillis();
            return result;
        } finally {
            lock.unlock();
        }
    }
}
