/*
 * Turns an API JSON reply into an exception when the reply reports an error, and returns null
 * otherwise. fromJson looks for an "error" key, then an "errors" key, each holding either one
 * object or an array of objects. appendError adds each entry's text to a shared StringBuilder and
 * returns its key. buildException then turns the collected text and key into the exception. A
 * reply whose "result" object has type "ErrorMessage" also counts as an error, with no message or
 * key.
 */
package com.talrania.android.utils.webservice.messages;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiErrorException extends Exception {

    private final String errorKey;

    public ApiErrorException(final String msg, String errorKey) {
        super(msg);
        this.errorKey = errorKey;
    }

    private static ApiErrorException buildException(StringBuilder msg, String errorKey) {
        ApiErrorException exception = null;
        // Needs collected text and a key; otherwise null is returned and fromJson moves on to its
        // next check.
        if (msg != null && msg.length() > 0 && errorKey != null) {
            // Drops the trailing '\n' that appendError adds after each entry. This changes the
            // caller's builder.
            msg.setLength(msg.length() - 1);
            exception = new ApiErrorException(msg.toString(), errorKey);
        }
        return exception;
    }

    public static ApiErrorException fromJson(JSONObject json) {
        ApiErrorException exception;
        JSONObject errorObject;
        JSONArray errorsObject;
        String errorKey;
        StringBuilder msg = new StringBuilder(512);

        // "error" is read both as an object and as an array, since only one of the two can match.
        // "errors" is tried only when "error" gives neither.
        errorObject = json.optJSONObject("error");
        errorsObject = json.optJSONArray("error");
        if (errorObject == null && errorsObject == null) {
            errorObject = json.optJSONObject("errors");
            errorsObject = json.optJSONArray("errors");
        }
        errorKey = appendError(errorObject, msg, 1);
        exception = buildException(msg, errorKey);

        // With two entries {apiekey:"A",apietext:"x"} and {apiekey:"B",apietext:"y"}, msg becomes
        // "[A] x\n[B] y" and the key is "B". The key returned for the last array entry is the one
        // used.
        if (exception == null && errorsObject != null) {
            int count = errorsObject.length();
            for (int ii = 0; ii < count; ii++) {
                errorKey = appendError(errorsObject.optJSONObject(ii), msg, count);
            }
            exception = buildException(msg, errorKey);
        }

        if (exception == null) {
            JSONObject result = json.optJSONObject("result");
            if (result != null) {
                String objectType = result.optString("_", null);
                // Gives an exception with null message and key, so callers can only tell that an
                // error happened.
                if ("ErrorMessage".equals(objectType)) {
                    exception = new ApiErrorException(null, null);
                }
            }
        }
        return exception;
    }

    private static String appendError(JSONObject errors, StringBuilder msg, int count) {
        String errorKey = null;
        if (errors != null) {
            String text = errors.optString("apietext", null);
            errorKey = errors.optString("apiekey", null);
            // A key prefix is added only for multi-entry arrays, so a single error reads as its
            // plain text.
            if (count > 1) {
                msg.append('[').append(errorKey).append("] ");
            }
            msg.append(text).append('\n');
        }
        return errorKey;
    }
}
