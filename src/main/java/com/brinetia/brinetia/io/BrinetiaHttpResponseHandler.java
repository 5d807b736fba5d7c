package com.brinetia.brinetia.io;

import android.content.Context;
import android.util.Log;

import com.brinetia.brinetia.utils.ErrorResponses;

/**
 * Receives the backend's reply to one request, read by CommunicationManager from this envelope
 * (always HTTP 200; any other status or a body that is not JSON counts as a network failure):
 * <pre>
 *   success: {"data": {...}}
 *   failure: {"error": {"domain": "Signup", "msg": "text shown to the user", "code": 523}, "data": {...}}
 * </pre>
 * "data" is optional on failure. The session is the cookie the login and signup replies set.
 * A failure reply calls onFailure(BrinetiaServerResponse) and then onFailure(domain, msg, code);
 * a network failure calls onFailure(Context, ErrorResponses). The defaults only log, so each
 * caller shows what it needs.
 */
public class BrinetiaHttpResponseHandler {
    private static final String TAG = "BrinetiaHttp";

    /**
     * Set by cancel(); a handler that was cancelled ignores the reply it still gets.
     */
    protected boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }

    public void onSuccess(BrinetiaServerResponse response) {
    }

    public void onFailure(BrinetiaServerResponse response) {
    }

    public void onFailure(String errorDomain, String errorMessage, int errorCode) {
        Log.w(TAG, errorDomain + " " + errorCode + ": " + errorMessage);
    }

    public void onFailure(Context context, ErrorResponses error) {
        onFailure(error.getDomain(), context == null ? "" : error.getString(context), error.getCode());
    }
}
