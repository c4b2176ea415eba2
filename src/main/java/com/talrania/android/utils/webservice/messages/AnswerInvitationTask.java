/*
 * Sends the accept or decline answer for one pending invitation as a background job and reports
 * the outcome. The constructor captures trace bytes from the caller's trace, and execute opens its
 * own trace from them. It then builds the answer URL from the owner's templates, fetches it
 * through the session's transport and checks any returned JSON for an API error. The finally block
 * drops the invitation from the owner when no error was recorded, fires one RequestEvent to the
 * owner and then to the optional listener, and ends the trace.
 */
package com.talrania.android.utils.webservice.messages;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.job.BaseJob;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.RequestEvent.RequestType;
import com.talrania.android.utils.webservice.ResultListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AnswerInvitationTask extends BaseJob {

    private final InvitationList owner;
    private final CmisStorage session;
    private final TeamRoomEntry invitation;
    private final boolean accept;
    private final String sender;
    protected final byte[] token;

    private final ResultListener listener;

    /**
     * Constructs an instance of the {@link AnswerInvitationTask}.
     *
     * @param session    Session.
     * @param invitation The invitation.
     * @param accept     True on accept, otherwise - decline.
     * @param sender     Message.
     */
    protected AnswerInvitationTask(final InvitationList owner, final CmisStorage session, final TeamRoomEntry invitation, final boolean accept,
                                   final String sender, final long parentTraceId, final ResultListener listener) {

        // Adding the team room to the job name keeps the names of answers for different rooms
        // apart.
        super(AnswerInvitationTask.class.getSimpleName() + "_" + invitation.getTeamRoom());
        this.owner = owner;
        this.session = session;
        this.invitation = invitation;
        this.accept = accept;
        this.sender = sender;
        Telemetry.ensureInitialized();
        // The bytes for the parent trace are read at construction so that execute can open a child
        // trace from them with Telemetry.logBytes.
        token = Telemetry.readBytes(parentTraceId);
        this.listener = listener;
    }

    @Override
    public boolean execute() throws RepositoryException, InterruptedException {

        super.execute();
        Telemetry.ensureInitialized();
        final long traceId = Telemetry.logBytes(0, token);
        Throwable error = null;

        try {
            // When isActive reports true, no request is sent; the HttpException with code 2001
            // goes to the HttpException handler below, so it still ends up as the event's error.
            if (session.isActive()) {
                throw new HttpException(2001, null);
            }

            // Configured extra headers are copied first, and Cache-Control is put afterwards so it
            // replaces any configured value for that key.
            final Map<String, String> headers = new HashMap<String, String>(10);
            if (session.getConfig().getExtraHeaders() != null) {

                headers.putAll(session.getConfig().getExtraHeaders());
            }
            headers.put("Cache-Control", "no-store,no-cache");

            // The template id is 2 for accept and 1 for decline; the owner's formatTemplate
            // ignores the user index passed in and always formats for index 0.
            final String url =
                    owner.formatTemplate(0, accept ? 2 : 1, session, session.findById(invitation.getUser()), invitation.getTeamRoom());
            final DownloadResponse response = session.getConfig().getTransport().fetchUrlString(url, headers, traceId);

            // The body is parsed only when isCached is true; otherwise error stays null and the
            // answer is treated as a success.
            if (response.isCached()) {
                final JSONObject data = new JSONObject(response.getEncoding());

                final ApiErrorException apiError = ApiErrorException.fromJson(data);
                // When fromJson returns null, error stays null, so a JSON body without an API
                // error counts as success.
                error = apiError;

                if (apiError != null) {
                    ErrorLogger.log(apiError);
                }
            }
        } catch (final HttpException e) {

            ErrorLogger.log(e);
            error = e;
        } catch (final Throwable e) {

            ErrorLogger.logWithCause(e, e);
            error = e;
        } finally {

            // This runs on every path out of the try block, so each execution that reaches it
            // reports exactly one event, first to the owner and then to the listener.
            final RequestEvent event =
                    new RequestEvent(owner, RequestType.AnswerInvitation, error, invitation, sender, false, accept, false, traceId);
            if (error == null) {
                // after success, we have to remove the pending invitation
                owner.removeInvitation(invitation);
            }

            owner.fireEvent(event, traceId);
            if (listener != null) {
                listener.onResult(event);
            }
            Telemetry.ensureInitialized();
            Telemetry.end(traceId);
        }
        return true;
    }
}
