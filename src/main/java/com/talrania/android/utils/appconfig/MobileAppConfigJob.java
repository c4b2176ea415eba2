/*
 * Downloads and parses the mobile app configuration on a background job and hands the result back
 * to the AbstractConfigFetchJob that created it. execute builds the request headers and URL,
 * fetches the reply through the storage's transport, checks it for a server error and parses it
 * with MobileAppConfig.parse. Afterwards the finally block substitutes a default configuration on
 * error, stores the result on the owner and, unless notifyOwner is set, fires a RequestEvent and
 * calls the listener. Telemetry calls bracket the work under a log id rebuilt from bytes captured
 * at construction.
 */
package com.talrania.android.utils.appconfig;

import com.app.telemetry.EventLogger;
import com.app.telemetry.Telemetry;
import com.talrania.android.utils.cmis.RepositoryException;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.download.DownloadResponse;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.job.BaseJob;
import com.talrania.android.utils.webservice.RequestEvent;
import com.talrania.android.utils.webservice.ResultListener;
import com.talrania.android.utils.webservice.messages.ApiErrorException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileAppConfigJob extends BaseJob {
    private final AbstractConfigFetchJob owner;
    private final CmisStorage request;
    private final boolean notifyOwner;
    private final String tag2;
    /**
     * Read from the caller's log id at construction; execute passes these bytes to
     * Telemetry.logBytes to get the log id it uses for its log entries and for the event.
     */
    private final byte[] timeToken;

    private final ResultListener listener;

    protected MobileAppConfigJob(AbstractConfigFetchJob owner,
            CmisStorage request, int primarySlot, int secondarySlot,
            boolean notifyOwner, String tag2, long logId, ResultListener listener) {

        // The current time in the name makes names differ between jobs created in different
        // milliseconds.
        super(MobileAppConfigJob.class.getSimpleName() + "_"
                + System.currentTimeMillis());
        this.owner = owner;
        this.request = request;
        this.notifyOwner = notifyOwner;
        this.tag2 = tag2;
        timeToken = Telemetry.getInstance().readBytes(logId);

        this.listener = listener;

    }

    @Override
    public boolean execute() throws RepositoryException,
            InterruptedException {
        super.execute();

        // Does nothing when the storage reports itself active, yet still returns true.
        if (!request.isActive()) {
            // variables used to capture the output /outcome
            Throwable err = null;
            MobileAppConfig configuration = null;
            String configName = request.getPath();

            EventLogger logger = getStore().getWebService();
            long logId = Telemetry.getInstance().logBytes(0, timeToken);
            try {
                // These static defaults are logged and passed to the URL template, so the values
                // used are those set on MobileAppConfig before the job runs.
                int lastSeenVersion = MobileAppConfig.getDefaultVersion();
                int lastMandatoryVersion = MobileAppConfig
                        .getDefaultMandatoryVersion();

                logger.logWithArgs(logId, 1003L, (byte) 60,
                        (byte) 1, lastSeenVersion,
                        lastMandatoryVersion);

                // prepare the headers
                Map<String, String> headers = new HashMap<String, String>(
                        10);
                if (request.getConfig().getExtraHeaders() != null) {
                    headers.putAll(request.getConfig().getExtraHeaders());
                }
                // Put after the extra headers so it overrides any Cache-Control value they
                // contain.
                headers.put("Cache-Control", "no-store,no-cache");

                // format the url
                String url = owner.formatTemplate(0, 0, request, request,
                        lastSeenVersion, lastMandatoryVersion);

                // download the content
                DownloadResponse webResponse = request.getConfig()
                        .getTransport().fetchUrlString(url, headers, logId);

                // ensure the response was OK
                if (webResponse.isCached()) {
                    // The URL comes from template 0 with the two default versions as extra
                    // arguments. The reply is parsed only when isCached() returns true. Otherwise
                    // neither a configuration nor an error is produced, so the finally block
                    // creates no default, leaves the owner's configuration unchanged and reports a
                    // null configuration.
                    JSONObject res = new JSONObject(
                            webResponse.getEncoding());
                    if (res != null) {
                        // check if there's an error
                        err = ApiErrorException.fromJson(res);
                        // A non-null result means the reply describes an error; keeping it in err
                        // makes the finally block replace the configuration with a default.
                        if (err != null) {
                            MobileAppConfigJob.LOG
                                    .warn("GetMobileAppConfigurationJob::execute: returned error:",
                                            err);

                        } else {
                            // parse the response
                            configuration = MobileAppConfig.parse(
                                    configName, res);
                            // Logs the parsed fields for tracing; login methods or allowed classes
                            // may be null when the reply lacked them.
                            if (configuration != null) {
                                logger.logWithArgs(logId,
                                        1002L,
                                        (byte) 60,
                                        (byte) 1,
                                        "loginMethods: "
                                                + StringUtils
                                                        .arrayToString(configuration
                                                                .getLoginMethods()),
                                        "allowedClassesDef: "
                                                + StringUtils
                                                        .arrayToString(configuration
                                                                .getAllowedClasses()),
                                        "currentVersion: "
                                                + configuration
                                                        .getCurrentVersion(),
                                        "mandatoryVersion: "
                                                + configuration
                                                        .getMandatoryVersion(),
                                        "orderByDefinitions: "
                                                + configuration
                                                                .getOrderByCategories());
                            }
                        }
                    }
                }

            } catch (JSONException ex) {
                // JSON and HTTP failures are logged as warnings and anything else as an error; all
                // three set err so a default is used.
                MobileAppConfigJob.LOG.warn(ex);
                err = ex;

            } catch (HttpException ex) {
                MobileAppConfigJob.LOG.warn(ex);
                err = ex;

            } catch (Throwable ex) {
                MobileAppConfigJob.LOG.error(ex, ex);
                err = ex;

            } finally {

                // Runs after every outcome, including an exception, so on error the owner receives
                // a default built from the app version instead of nothing.
                if (err != null) {
                    // create default in case of error
                    configuration = MobileAppConfig
                            .createDefault(configName);
                }

                final RequestEvent event = new RequestEvent(
                        owner,
                        RequestEvent.RequestType.GetMobileAppConfiguration,
                        err, configuration, tag2, false, true, false,
                        logId);

                // configuration is null only when the reply was not parsed, and then the owner
                // keeps the configuration it already had.
                if (configuration != null) {
                    owner.setConfig(configuration);
                }

                // notifyOwner carries fetchConfig's searchNow flag; when it is true the result is
                // only stored, with no event and no listener call.
                if (!notifyOwner) {
                    owner.fireEvent(event, logId);

                    if (null != listener)
                        listener.onResult(event);
                }

                logger.logWithArgs(logId, 1003L,
                        (byte) 60, (byte) 2);

                // Ends the telemetry entry for this log id after the last log line.
                Telemetry.getInstance().end(logId);
            }
        }
        // Returns true even when the fetch failed or was skipped.
        return true;
    }

}
