/*
 * Runs a background job that posts an invitation to a team room for a list of recipients and
 * reports the outcome through a RequestEvent. execute formats the URL first and fails at once with
 * an HttpException when session.isActive() is true. Otherwise it builds a JSON body and posts it.
 * The reply is checked only for API errors, since nothing else is read from it. Unlike the fetch
 * tasks, every path fires the event, including the isActive() case, then calls the optional
 * listener, then ends the telemetry transaction.
 */
package com.talrania.android.utils.webservice.messages;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.job.BaseJob;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;

public class TeamRoomInviteTask extends BaseJob {

    private final InvitationList requests;
    private final CmisStorage session;
    private final String roomId;
    private final String teamRoom;
    private final String message;
    private final String subject;
    private final List<MessageDetails.Recipient> users;
    private final String roomName;
    private final ResultListener listener;
    protected final byte[] key;

    protected TeamRoomInviteTask(InvitationList requests,
                                 CmisStorage session,
                                 String roomId,
                                 String teamRoom,
                                 String message,
                                 String subject,
                                 List<MessageDetails.Recipient> users,
                                 String roomName,
                                 long transactionId,
                                 ResultListener listener) {
        super(TeamRoomInviteTask.class.getSimpleName() + '_' + System.currentTimeMillis());
        this.requests = requests;
        this.session = session;
        this.roomId = roomId;
        this.teamRoom = teamRoom;
        this.message = message;
        this.subject = subject;
        this.users = users;
        this.roomName = roomName;
        // Bytes kept from the caller's transaction id. execute passes them to logBytes to get the
        // id it uses.
        this.key = Telemetry.getInstance().readBytes(transactionId);
        this.listener = listener;
    }

    @Override
    public boolean execute() throws RepositoryException, InterruptedException {
        super.execute();
        Throwable errorResult = null;

        long transactionId = Telemetry.getInstance().logBytes(0, key);
        try {
            // Built before the isActive() check because the HttpException thrown there needs the
            // URL.
            String url = requests.formatTemplate(
                    0,
                    6,
                    session,
                    session.findById(roomId));

            // The thrown exception goes to the HttpException catch below, so callers get it as the
            // event's error and not as a thrown exception.
            if (session.isActive()) {
                throw new HttpException(
                        2001,
                        new URL(url),
                        "Storage is in offline mode");
            }

            Map<String, String> headers = new HashMap<>(10);
            if (session.getConfig().getExtraHeaders() != null) {
                headers.putAll(session.getConfig().getExtraHeaders());
            }
            headers.put("Cache-Control", "no-store,no-cache");

            JSONObject body = new JSONObject();
            JSONArray recipients = new JSONArray();
            // Recipients keep their list order. An empty list sends an empty "users" array, and a
            // null list throws, which the Throwable catch reports.
            for (int ii = 0, len = users.size(); ii < len; ii++) {
                recipients.put(ii, users.get(ii).toJson());
            }
            body.put("teamroom", teamRoom);
            body.put("users", recipients);
            // Subject and message are left out of the body when null, not sent as JSON null.
            if (subject != null) {
                body.put("subject", subject);
            }
            if (message != null) {
                body.put("message", message);
            }

            // Posted as JSON through fetchString, unlike the GET used by the other tasks.
            DownloadResponse download = session.getConfig().getTransport().fetchString(
                    url,
                    body.toString(),
                    "application/json",
                    headers,
                    transactionId);
            // Only error detection is done. A successful reply leaves errorResult null, and the
            // event's result is the teamRoom value, not parsed data.
            if (download.isCached()) {
                JSONObject messages = new JSONObject(download.getEncoding());
                if (messages != null) {
                    ApiErrorException apiError = ApiErrorException.fromJson(messages);
                    errorResult = apiError;
                    if (apiError != null) {
                        ErrorLogger.log(apiError);
                    }
                }
            }
        } catch (HttpException e) {
            ErrorLogger.log(e);
            errorResult = e;
        } catch (Throwable e) {
            ErrorLogger.logWithCause(e, e);
            errorResult = e;
        } finally {
            // The event carries teamRoom as its result and roomName as its label.
            RequestEvent event = new RequestEvent(
                    requests,
                    RequestEvent.RequestType.Invite,
                    errorResult,
                    teamRoom,
                    roomName,
                    false,
                    true,
                    false,
                    transactionId);
            requests.fireEvent(event, transactionId);
            if (listener != null) {
                listener.onResult(event);
            }
            // Ends the transaction only after both callbacks have run.
            Telemetry.getInstance().end(transactionId);
        }
        return true;
    }
}
