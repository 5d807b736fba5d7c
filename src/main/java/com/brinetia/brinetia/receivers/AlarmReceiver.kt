/*
 * Schedules, cancels and handles every timed alarm the app uses, all as broadcasts to this one
 * receiver. Each alarm is a PendingIntent keyed by a request code, and that same code is also
 * stored in the alarm_type extra. onReceive reads the extra and passes control to the matching
 * notification or background manager. The set methods check for an existing PendingIntent with
 * FLAG_NO_CREATE, so they can replace an alarm or leave it alone. These are instance methods, so
 * callers need a receiver instance to schedule or cancel.
 */
package com.brinetia.brinetia.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.analytics.KinesisFirehose
import com.brinetia.brinetia.analytics.ReferrerForwarder
import com.brinetia.brinetia.badges.Badge
import com.brinetia.brinetia.campaigns.CampaignPromptManager
import com.brinetia.brinetia.chatfeed.Conversation
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.loyaltystatus.LoyaltyNotificationManager
import com.brinetia.brinetia.notifications.OrderRetentionNotificationManager
import com.brinetia.brinetia.notifications.buildhabit.BuildHabitNotificationManager
import com.brinetia.brinetia.notifications.chat.GameChatNotificationManager
import com.brinetia.brinetia.notifications.chat.PrivateChatNotificationManager
import com.brinetia.brinetia.notifications.contest.ContestNotificationManager
import com.brinetia.brinetia.notifications.dailyplay.DailyPlayNotificationManager
import com.brinetia.brinetia.notifications.earlyattraction.EarlyAttractionNotificationManager
import com.brinetia.brinetia.notifications.earlyattraction.GuestSignupNotificationManager
import com.brinetia.brinetia.notifications.keephabit.KeepHabitNotificationManager
import com.brinetia.brinetia.services.NotificationSender
import com.brinetia.brinetia.tips.newuser.NewUserTipManager
import com.brinetia.brinetia.user.BadgeNotificationManager
import com.brinetia.brinetia.utils.DataCollectionManager
import com.brinetia.brinetia.utils.FeatureManager
import java.util.Calendar
import java.util.Random
import org.apache.commons.lang3.SerializationUtils
import org.apache.commons.lang3.exception.ExceptionUtils

/**
 * Alarm receiver.
 */

class AlarmReceiver : BroadcastReceiver() {

    /**
     * Every alarm targets this same class, so the request code is the only thing that keeps their
     * PendingIntents apart. Android matches PendingIntents on the request code and the intent's
     * component and action, not on extras.
     */
    companion object {
        const val ALARM_TYPE_ARG = "alarm_type"
        const val GAME_ARG = "game"
        const val CONVERSATION_ARG = "conversation"
        const val UID_ARG = "uid"

        //alarm intent request values. Must be unique.
        const val GAME_PLAY_PUSH = 1
        const val GAME_CHAT_HISTORY_PUSH = 2
        const val PRIVATE_CHAT_HISTORY_PUSH = 3
        const val BADGE_RETENTION_NOTIFICATION = 4
        const val INSTALL_PUSH = 5
        const val DAILY_PLAY_PUSH = 6
        const val CONTEST_LIVE_PUSH = 7
        const val CONTEST_ALMOST_DONE = 8
        const val CONTEST_CHECK = 9
        const val DAILY_PLAY_CHECK = 10
        const val IDLE_NOTIFICATION = 11
        const val ORDER_APPROVED_RETENTION = 12
        const val LOYALTY_STATUS_EXPIRE = 13
        const val SENSOR_COLLECTION = 14
        const val EARLY_ATTRACTION_CHECK = 15
        const val BUILD_HABIT_CHECK = 16
        const val KEEP_HABIT_CHECK = 17
        const val FIREHOSE_ANALYTICS = 18
        const val NEW_USER_TIPS = 19
        const val GUEST_SIGNUP_REMINDER = 20
        const val BOOST_NOTIFICATION = 21

        /**
         * 300,000 ms. THIRTY_MINUTES is 1,800,000 ms and TWO_HOURS is 7,200,000 ms, both used as
         * delays or intervals.
         */
        const val FIVE_MINUTES = 5 * 60 * 1000L
        const val THIRTY_MINUTES = 30 * 60 * 1000L
        const val TWO_HOURS = 2 * 60 * 60 * 1000L

        //Extra data to be delivered to us through intents
        const val BADGE_NOTIFICATION_BADGE = "badge"
        /**
         * Extra keys used by the daily-play and contest alarms.
         */
        const val DAILY_PLAY_NOTIFICATION = "dp_noti"
        const val CONTEST_NOTIFICATION = "contest_noti"
    }

