package com.brinetia.brinetia.notifications.dailyplay

import android.content.Context
import android.content.Intent
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.notifications.NotificationHelper
import com.brinetia.brinetia.receivers.AlarmReceiver
import com.brinetia.brinetia.services.NotificationSender
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.userbadges.DailyPlayBadge
import com.brinetia.brinetia.userbadges.UserBadgeManager
import com.brinetia.brinetia.utils.FeatureManager
import java.util.Calendar
import kotlin.math.ceil
import org.apache.commons.lang3.SerializationUtils

object DailyPlayNotificationManager {

    private const val DAILY_PLAY_CHANNEL_ID = 130

    /**
     * One hour in ms, the width of the random window after the check hour.
     */
    private const val DAILY_PLAY_CHECK_INTERVAL = 3600000
    private const val DAILY_PLAY_CHECK_HOUR = 16

    private const val DAILY_PLAY_RANDOM_TIME = "daily_play_random_time"

    private const val minuteString = "(m)"
    private const val hourString = "(h)"

    fun checkForNotifications(context: Context) {
        UserBadgeManager.getDailyPlay(context, { badge: DailyPlayBadge? ->
            if (badge != null)
                setUpNotifications(context, badge)
        }, null)
    }

    /**
     * The hour placeholder counts down to midnight at send time, while minutes come from timeLeft
     * as stored when the alarm was scheduled.
     */
    private fun insertCorrectTimes(string: String, timeLeft: Int): String {
        var newString = string

        val containsHour = string.contains(hourString)
        val containsMinute = string.contains(minuteString)

        if (containsHour) {
            // Next local midnight; hours left are truncated, so 90 minutes left shows as 1.
            val calendar = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                add(Calendar.DATE, 1)
            }

            // ms / 3600000 = h
            val timeLeftInHours = (calendar.timeInMillis - System.currentTimeMillis()) / 3600000

            newString = string.replace(hourString, timeLeftInHours.toString())

            if (timeLeftInHours == 1L)
                // Replaces every "hours" in the text, not only the one beside the placeholder.
                newString = newString.replace("hours", "hour")
        }

        if (containsMinute) {
            // ms / 60000 = m
            val timeLeftInMinutes = ceil(timeLeft.toDouble() / 60000.0).toInt()

            newString = newString.replace(minuteString, timeLeftInMinutes.toString())

            if (timeLeftInMinutes == 1)
                newString = newString.replace("minutes", "minute")
        }

