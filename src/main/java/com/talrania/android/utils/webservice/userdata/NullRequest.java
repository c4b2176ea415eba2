/*
 * BaseUserData that fetches nothing: both request methods return null without using the
 * connection, and getInstance hands out one shared instance.
 */
package com.talrania.android.utils.webservice.userdata;

import com.talrania.android.utils.cmis.CmisConnection;
import com.talrania.android.utils.download.HttpException;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.webservice.BaseUserData;

import org.json.JSONObject;

public class NullRequest extends BaseUserData {
    protected static final Log2 LOG = Log2.getLogger(NullRequest.class);
    protected static NullRequest instance = null;

    protected JSONObject response;

    protected NullRequest() {
    }

    /**
     * Creates the instance on the first call; later calls return that same one.
     */
    public static NullRequest getInstance() {
        if (instance == null) {
            instance = new NullRequest();
        }
        return instance;
    }

    @Override
    public JSONObject sendRequest(CmisConnection client, long timeoutMs) throws HttpException {
        // Callers get null here and from fetchUserData, so they must handle a missing response.
        return null;
    }

    @Override
    public JSONObject fetchUserData(long timeout) {
        return null;
    }
}
