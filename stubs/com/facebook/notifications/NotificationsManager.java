/*
 * Stand-in for Facebook's in-app notifications library (com.facebook.android:notifications, not
 * served here). A push campaign that carries a card puts its payload (JSON) in the launching
 * intent under "fb_push_card_payload"; presentCardFromNotification shows that card over the
 * activity, as a plain dialog with the payload's title and body, and consumes the payload.
 * Only the member the app calls.
 */
package com.facebook.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationsManager {
    private static final String CARD_PAYLOAD_KEY = "fb_push_card_payload";

    private NotificationsManager() {
    }

    /** Returns whether a card was presented. */
    public static boolean presentCardFromNotification(Activity activity) {
        Intent intent = activity.getIntent();
        String payload = intent == null ? null : intent.getStringExtra(CARD_PAYLOAD_KEY);
        if (payload == null || activity.isFinishing()) {
            return false;
        }
        intent.removeExtra(CARD_PAYLOAD_KEY);
        JSONObject card;
        try {
            card = new JSONObject(payload);
        } catch (JSONException e) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setTitle(card.optString("title", null))
                .setMessage(card.optString("body", null))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}
