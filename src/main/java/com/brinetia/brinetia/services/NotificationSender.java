/*
 * Builds and posts high-priority notifications and tracks them in analytics. Each notification
 * routes its tap and its dismissal through two broadcast receivers, and carries the caller's
 * content intent and analytics bundle with it. The sendBrinetiaNotification overloads stamp the
 * content intent, log the push as received and then hand off to sendNotification. sendNotification
 * creates the channel, builds the notification and posts it. When an activity is later opened,
 * getNotificationAnalytics reads the analytics extras it finds on the launching intent and logs
 * the open. The static helpers build the TYPE/CAMP_ID/PID bundles that flow through this path.
 */
package com.brinetia.brinetia.services;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.facebook.notifications.NotificationsManager;
import com.brinetia.brinetia.R;
import com.brinetia.brinetia.analytics.Analytics;
import com.brinetia.brinetia.extensions.ContextKt;
import com.brinetia.brinetia.receivers.NotificationClickReceiver;
import com.brinetia.brinetia.receivers.NotificationDismissReceiver;

public class NotificationSender {
    /**
     * Extra key under which sendBrinetiaNotification attaches the analytics bundle to the content
     * intent; getNotificationAnalytics reads it back and removes it.
     */
    public static final String MY_INTENT_ID = "brinetia_push";
    /**
     * Extra key that carries the analytics bundle to the click and dismiss receivers.
     */
    public static final String ANALYTICS_BUNDLE = "analytics_bundle";

    /**
     * The TYPE_ values are meant for the "TYPE" entry written by getPushBundle and
     * getCampaignPushBundle.
     */
    public static final String TYPE_GLOBAL_CAMPAIGN = "global_campaign";
    public static final String TYPE_GAME_CAMPAIGN = "game_campaign";
    public static final String TYPE_SINGLE_NEW_GAME = "single_game";
    public static final String TYPE_MULTIPLE_NEW_GAMES = "multiple_games";
    public static final String TYPE_RELATED_GAME = "related_game";
    public static final String TYPE_CONTEST = "contest";
    public static final String TYPE_DAILY_PLAY = "daily_play";
    public static final String TYPE_PRIVATE_CHAT_MESSAGE = "private_chat_message";
    public static final String TYPE_PRIVATE_CHAT_HISTORY = "private_chat_history";
    public static final String TYPE_PRIVATE_CHAT_REQUEST = "private_chat_request";
    public static final String TYPE_GAME_CHAT_MESSAGE = "game_chat_message";
    public static final String TYPE_GAME_CHAT_RECOMMENDATION = "game_chat_recommendation";
    public static final String TYPE_GAME_CHAT_HISTORY = "game_chat_history";
    public static final String TYPE_GAME_ROOM_CHAT_MESSAGE = "game_room_chat_message";
    public static final String TYPE_BADGE_RETENTION = "game_badge_retention";
    public static final String TYPE_NEW_FOLLOWER = "new_follower";
    public static final String TYPE_LOYALTY_LEVEL_UP = "loyalty_level_up";
    public static final String TYPE_LOYALTY_EXPIRE = "loyalty_expire";
    public static final String TYPE_DISCOVER_WEEKLY = "discover_weekly";
    public static final String TYPE_USAGE_ACCESS_HELP = "usage_access_help";
    public static final String TYPE_OVERLAY_HELP = "overlay_help";
    public static final String TYPE_FACEBOOK = "facebook";
    public static final String TYPE_INSTALL = "install";
    public static final String TYPE_BACKEND = "backend";
    public static final String TYPE_GUEST_SIGNUP = "guest_signup";

    public static final String TYPE_BUILD_HABIT = "build_habit";
    public static final String TYPE_BUILD_HARD_HABIT = "build_hard_habit";
    public static final String TYPE_EARLY_ATTRACTION = "early_attraction";
    public static final String TYPE_KEEP_HABIT = "keep_habit";
    public static final String TYPE_KEEP_PLAYING = "keep_playing";

    /**
     * Default notification id, also used as the PendingIntent request code. Every send through the
     * shortest overload uses 1, so each one replaces the previous such notification.
     */
    private static final int MY_CHANNEL_ID = 1;

    /**
     * Checks the launching intent for two kinds of push extras, "push" and MY_INTENT_ID, and logs
     * an analytics event for each one found.
     */
    public static void getNotificationAnalytics(Activity context) {
        Intent intent = context.getIntent();
        NotificationsManager.presentCardFromNotification(context);

        Bundle bundle = intent.getBundleExtra("push");
        if (bundle != null) {
            Analytics.INSTANCE.logNotificationOpen(bundle, intent.getAction(), context);
            // Removing the extra means a second call on the same intent finds null and does not
            // log the open twice.
            intent.removeExtra("push");
        }

        if ((bundle = intent.getBundleExtra(MY_INTENT_ID)) != null) {
            Analytics.INSTANCE.logEvent("BRINETIA_PUSH_OPENED", bundle, context);
            intent.removeExtra(MY_INTENT_ID);
        }
    }

    /**
     * Smallest bundle, holding only "TYPE"; the PID overload below extends it.
     */
    public static Bundle getPushBundle(String type) {
        Bundle ret = new Bundle();
        ret.putString("TYPE", type);
        return ret;
    }

    public static Bundle getCampaignPushBundle(String campID, String type) {
        Bundle ret = new Bundle();
        ret.putString("CAMP_ID", campID);
        ret.putString("TYPE", type);
        return ret;
    }

