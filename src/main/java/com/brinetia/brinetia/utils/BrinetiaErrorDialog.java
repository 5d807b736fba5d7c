package com.brinetia.brinetia.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.brinetia.brinetia.R;
import com.brinetia.brinetia.analytics.Analytics;

/**
 * The dialog that tells the user an error: its message and "Error domain-code", with an OK
 * button. Nothing is shown without a context or on a finishing activity; every error shown is
 * logged.
 */
public class BrinetiaErrorDialog {

    public static void createBrinetiaErrorDialog(Context context, String domain, String message, int code) {
        MaterialStyledDialog.Builder builder = build(context, domain, message, code);
        if (builder == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            builder.show();
        } else {
            new Handler(Looper.getMainLooper()).post(builder::show);
        }
    }

    public static void createBrinetiaErrorDialog(Context context, ErrorResponses error) {
        createBrinetiaErrorDialog(context, error, true);
    }

    /**
     * The dialog for a known error; with show false it is returned unshown, so the caller can add
     * to it first. Null when it can't be shown.
     */
    public static MaterialStyledDialog.Builder createBrinetiaErrorDialog(Context context, ErrorResponses error, boolean show) {
        if (context == null) return null;
        MaterialStyledDialog.Builder builder = build(context, error.getDomain(), error.getString(context), error.getCode());
        if (builder != null && show) builder.show();
        return builder;
    }

    private static MaterialStyledDialog.Builder build(Context context, String domain, String message, int code) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) return null;
        Analytics.INSTANCE.logError(context, domain, message, code, null, true);
        String codeLine = context.getString(R.string.error_dialog_code, domain == null ? "" : domain, code);
        return new MaterialStyledDialog.Builder(context)
                .setTitle(context.getString(R.string.error_dialog_title))
                .setDescription((message == null || message.isEmpty() ? "" : message + "\n\n") + codeLine)
                .setPositiveText(context.getString(R.string.ok_button))
                .setCancelable(true);
    }
}
