/*
 * Runs a background job that fetches a team room's policy and reports it through a RequestEvent.
 * execute sends a GET with the configured extra headers, but only when session.isActive() returns
 * false. It checks the JSON reply for API errors with ApiErrorException.fromJson and otherwise
 * parses it into a TeamRoomPolicy. Whatever happens, the finally block fires the event on the
 * InvitationList, then calls the optional listener, then ends the telemetry transaction.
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

public class TeamRoomBaseInfoTask extends BaseJob {

    private final InvitationList requests;
    private final CmisStorage session;
    private final String roomId;
    private final ResultListener listener;
    protected final byte[] key;

    protected TeamRoomBaseInfoTask(InvitationList requests,
                                   CmisStorage session,
                                   String roomId,
                                   long transactionId,
                                   ResultListener listener) {
        // A timestamp makes the job name distinct for each creation, unlike TeamRoomInfoTask,
        // which uses the room name.
        super(TeamRoomBaseInfoTask.class.getSimpleName() + '_' + System.currentTimeMillis());
        this.requests = requests;
        this.session = session;
        this.roomId = roomId;
        // Bytes are captured here from the caller's transaction id. execute passes them to
        // logBytes to open its own transaction id.
        this.key = Telemetry.getInstance().readBytes(transactionId);
        this.listener = listener;
    }

    @SuppressWarnings("OverlyBroadCatchBlock")
    @Override
    public boolean execute() throws RepositoryException, InterruptedException {
        super.execute();
        // When isActive() returns true, nothing is sent, no event fires and the listener is never
        // called. The job still returns true.
        if (!session.isActive()) {
            long transactionId = Telemetry.getInstance().logBytes(0, key);

            Throwable errorResult = null;
            TeamRoomPolicy result = null;

            try {
                Map<String, String> headers = new HashMap<>(10);
                if (session.getConfig().getExtraHeaders() != null) {
                    headers.putAll(session.getConfig().getExtraHeaders());
                }
                // Added after the configured headers, so it replaces any Cache-Control value that
                // the configuration supplies.
                headers.put("Cache-Control", "no-store,no-cache");

                String url = requests.formatTemplate(
                        0,
                        3,
                        session,
                        session);

                DownloadResponse download = session.getConfig().getTransport().fetchUrlString(
                        url,
                        headers,
                        transactionId);
                // The body is parsed only when isCached() is true. Otherwise both errorResult and
                // result stay null, and the event reports neither.
                if (download.isCached()) {
                    JSONObject policy = new JSONObject(download.getEncoding());
                    if (policy != null) {
                        ApiErrorException apiError = ApiErrorException.fromJson(policy);
                        // Set even when null, so a reply with no error leaves errorResult null and
                        // result carries the policy.
                        errorResult = apiError;
                        if (apiError == null) {
                            result = new TeamRoomPolicy(policy);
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
                // Built in finally so every path that sends a request produces exactly one event,
                // whether it succeeded, hit an API error or threw.
                RequestEvent event = new RequestEvent(
                        requests,
                        RequestEvent.RequestType.RequestTeamRoomBaseInfo,
                        errorResult,
                        result,
                        roomId,
                        false,
                        true,
                        false,
                        transactionId);
                // Keep the policy only when the request returned no error
                if (errorResult == null && result != null) {
                    requests.setActiveRequest(result);
                }
                // The event fires before the listener, and telemetry ends last. Both callbacks
                // therefore run while the transaction id is still open.
                requests.fireEvent(event, transactionId);
                if (listener != null) {
                    listener.onResult(event);
                }
                Telemetry.getInstance().end(transactionId);
            }

        }
        return true;
    }
}