        return newString
    }

    private fun setUpNotifications(context: Context, badge: DailyPlayBadge) {
        val validNotifications = ArrayList<DailyPlayNotification>()

        val dailyObj = FeatureManager.getFeature("daily_play_push")
        val dailyJson = dailyObj.params

        // Later matches overwrite earlier ones, so the order of these keys decides which
        // qualifying notification is sent.
        for (key in JSONParser.convertJSONArrayToStringArray(dailyJson.names())) {
            val notificationObj = FeatureManager.getObjectParam("daily_play_push", key)

            // Entries that are not JSON objects are skipped.
            if (notificationObj != null) {
                validNotifications.add(
                    DailyPlayNotification(
                        notificationObj,
                        badge.economyType
                    )
                )
            }
        }

        // Pick the last notification in the list whose requirements are all met.
        var dailyPlayNotification: DailyPlayNotification? = null
        for (notification in validNotifications) {

            // Calendar object to get the time user will attempt to receive notification at
            val calendar = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            // Time of first play
            val firstPlayed = UserManager.localUser()?.firstPlayed ?: 0L

            // Start of today, before the calendar is moved to noPlayHour
            val startOfToday = calendar.timeInMillis

            // If user has latestHour within notification, we set latest hour, adding a day if
            // necessary. This ensures notification not sent if user playing after latestHour.
            val latestHourTime = if (notification.latestHour >= 0) {
                val latestHourCal = Calendar.getInstance().apply {
                    timeInMillis = calendar.timeInMillis
                    set(Calendar.HOUR_OF_DAY, notification.latestHour)
                    // Shifted a day when the badge is complete, matching the day shift of
                    // noPlayHour below.
                    if (badge.isComplete) add(Calendar.DATE, 1)
                }
                latestHourCal.timeInMillis
            } else {
                // No upper bound; the latestHour >= 0 check below also ignores this value.
                Long.MAX_VALUE
            }

            // If user has noPlayHour within notification, we set noPlayHour, adding a day if necessary.
            val dailyPlayHour = if (notification.noPlayHour >= 0) {
                // This mutates the shared calendar, so startOfToday and latestHourCal must be read
                // from it before this point.
                calendar.set(Calendar.HOUR_OF_DAY, notification.noPlayHour)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                // Moves the send time to tomorrow when today's badge is done or today's hour has
                // already passed, so a send time never falls in the past for this reason.
                if (badge.isComplete || System.currentTimeMillis() > calendar.timeInMillis) calendar.add(Calendar.DATE, 1)
                calendar.timeInMillis
            } else {
                -1L
            }

            // If user is mid-quest, or no noPlayHour is given, we send a user a notification "timeAfterPlay" ms after the last play
            val timeToSend =
                if (badge.progress != 0 && !badge.isComplete || notification.noPlayHour <= -1) {
                    // Reached when progress is nonzero and the badge is incomplete, or when there
                    // is no noPlayHour, because && binds tighter than ||.
                    UserBadgeManager.lastPlayed + notification.timeAfterPlay
                } else {
                    dailyPlayHour
                }

            // Going one variable at a time,

            // Only required if daily play badge complete AND no daily play hour
            val didBadgeCompleteRequirement = !badge.isComplete || notification.noPlayHour > -1

            // Only required if not 0 or would be "-1 day quest", in which case it's 0
            val isDayInStreakRequirement =
                notification.currentStreak == -1 || badge.currentStreak == notification.currentStreak

            // Only required if firstDay provided: first play must be after the start of today.
            val isFirstDayInWindowRequirement = !notification.firstDay || firstPlayed > startOfToday

            // True if a latestHour is provided and the send time is at or after it
            val isSendTimeAfterLatestHour = notification.latestHour >= 0 && timeToSend >= latestHourTime

            // The requirement for this notification is not met if the time to send it is not after the current time, OR if it is at or after the latest hour
            val didPassTimeRequirement = !(isSendTimeAfterLatestHour || System.currentTimeMillis() >= timeToSend)

            // Without a noPlayHour, the user must already have played today.
            val didPassNoPlayHourRequirement = notification.noPlayHour > -1 || badge.timePlayed > 0

            // If user fulfills all of the above requirements, keep this notification as the current pick.
            if (didBadgeCompleteRequirement && isDayInStreakRequirement && isFirstDayInWindowRequirement && didPassTimeRequirement && didPassNoPlayHourRequirement) {
                // Milliseconds left in the goal; e.g. goal 1800000, progress 600000 gives 1200000,
                // shown as "20" minutes.
                notification.timeLeft = badge.goal - if (badge.isComplete) 0 else badge.progress
                notification.timeToSend = timeToSend

                dailyPlayNotification = notification
            }
        }

        // If user matches any notification requirements, we create and send alarm for that
        // notification.
        var startAlarm = false
        if (dailyPlayNotification != null) {
            val intent = Intent(context, AlarmReceiver::class.java)
            intent.putExtra("alarm_type", 6)
            // The whole object is serialized, so timeLeft and the texts are fixed now; only the
            // hour count is recomputed at send time.
            intent.putExtra("dp_noti", SerializationUtils.serialize(dailyPlayNotification))

            // The delay is positive when scheduled, since the time requirement demanded timeToSend
            // after now.
            AlarmReceiver().setAlarm(
                context,
                intent,
                6,
                dailyPlayNotification.timeToSend - System.currentTimeMillis()
            )
            startAlarm = true
        }

        // When nothing qualifies, the alarm with this same type is cancelled so an earlier pick
        // does not fire.
        if (!startAlarm) AlarmReceiver().cancelAlarm(context, 6)
    }

    fun sendNotification(context: Context, intent: Intent) {
        val notificationBytes = intent.getByteArrayExtra("dp_noti")

        if (notificationBytes != null) {
            val notification = SerializationUtils.deserialize<DailyPlayNotification>(notificationBytes)

            val timeLeft = notification.timeLeft
            val title = insertCorrectTimes(notification.title, timeLeft)
            val body = insertCorrectTimes(notification.body, timeLeft)

            val bundle = NotificationSender.getPushBundle("daily_play")
            bundle.putString("TITLE", title)

            val pendingIntent = Intent(context, MainActivity::class.java)

            NotificationSender().sendBrinetiaNotification(context, title, body, context.getString(R.string.brinetia_channel),
                DAILY_PLAY_CHANNEL_ID, pendingIntent, bundle)
        }
    }

    /**
     * Set alarm for when daily play checks should go off
     */
    fun setDailyPlayCheckAlarm(context: Context) {
        val user = UserManager.localUser()
        if (user != null) {
            // Get a random time in between 0 and DAILY_PLAY_CHECK_INTERVAL ms to start DP Badge check
            val randomTime = NotificationHelper.getRandomTime(user.uid, DAILY_PLAY_CHECK_INTERVAL, DAILY_PLAY_RANDOM_TIME)

            // Set dailyPlayCheckCal time to DAILY_PLAY_CHECK_HOUR, and add the random time to it
            val dailyPlayCheckCal = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, DAILY_PLAY_CHECK_HOUR)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)

                // If it is after the daily play check hour today, we want the alarm to start tomorrow
                if (timeInMillis < System.currentTimeMillis())
                    // Compared before the random offset is added, so a call at 16:30 always
                    // schedules tomorrow.
                    add(Calendar.DATE, 1)

                timeInMillis += randomTime
            }

            // Schedule the daily play check alarm
            val intent = Intent(
                context,
                AlarmReceiver::class.java
            )

            intent.putExtra("alarm_type", 10)

            AlarmReceiver().setAlarm(context, intent, 10,
                dailyPlayCheckCal.timeInMillis - System.currentTimeMillis())
        }
    }

}
