/*
 * Creates a team room under a parent folder as a background job and reports the result. The URL
 * comes from owner template 4, filled with the folder, the room name, the folder id and the
 * security settings, and is fetched through the session's transport. A returned JSON body is
 * checked for an API error and is otherwise parsed into a TeamRoomResult. The finally block fires
 * one RequestEvent to the owner and then to the optional listener, and ends the trace opened from
 * the caller's trace bytes.
 */
package com.talrania.android.utils.webservice.messages;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisFolder;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.job.BaseJob;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.RequestEvent.RequestType;
import com.talrania.android.utils.webservice.ResultListener;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTeamRoomTask extends BaseJob {

    private final InvitationList owner;
    private final CmisStorage session;
    private final CmisFolder folder;
    private final TeamRoomPolicy.TeamRoomSecurityLevel securityLevel;
    private final TeamRoomPolicy.TeamRoomPolicyGroup policyGroup;
    private final String roomName;
    private final String subject;
    protected final byte[] token;

    private final ResultListener listener;

    /**
     * Constructs an instance of the {@link CreateTeamRoomTask}.
     *
     * @param session        Session.
     * @param parent         Parent folder.
     * @param securityLevel  Security level.
     * @param securityPolicy Security policy.
     * @param name           Name of the team room.
     * @param message        Message.
     */
    public CreateTeamRoomTask(final InvitationList owner, final CmisStorage session, final CmisFolder parent,
            final TeamRoomPolicy.TeamRoomSecurityLevel securityLevel, final TeamRoomPolicy.TeamRoomPolicyGroup securityPolicy,
            final String name, final String message, final long parentTraceId, final ResultListener listener) {

        // The creation time in milliseconds makes each job name distinct unless two tasks are
        // created in the same millisecond.
        super(CreateTeamRoomTask.class.getSimpleName() + "_" + System.currentTimeMillis());
        this.owner = owner;
        this.session = session;
        this.folder = parent;
        this.securityLevel = securityLevel;
        this.policyGroup = securityPolicy;
        this.roomName = name;
        this.subject = message;
        Telemetry.ensureInitialized();
        // The bytes are captured at construction so that execute can open its trace as a child of
        // the caller's trace.
        token = Telemetry.readBytes(parentTraceId);
        this.listener = listener;
    }

    @Override
    public boolean execute() throws RepositoryException, InterruptedException {

        super.execute();
        Telemetry.ensureInitialized();
        final long traceId = Telemetry.logBytes(0, token);
        TeamRoomResult result = null;
        Throwable error = null;

        try {
            // The URL is built before the isActive check so the HttpException thrown there can
            // carry it; a null folder passes null as the folder id.
            final String url = owner.formatTemplate(0, 4, session,
                    folder, roomName, folder != null ? folder.getId2() : null, securityLevel, policyGroup);

            if (session.isActive()) {

                throw new HttpException(2001, new URL(url), "Storage is in offline mode");
            }

            final Map<String, String> headers = new HashMap<String, String>(10);
            if (session.getConfig().getExtraHeaders() != null) {

                headers.putAll(session.getConfig().getExtraHeaders());
            }
            headers.put("Cache-Control", "no-store,no-cache");

            final DownloadResponse response = session.getConfig().getTransport().fetchUrlString(url, headers, traceId);
            // Only a response whose isCached is true is parsed; when it is false, both result and
            // error stay null.
            if (response.isCached()) {

                final JSONObject data = new JSONObject(response.getEncoding());

                final ApiErrorException apiError = ApiErrorException.fromJson(data);
                error = apiError;

                if (apiError != null) {
                    ErrorLogger.log(apiError);
                } else {
                    // This is reached only when fromJson returned null, so result is set only when
                    // no API error was found.
                    result = TeamRoomResult.parse(folder, data);
                }
            }
        } catch (final JSONException e) {

            ErrorLogger.log(e);
            error = e;
        } catch (final HttpException e) {

            ErrorLogger.log(e);
            error = e;
        } catch (final Throwable e) {

            ErrorLogger.logWithCause(e, e);
            error = e;
        } finally {

            // On failure the event carries the parent folder instead of a result. On success it
            // carries the parsed result, which is null when the response was not parsed. Example:
            // an API error gives error=apiError and payload=folder.
            final RequestEvent event =
                    new RequestEvent(owner, RequestType.CreateTeamRoom, error, error != null ? folder : result, subject, false, true, false, traceId);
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
