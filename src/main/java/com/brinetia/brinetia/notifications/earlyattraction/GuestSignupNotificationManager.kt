/*
 * Reminds guest users to sign up. setGuestSignupCheckAlarm sets an alarm of type 20 for thirty
 * minutes later, and sendNotification builds the reminder and shows it as a CustomNotification.
 * Both methods return early when there is no local user or the user is not a guest, so the guest
 * check runs at scheduling time and again at sending time. The title and body come from the
 * "guest_login" feature params, with string resources as defaults.
 */
package com.brinetia.brinetia.notifications.earlyattraction

import android.content.Context
import android.content.Intent
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.notifications.NotificationHelper
import com.brinetia.brinetia.notifications2.general.view.CustomNotification
import com.brinetia.brinetia.receivers.AlarmReceiver
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager

/**
 * A notification shown only to guests. Reminds them to sign up.
 */
object GuestSignupNotificationManager {

    private const val GUEST_SIGNUP_CHANNEL_ID = 146

    fun sendNotification(context: Context) {
        val localUser = UserManager.localUser() ?: return
        // A user who is no longer a guest when this runs gets nothing.
        if (!localUser.isGuest) return
        val feature = FeatureManager.getFeature("guest_login")
        val notificationObject = feature.params
        val title = JSONParser.parseJSONString(
            notificationObject,
            "notif_title",
            context.getString(R.string.guest_signup_reminder_notification_title)
        )
        val body = JSONParser.parseJSONString(
            notificationObject,
            "notif_body",
            context.getString(R.string.guest_signup_reminder_notification_body)
        )
        // The signup_wall extra is placed on the tap intent so MainActivity receives it.
        val appIntent = Intent(context, MainActivity::class.java)
            .putExtra("signup_wall", true)
        val notification = CustomNotification.Builder()
            .setTitle(title)
            .setBody(body)
            .setIntent(appIntent)
            .setChannelId(GUEST_SIGNUP_CHANNEL_ID)
            .setType("reminder")
            .build()
        notification.show(context)
    }

    fun setGuestSignupCheckAlarm(context: Context) {
        val localUser = UserManager.localUser() ?: return
        if (!localUser.isGuest) return
        // The offset to sign-up is negated to give elapsed time. For example, a result of -3 h
        // negates to 10,800,000 ms, which exceeds the 7,200,000 ms limit, so no alarm is set.
        // Guests within 2 hours of sign-up still get scheduled.
        if (-NotificationHelper.getTimeFromSignUp(localUser, 0) > 2 * 60 * 60 * 1000) return
        // This equals 1,800,000 ms as an Int and is widened to Long at the setAlarm call.
        val timeBeforeAlarm = 30 * 60 * 1000 // 30 minutes
        val intent = Intent(context, AlarmReceiver::class.java)
        intent.putExtra("alarm_type", 20)
        AlarmReceiver().setAlarm(
            context,
            intent,
            20,
            timeBeforeAlarm.toLong()
        )
    }
}
