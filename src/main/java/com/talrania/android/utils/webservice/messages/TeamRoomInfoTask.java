/*
 * Runs a background job that fetches the messages of one team room and reports them through a
 * RequestEvent. execute formats the URL from the room's storage object and name, then sends a GET
 * with the configured headers. The request is sent only when session.isActive() returns false. A
 * reply with no API error becomes a MessageDetails. Errors from parsing, HTTP or anything else go
 * into the event instead. The event is fired on the InvitationList, then given to the optional
 * listener, before the telemetry transaction ends.
 */
package com.talrania.android.utils.webservice.messages;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.job.BaseJob;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;

public class TeamRoomInfoTask extends BaseJob {

    private final InvitationList requests;
    private final CmisStorage session;
    private final String roomId;
    private final String roomName;
    private final String subject;
    private final ResultListener listener;
    protected final byte[] key;

    protected TeamRoomInfoTask(InvitationList requests,
                               CmisStorage session,
                               String roomId,
                               String roomName,
                               String subject,
                               long transactionId,
                               ResultListener listener) {
        // Named after the room, so jobs for different rooms get different names.
        super(TeamRoomInfoTask.class.getSimpleName() + '_' + roomName);
        this.requests = requests;
        this.session = session;
        this.roomId = roomId;
        this.roomName = roomName;
        this.subject = subject;
        // Turns the caller's transaction id into bytes. execute later passes them to logBytes for
        // the id it uses.
        this.key = Telemetry.getInstance().readBytes(transactionId);
        this.listener = listener;
    }

    @SuppressWarnings("OverlyBroadCatchBlock")
    @Override
    public boolean execute() throws RepositoryException, InterruptedException {
        super.execute();
        // If isActive() is true, the job does nothing and returns true, without firing any event.
        if (!session.isActive()) {
            long transactionId = Telemetry.getInstance().logBytes(0, key);

            Throwable errorResult = null;
            MessageDetails result = null;

            try {
                Map<String, String> headers = new HashMap<>(10);
                if (session.getConfig().getExtraHeaders() != null) {
                    headers.putAll(session.getConfig().getExtraHeaders());
                }
                // Put after the extra headers so it always wins over a configured Cache-Control.
                headers.put("Cache-Control", "no-store,no-cache");

                // The room is looked up in storage by id and passed along with its name to fill
                // the template.
                String url = requests.formatTemplate(
                        0,
                        5,
                        session,
                        session.findById(roomId),
                        roomName);

                DownloadResponse download = session.getConfig().getTransport().fetchUrlString(
                        url,
                        headers,
                        transactionId);
                // When isCached() is false, the reply is not parsed and the event carries no
                // result and no error.
                if (download.isCached()) {
                    JSONObject messages = new JSONObject(download.getEncoding());
                    if (messages != null) {
                        ApiErrorException apiError = ApiErrorException.fromJson(messages);
                        errorResult = apiError;
                        if (apiError == null) {
                            // Parsing runs only after fromJson reports no error, so an error reply
                            // never yields a MessageDetails.
                            result = MessageDetails.fromJson(
                                    roomId,
                                    roomName,
                                    messages);
                        } else {
                            ErrorLogger.log(apiError);
                        }
                    }
                }
            } catch (JSONException e) {
                ErrorLogger.log(e);
                errorResult = e;
            } catch (HttpException e) {
                ErrorLogger.log(e);
                errorResult = e;
            } catch (Throwable e) {
                ErrorLogger.logWithCause(e, e);
                errorResult = e;
            } finally {
                // Unlike the policy task, the event carries the subject rather than the room id.
                // No state on the InvitationList is updated here.
                RequestEvent event = new RequestEvent(
                        requests,
                        RequestEvent.RequestType.RequestTeamRoomInfo,
                        errorResult,
                        result,
                        subject,
                        false,
                        true,
                        false,
                        transactionId);
                requests.fireEvent(event, transactionId);
                if (listener != null) {
                    listener.onResult(event);
                }
                // Runs last so the event and listener callbacks happen inside the open
                // transaction.
                Telemetry.getInstance().end(transactionId);
            }

        }
        return true;
    }
}
