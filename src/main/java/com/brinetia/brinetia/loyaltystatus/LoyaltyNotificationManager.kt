/*
 * Handles loyalty status notifications. A level-up is stored per user in prefs and can be read
 * once later. Expiry reminders are scheduled as alarms near the end of the month. Sending a
 * reminder needs a title and body from the loyalty_status feature params; it then fetches the
 * status, posts the notification and schedules a follow-up through
 * setLoyaltyStatusExpireNotification.
 */
package com.brinetia.brinetia.loyaltystatus

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.notifications.NotificationHelper
import com.brinetia.brinetia.receivers.AlarmReceiver
import com.brinetia.brinetia.services.NotificationSender
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import java.util.Calendar

object LoyaltyNotificationManager {
    const val LOYALTY_LEVEL_UP_CHANNEL_ID = "LOYALTY_LEVEL_UP_CHANNEL_ID"
    const val LOYALTY_UNITS_CHANNEL_ID = "LOYALTY_UNITS_CHANNEL_ID"
    private const val LOYALTY_EXPIRE_CHANNEL_ID = "LOYALTY_EXPIRE_CHANNEL_ID"

    private const val LOYALTY_LEVEL_UP_SUFFIX = "loyalty_level_up"

    const val LOYALTY_LEVEL_UP_NOTIF = "loyalty_level_up_notif"
    const val LOYALTY_EXPIRE_NOTIF = "loyalty_expire_notif"

    private const val LOYALTY_EXPIRE_RANDOM_TIME = "loyalty_expire_random_time"

    private const val LOYALTY_EXPIRE_SEND_HOUR = 18
    private const val LOYALTY_EXPIRE_SEND_INTERVAL = 3600000 // one hour

    fun addLoyaltyStatusLevelUpActivity(context: Context, uid: String, level: String) {
        // The key includes the uid, so each user's pending level is kept separately; a later
        // level-up overwrites one that has not been read.
        PrefUtils.saveToPrefs("$uid-$LOYALTY_LEVEL_UP_SUFFIX", level)
        // This is posted to the main looper. Once the status loads, the expiry reminder is
        // scheduled from it; a null status schedules nothing.
        Handler(Looper.getMainLooper()).post {
            LoyaltyStatusManager.getLoyaltyStatus(context, { status: LoyaltyStatus? ->
                if (status != null) setLoyaltyStatusExpireNotification(context, status)
            }, null)
        }
    }

    fun getLoyaltyStatusLevelUpActivity(uid: String): String {
        // The key is removed right after it is read, so a second call returns the empty default.
        val loyaltyLevel = PrefUtils.getFromPrefs("$uid-$LOYALTY_LEVEL_UP_SUFFIX", "")
        PrefUtils.removeFromPrefs("$uid-$LOYALTY_LEVEL_UP_SUFFIX")
        return loyaltyLevel
    }

    fun logNotification(type: String) {
        // Any other type is ignored and logs nothing.
        when (type) {
            LOYALTY_LEVEL_UP_NOTIF -> Analytics.logEvent("LOYALTY_STATUS_LEVEL_UP_NOTIF_CLICKED")
            LOYALTY_EXPIRE_NOTIF -> Analytics.logEvent("LOYALTY_STATUS_EXPIRE_NOTIF_CLICKED")
        }
    }

    fun sendLoyaltyStatusExpireNotification(context: Context) {
        val params = FeatureManager.getFeature("loyalty_status").params
        val notifTitle: String = JSONParser.parseJSONString(params, "expireNotifTitle")
        val notifBody: String = JSONParser.parseJSONString(params, "expireNotifBody")
        // Both texts must be set in the feature params; otherwise nothing is fetched or sent.
        if (notifTitle.isEmpty() || notifBody.isEmpty()) return

        LoyaltyStatusManager.getLoyaltyStatus(context, { status: LoyaltyStatus? ->
            if (status != null) {
                val gemsRequired = status.getGemsRequiredUntilKeep()
                // The body is a template filled with the number of gems still needed to keep the
                // level, and the same number is also sent as UNITS_LEFT.
                val finalNotifBody = StringHelper.insertString(notifBody, gemsRequired.toString())
                val pushBundle = NotificationSender.getPushBundle("loyalty_expire")
                pushBundle.putString("CURRENT_LEVEL", status.currentStatus)
                pushBundle.putInt("UNITS_LEFT", gemsRequired)
                val intent = Intent(context, MainActivity::class.java).apply {
                    putExtra("to_benefits_page", true)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                NotificationSender().sendBrinetiaNotification(
                    context,
                    notifTitle,
                    finalNotifBody,
                    context.getString(R.string.brinetia_channel),
                    1328553278,
                    intent,
                    pushBundle
                )
                // Schedules the follow-up reminder for the day before the last day of the month.
                setLoyaltyStatusExpireNotification(context, status, true)
            }
        }, null)

    }

    fun setLoyaltyStatusExpireNotification(context: Context, status: LoyaltyStatus, inTwoDays: Boolean = false) {
        val user = UserManager.localUser() ?: return
        // The delay comes from NotificationHelper.getRandomTime, given the uid, the one-hour
        // interval and a pref key. It is added to the 18:00 base time.
        val delay = NotificationHelper.getRandomTime(user.uid, LOYALTY_EXPIRE_SEND_INTERVAL, LOYALTY_EXPIRE_RANDOM_TIME)

        // go back from the last day of the month (one day if inTwoDays, otherwise one week) at LOYALTY_EXPIRE_SEND_HOUR
        val calendar = Calendar.getInstance()
        // When nextMonth is set, the target is the end of next month. Adding a month to Jan 31
        // gives Feb 28 or 29, and that month's actual maximum is then used.
        if (status.nextMonth) {
            calendar.add(Calendar.MONTH, 1)
        }
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        // Example for June: the last day is the 30th, so one week back gives June 23 at 18:00, or
        // June 29 when inTwoDays is set.
        calendar.add(if(inTwoDays) Calendar.DAY_OF_YEAR else Calendar.WEEK_OF_YEAR, -1)
        calendar.set(Calendar.HOUR_OF_DAY, LOYALTY_EXPIRE_SEND_HOUR)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.timeInMillis = calendar.timeInMillis + delay

        // If the time has already passed, for example on a call late in the month, no alarm is
        // set.
        if (calendar.timeInMillis <= System.currentTimeMillis()) return

        val notifyIntent = Intent(context, AlarmReceiver::class.java).apply {
            putExtra("alarm_type", 13)
        }
        // The alarm is given as milliseconds from now, with 13 passed both as the alarm_type extra
        // and as the third argument.
        AlarmReceiver().setAlarm(context, notifyIntent, 13, calendar.timeInMillis - System.currentTimeMillis())
    }
}