    /**
     * Builds on the single-argument version, so the result holds both "TYPE" and "PID".
     */
    public static Bundle getPushBundle(String pID, String type) {
        Bundle ret = getPushBundle(type);
        ret.putString("PID", pID);
        return ret;
    }

    /**
     * Adds "PID" on top of the CAMP_ID and TYPE bundle.
     */
    public static Bundle getCampaignPushBundle(String campID, String pID, String type) {
        Bundle ret = getCampaignPushBundle(campID, type);
        ret.putString("PID", pID);
        return ret;
    }

    public static void logPush(Context context, Bundle bundle) {
        Analytics.INSTANCE.logEvent("PUSH_RECEIVED_EVENT", bundle, context);
    }

    /**
     * Registers a channel whose id and visible name are both the given string, at high importance
     * with vibration. Before Android 8 it does nothing, because channels do not exist there.
     */
    public void createBrinetiaChannel(Context context, String channel) {
        // only android 8+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel mChannel = new NotificationChannel(channel, channel,
                NotificationManager.IMPORTANCE_HIGH);
        mChannel.enableVibration(true);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Uses the channel named by the brinetia_channel string resource and id MY_CHANNEL_ID.
     */
    public void sendBrinetiaNotification(Context context, String title, String message,
                                         Intent intent, Bundle analyticsBundle) {
        sendBrinetiaNotification(context, title, message,
                context.getString(R.string.brinetia_channel), MY_CHANNEL_ID, intent, analyticsBundle);
    }

    public void sendBrinetiaNotification(Context context, String title, String message, String
            channel, int id, Intent intent, Bundle analyticsBundle) {
        sendBrinetiaNotification(context, title, message, channel, id, intent, analyticsBundle, false, false);
    }

    /**
     * A null intent skips the stamping, and the notification then only reaches the receivers. The
     * bundle is logged as PUSH_RECEIVED_EVENT even when it is null.
     */
    public void sendBrinetiaNotification(Context context, String title, String message, String
            channel, int id, Intent intent, Bundle analyticsBundle, boolean ongoing, boolean onlyAlertOnce){
        if(intent != null){
            // set the action to ACTION_VIEW
            intent.setAction(Intent.ACTION_VIEW)
                    // start in a new task placed on top of the home screen
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                    // attach the analytics bundle so the open can be logged
                    .putExtra(MY_INTENT_ID, analyticsBundle);
        }
        // Logged before posting, so the received event comes before BRINETIA_PUSH_SENT for the
        // same bundle.
        logPush(context, analyticsBundle);
        sendNotification(context, title, message, channel, id, intent, analyticsBundle, ongoing, onlyAlertOnce);
    }

    /**
     * Plain variant: no analytics bundle, so no sent event and no ANALYTICS_BUNDLE extras;
     * auto-cancel is on and every update alerts.
     */
    public void sendNotification(Context context, String title, String message, String channel,
                                 int id, Intent contentIntent) {
        sendNotification(context, title, message, channel, id, contentIntent, null, false, false);
    }

    /**
     * The ongoing flag only turns off auto-cancel, so a tapped ongoing notification stays visible.
     * The onlyAlertOnce flag keeps reposts under the same id from alerting again.
     */
    public void sendNotification(Context context, String title, String message, String channel,
                                 int id, Intent contentIntent, Bundle analyticsBundle, boolean ongoing,
                                 boolean onlyAlertOnce){
        // Runs on every send so the channel exists before the builder refers to it.
        createBrinetiaChannel(context, channel);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channel)
                        // the dark icon is only used on 7.0+
                        .setSmallIcon(Build.VERSION.SDK_INT >= 24 ? R.drawable.icon_brinetia_dark :
                                R.drawable.icon_brinetia)
                        .setContentTitle(title != null ? title : "")
                        .setContentText(message != null ? message : "")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setColor(ContextKt.getAttrColor(context, R.attr.colorBackground))
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        .setAutoCancel(!ongoing)
                        .setOnlyAlertOnce(onlyAlertOnce)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // Taps and dismissals go to receivers rather than straight to the content intent, so the
        // analytics bundle reaches both events.
        Intent clickReceiverIntent = new Intent(context, NotificationClickReceiver.class);
        Intent dismissReceiverIntent = new Intent(context, NotificationDismissReceiver.class);

        if (analyticsBundle != null) {
            Analytics.INSTANCE.logEvent("BRINETIA_PUSH_SENT", analyticsBundle, context);
            clickReceiverIntent.putExtra(ANALYTICS_BUNDLE, analyticsBundle);
            dismissReceiverIntent.putExtra(ANALYTICS_BUNDLE, analyticsBundle);
        }

        if (contentIntent != null) {
            // The content intent travels as EXTRA_INTENT; without it the click receiver gets no
            // destination.
            clickReceiverIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
        }

        // The request code is the notification id with FLAG_UPDATE_CURRENT. A later send with the
        // same id and receiver updates this PendingIntent's extras instead of making a new one.
        // Click and dismiss target different classes, so they do not collide.
        PendingIntent contextPendingIntent = PendingIntent.getBroadcast(context,
                id, clickReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(contextPendingIntent);

        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context,
                id, dismissReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setDeleteIntent(deletePendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // notify with an existing id replaces that notification; a missing service leaves the
        // notification unposted.
        if (mNotifyMgr != null) {
            mNotifyMgr.notify(id, mBuilder.build());
        }
    }
}
