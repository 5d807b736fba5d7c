package com.brinetia.brinetia.io;

import android.content.Context;

import com.brinetia.common.pagination.BrinetiaModel;
import com.brinetia.brinetia.utils.BrinetiaErrorDialog;
import com.brinetia.brinetia.utils.ErrorResponses;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The result of an app-level operation (login, fetching games, ...). Every success ends in
 * onFinal(); a failure shows the error dialog on the context (unless silent) and then ends in
 * onFinal(), so callers that override a result and call super keep both.
 */
public class BrinetiaCallback {
    private final Context context;
    private final boolean silent;

    public BrinetiaCallback(Context context) {
        this(context, false);
    }

    public BrinetiaCallback(Context context, boolean silent) {
        this.context = context;
        this.silent = silent;
    }

    public Context getContext() {
        return context;
    }

    public void onSuccess() {
        onFinal();
    }

    public void onSuccess(BrinetiaModel result) {
        onFinal();
    }

    @SuppressWarnings("rawtypes")
    public void onSuccess(ArrayList result) {
        onFinal();
    }

    public void onSuccess(String result) {
        onFinal();
    }

    public void onSuccess(JSONObject result) {
        onFinal();
    }

    /**
     * The params of a request that had to wait for something (e.g. the advertising id).
     */
    public void onSuccess(BrinetiaParams params) {
    }

    public void onFailure() {
        onFinal();
    }

    public void onFailure(String errorDomain, String errorMessage, int errorCode) {
        if (context != null && !silent) {
            BrinetiaErrorDialog.createBrinetiaErrorDialog(context, errorDomain, errorMessage, errorCode);
        }
        onFinal();
    }

    public void onFailure(ErrorResponses error) {
        onFailure(error.getDomain(), context == null ? "" : error.getString(context), error.getCode());
    }

    public void onFinal() {
    }
}
