/*
 * Sends the early attraction push and schedules the alarm that leads to it.
 * setEarlyAttractionCheckAlarm sets an AlarmReceiver alarm of type 15 when the configured hours
 * since sign-up are still ahead for the local user. checkForNotification sends only to newish
 * users. Both entry points rebuild EarlyAttractionNotification from the "early_attraction_push"
 * feature params on every call, so new settings apply at the next send or schedule.
 */
package com.brinetia.brinetia.notifications.earlyattraction

import android.content.Context
import android.content.Intent
import com.brinetia.brinetia.R
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.notifications.NotificationHelper
import com.brinetia.brinetia.receivers.AlarmReceiver
import com.brinetia.brinetia.services.NotificationSender
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager

object EarlyAttractionNotificationManager {
    private const val EARLY_ATTRACTION_CHANNEL_ID = 142

    /**
     * Returns without sending when there is no local user.
     */
    fun checkForNotification(context: Context) {
        val localUser = UserManager.localUser() ?: return
        // We want the early attraction feature only for newish users
        if (!localUser.isNewishUser) {
            // the user is too old => fail
            return
        }
        sendNotification(context)
    }

    /**
     * Makes no user checks of its own, so the newish-user filter applies only when callers go
     * through checkForNotification. The notification id goes into the push bundle under "NID".
     */
    fun sendNotification(context: Context) {
        val json =
            FeatureManager.getFeature("early_attraction_push").params
        val earlyAttractionNotification = EarlyAttractionNotification(context, json)
        val bundle = NotificationSender.getPushBundle("early_attraction")
        bundle.putString("NID", earlyAttractionNotification.notificationId)
        val appIntent = Intent(context, MainActivity::class.java)
        NotificationSender().sendBrinetiaNotification(
            context,
            earlyAttractionNotification.title,
            earlyAttractionNotification.body,
            context.getString(R.string.brinetia_channel),
            EARLY_ATTRACTION_CHANNEL_ID,
            appIntent,
            bundle
        )
    }

    fun setEarlyAttractionCheckAlarm(context: Context) {
        val json =
            FeatureManager.getFeature("early_attraction_push").params
        val earlyAttractionNotification = EarlyAttractionNotification(context, json)
        val localUser = UserManager.localUser() ?: return
        // The comparison is strict. With the default threshold of 1 hour, a user 3 hours past
        // sign-up gets no alarm. A user exactly at the threshold passes here, and the
        // negative-delay check below handles that case.
        if (NotificationHelper.getHoursSinceSignUp(localUser) > earlyAttractionNotification.hoursSinceSignUp)
            return

        val timeFromSignUp = NotificationHelper.getTimeFromSignUp(localUser, earlyAttractionNotification.hoursSinceSignUp)
        // A negative delay to the target time means the moment is treated as already passed, so no
        // alarm is set.
        if (timeFromSignUp < 0) return

        val intent = Intent(context, AlarmReceiver::class.java)
        // The same 15 is used as the alarm_type extra and as the code passed to setAlarm.
        intent.putExtra("alarm_type", 15)
        AlarmReceiver().setAlarm(context, intent, 15, timeFromSignUp)
    }

}