    /**
     * Builds an intent like the ones the set methods create. Because extras are not compared, this
     * also matches alarms whose intents carried extra data.
     */
    private fun alarmExists(context: Context, requestCode: Int): Boolean {
        val intent = Intent(context, AlarmReceiver::class.java)
        intent.putExtra(ALARM_TYPE_ARG, requestCode)
        return alarmExists(context, intent, requestCode)
    }

    /**
     * FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent, so the
     * check itself schedules nothing.
     */
    private fun alarmExists(context: Context, intent: Intent, requestCode: Int): Boolean {
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) != null
    }

    private fun cancelAlarm(context: Context, intent: Intent, requestCode: Int) {
        if (!alarmExists(context, intent, requestCode)) return

        // FLAG_IMMUTABLE is required for apps targeting Android 12 and later, and all
        // PendingIntents here use it.
        val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        alarmManager?.cancel(pendingIntent)

        // Cancelling the PendingIntent as well as the alarm makes later FLAG_NO_CREATE lookups
        // return null, so alarmExists reports false afterward.
        pendingIntent.cancel()
    }

    fun cancelAlarm(context: Context, requestCode: Int) {
        val intent = Intent(context, AlarmReceiver::class.java)
        intent.putExtra(ALARM_TYPE_ARG, requestCode)

        cancelAlarm(context, intent, requestCode)
    }

    /**
     * Cancels each request code one by one. FIREHOSE_ANALYTICS is not in this list, so an alarm
     * set with that code stays scheduled.
     */
    fun cancelAllAlarms(context: Context) {
        cancelAlarm(context, GAME_PLAY_PUSH)
        cancelAlarm(context, GAME_CHAT_HISTORY_PUSH)
        cancelAlarm(context, PRIVATE_CHAT_HISTORY_PUSH)
        cancelAlarm(context, BADGE_RETENTION_NOTIFICATION)
        cancelAlarm(context, INSTALL_PUSH)
        cancelAlarm(context, DAILY_PLAY_PUSH)
        cancelAlarm(context, CONTEST_LIVE_PUSH)
        cancelAlarm(context, CONTEST_ALMOST_DONE)
        cancelAlarm(context, CONTEST_CHECK)
        cancelAlarm(context, DAILY_PLAY_CHECK)
        cancelAlarm(context, IDLE_NOTIFICATION)
        cancelAlarm(context, ORDER_APPROVED_RETENTION)
        cancelAlarm(context, LOYALTY_STATUS_EXPIRE)
        cancelAlarm(context, SENSOR_COLLECTION)
        cancelAlarm(context, EARLY_ATTRACTION_CHECK)
        cancelAlarm(context, BUILD_HABIT_CHECK)
        cancelAlarm(context, KEEP_HABIT_CHECK)
        cancelAlarm(context, NEW_USER_TIPS)
        cancelAlarm(context, GUEST_SIGNUP_REMINDER)
        cancelAlarm(context, BOOST_NOTIFICATION)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // If the extra is missing, the value is -1. That matches no branch, and nothing happens.
        val alarmType = intent.getIntExtra(ALARM_TYPE_ARG, -1)

        try {
            when (alarmType) {
                GAME_PLAY_PUSH -> GamePlayPushReceiver.onReceive(context)
                GAME_CHAT_HISTORY_PUSH -> {
                    val gameByteArray = intent.getByteArrayExtra(GAME_ARG)
                    val uid = intent.getStringExtra(UID_ARG)

                    // The notification is sent only when the serialized game is present and the
                    // uid is non-null and non-empty.
                    if (gameByteArray != null && uid != null && uid != "")
                        GameChatNotificationManager.sendNewMessagesNotification(
                            context,
                            SerializationUtils.deserialize<Game>(gameByteArray),
                            uid
                        )
                }
                PRIVATE_CHAT_HISTORY_PUSH -> {
                    val conversationByteArray = intent.getByteArrayExtra(CONVERSATION_ARG)
                    val uid = intent.getStringExtra(UID_ARG)

                    if (conversationByteArray != null && uid != null && uid != "")
                        // Uses the same guard as the game chat branch, but deserializes a
                        // Conversation.
                        PrivateChatNotificationManager.sendNewMessagesNotification(
                            context,
                            SerializationUtils.deserialize<Conversation>(conversationByteArray),
                            uid
                        )
                }
                BADGE_RETENTION_NOTIFICATION -> {
                    val badgeByteArray = intent.getByteArrayExtra(BADGE_NOTIFICATION_BADGE)

                    BadgeNotificationManager.getInstance().sendNotification(
                        SerializationUtils.deserialize<Badge>(badgeByteArray)
                    )
                }
                INSTALL_PUSH -> ReferrerForwarder.sendNotification(context)
                DAILY_PLAY_PUSH -> DailyPlayNotificationManager.sendNotification(context, intent)
                // Both contest codes go to one handler. The handler reads the intent itself to
                // tell them apart.
                CONTEST_LIVE_PUSH,
                CONTEST_ALMOST_DONE -> ContestNotificationManager.sendNotification(context, intent)
                CONTEST_CHECK -> ContestNotificationManager.checkForContest(context)
                DAILY_PLAY_CHECK -> {
                    // The next check alarm is set before the check runs. If the check throws, the
                    // catch below still leaves the next alarm in place.
                    DailyPlayNotificationManager.setDailyPlayCheckAlarm(context)
                    DailyPlayNotificationManager.checkForNotifications(context)
                }
                IDLE_NOTIFICATION -> {
                    var title = context.getString(R.string.idle_notification_title)
                    var body = context.getString(R.string.idle_notification_body)

                    // Values from FeatureManager replace the string-resource defaults only when
                    // they are non-empty. Otherwise the bundled title and body are used.
                    val titleAdjusted = FeatureManager
                        .getStringParam("idle_notification", "title")

                    val bodyAdjusted = FeatureManager
                        .getStringParam("idle_notification", "body")

                    if (titleAdjusted.isNotEmpty()) title = titleAdjusted
                    if (bodyAdjusted.isNotEmpty()) body = bodyAdjusted

                    val notificationSender = NotificationSender()
                    notificationSender.sendNotification(
                        context,
                        title,
                        body,
                        context.getString(R.string.brinetia_channel),
                        1996,
                        Intent(),
                        null,
                        false,
                        false
                    )
                }
                ORDER_APPROVED_RETENTION -> {
                    OrderRetentionNotificationManager.sendNotification(context)
                }
                LOYALTY_STATUS_EXPIRE -> {
                    LoyaltyNotificationManager.sendLoyaltyStatusExpireNotification(context)
                }
                SENSOR_COLLECTION -> {
                    DataCollectionManager.registerSensorsForSampling("raw_sensor_event_listener")
                }
                EARLY_ATTRACTION_CHECK -> {
                    EarlyAttractionNotificationManager.checkForNotification(context)
                }
                BUILD_HABIT_CHECK -> {
                    BuildHabitNotificationManager.checkForNotification(context)
                }
                KEEP_HABIT_CHECK -> {
                    // Re-arms the check before running it, as in the daily-play branch.
                    KeepHabitNotificationManager.setKeepHabitCheckAlarm(context)
                    KeepHabitNotificationManager.checkForNotification(context)
                }
                FIREHOSE_ANALYTICS -> {
                    KinesisFirehose.SubmitRecords().execute()
                }
                NEW_USER_TIPS -> {
                    NewUserTipManager.showTipNotificationIfAppropriate(context)
                }
                GUEST_SIGNUP_REMINDER -> {
                    GuestSignupNotificationManager.sendNotification(context)
                }
                BOOST_NOTIFICATION -> {
                    val gameByteArray = intent.getByteArrayExtra(GAME_ARG)
                    // With no game bytes, the boost prompt is skipped.
                    gameByteArray?.let {
                        val game = SerializationUtils.deserialize<Game>(gameByteArray)
                        CampaignPromptManager.sendNotification(context, game)
                    }
                }
            }
        } catch (ex: Exception) {
            // Any exception from a handler is logged to Analytics under ON_RECEIVE_ERROR with the
            // alarm type, message and stack trace, and onReceive then returns normally.
            val bundle = Bundle()
            bundle.putInt("TYPE", alarmType)
            bundle.putString("MESSAGE", ex.message)
            bundle.putString("STACK_TRACE", ExceptionUtils.getStackTrace(ex))
            Analytics.logEvent("ON_RECEIVE_ERROR", bundle)
        }
    }

    /**
     * Schedules a one-shot alarm whose intent carries only the alarm type.
     */
    fun setAlarm(context: Context, requestCode: Int, time: Long) {
        val intent = Intent(context, AlarmReceiver::class.java)
        intent.putExtra(ALARM_TYPE_ARG, requestCode)
        setAlarm(context, intent, requestCode, time)
    }

    fun setAlarm(context: Context, intent: Intent, requestCode: Int, time: Long) {
        // The existing alarm is cancelled first. Without FLAG_UPDATE_CURRENT, getBroadcast would
        // otherwise return the old PendingIntent with its old extras instead of using this
        // intent's extras.
        if (alarmExists(context, intent, requestCode))
            cancelAlarm(context, intent, requestCode)

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

        // Time is a delay, not a clock time. Passing FIVE_MINUTES fires about 300,000 ms from now.
        // RTC_WAKEUP wakes the device, and set() allows the system to deliver it late.
        alarmManager?.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().timeInMillis + time, pendingIntent)
    }

    fun setAlarmRepeating(context: Context, requestCode: Int, time: Long) {
        // If the alarm already exists, this returns right away, so a repeating alarm's interval is
        // never changed by calling this again.
        if (alarmExists(context, requestCode)) return

        val intent = Intent(context, AlarmReceiver::class.java)
        intent.putExtra(ALARM_TYPE_ARG, requestCode)

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

        // The first delivery is due immediately, then repeats every time ms. For example,
        // TWO_HOURS repeats every 7,200,000 ms.
        alarmManager?.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().timeInMillis, time, pendingIntent)
    }

    /**
     * Works like setAlarm, except the delay is picked at random within a window that starts thirty
     * minutes out.
     */
    fun setAlarmWindow(context: Context, intent: Intent, requestCode: Int, time: Long) {
        if (alarmExists(context, intent, requestCode))
            cancelAlarm(context, intent, requestCode)

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        // Picks a random delay in [0, time) and adds thirty minutes. With time = TWO_HOURS, the
        // alarm fires between 30 minutes and 2 hours 30 minutes from now.
        val duration = (Random().nextDouble() * time).toLong() + THIRTY_MINUTES

        alarmManager?.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().timeInMillis + duration, pendingIntent)
    }
}
