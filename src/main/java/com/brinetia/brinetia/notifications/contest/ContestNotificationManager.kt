package com.brinetia.brinetia.notifications.contest

import android.content.Context
import android.content.Intent
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.contests.Contest
import com.brinetia.brinetia.contests.ContestManager
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.notifications.NotificationHelper
import com.brinetia.brinetia.receivers.AlarmReceiver
import com.brinetia.brinetia.services.NotificationSender
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import java.util.Calendar
import org.apache.commons.lang3.SerializationUtils
import org.json.JSONObject

object ContestNotificationManager {

    // The amount of time in between checking if a contest is available
    private const val CONTEST_CHECK_INTERVAL: Int = 3600000
    // Hour that the user will receive contest notifications
    private const val CONTEST_CHECK_HOUR: Int = 16
    // Param name used to parse JSON with the flag/param values
    private const val CONTEST_RANDOM_TIME: String = "contest_random_time"
    // Json param type used to tell if the contest notification is a front end type
    private const val FRONT_END_TYPE: String = "frontend"
    // Topic of the new contest notification
    private const val NEW_CONTEST_TYPE: String = "newContest"
    // Topic of the notification reminding the user to complete the contest
    private const val CONTEST_NOT_COMPLETED_TYPE: String = "contestNotComplete"
    // Notification id for contest notifications
    private const val CONTEST_CHANNEL_ID: Int = 131
    // Flag for notification being sent
    private const val NOTIFICATION_SENT: Int = 1

    /**
     * Checks for any dynamic string insertions like for the prize
     * @param toCheck The string that is checked
     * @param notification The notification thats being sent
     *
     * @return returns a string with a possible insertion
     */
    private fun checkForInsertions(toCheck: String, notification: ContestNotification) : String {
        var toReturn = toCheck
        // The match is greedy, from the first "(" to the last ")" on a line. A replacement happens
        // only when that whole match is "(prize)", and it then covers every occurrence in toCheck.
        val toReplace = Regex("(\\(.*\\))").findAll(toCheck)
        toReplace.forEach {
            when (it.value) {
                "(prize)" -> {
                    toReturn = toCheck.replace("(prize)", notification.prize, false)
                }
            }
        }
        return toReturn
    }
    /**
     * Get a unique key for a contest notification
     *
     * @param uid user id for notification
     * @param contestId The contest Id to link notification with a contest
     * @param notiType The type of notification it is
     *
     * @return returns a unique key for a contest notification
     */
    private fun getNotificationKey(uid: String, contestId: String, notiType: String) : String {
        return uid + "_" + contestId + "_" + notiType
    }

    /**
     * Gets the time a contest notification should be sent at
     * @param notificationObject Object used from server to get time info
     * @param contest The contest that the notification is linked to
     *
     * @return returns the time for the notification, or 0 if it should not be sent
     */
    private fun getNotificationTime(notificationObject: JSONObject, contest: Contest) : Long {
        val calendar = Calendar.getInstance()
        when (JSONParser.parseJSONString(notificationObject, "topic")) {
            NEW_CONTEST_TYPE -> {
                // Joined contests get no new-contest notice.
                if (contest.joined) return 0
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                calendar.set(Calendar.HOUR_OF_DAY, JSONParser.parseJSONInteger(notificationObject, "hour"))
                // Once today's configured hour has passed, the next day's is used. Example: hour
                // 16 at 17:30 gives tomorrow 16:00.
                if (calendar.timeInMillis < System.currentTimeMillis()) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                }
                // Notices that would land at or after the contest end are dropped with 0.
                return if (calendar.timeInMillis < contest.end) calendar.timeInMillis else 0
            }
            CONTEST_NOT_COMPLETED_TYPE -> {
                // Only joined, unfinished contests get a reminder.
                if (!contest.joined || contest.isComplete) return 0
                calendar.timeInMillis = contest.end
                calendar.timeInMillis -= JSONParser.parseJSONLong(notificationObject, "timeBeforeEnd", 0L)
                // Move to the configured hour, no earlier than timeBeforeEnd before the contest end
                val safeTimeToSet = calendar.timeInMillis
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                calendar.set(Calendar.HOUR_OF_DAY, JSONParser.parseJSONInteger(notificationObject, "hour"))
                // If the configured hour on that day is earlier than end minus timeBeforeEnd, the
                // next day's is used. Example: end Fri 12:00, one day before, hour 10 gives Thu
                // 10:00 < Thu 12:00, so Fri 10:00.
                if (calendar.timeInMillis < safeTimeToSet) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                }
                val timeToSet = contest.timeJoined + JSONParser.parseJSONLong(notificationObject, "timeAfterJoin", 0L)
                // Only one day is added, so the result can still precede timeToSet when the gap
                // exceeds a day.
                if (calendar.timeInMillis < timeToSet) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                }
                // Past times and times at or after the contest end return 0.
                if (System.currentTimeMillis() < calendar.timeInMillis && calendar.timeInMillis < contest.end) {
                    return calendar.timeInMillis
                } else {
                    return 0
                }
            }
        }
        // Any other topic is never scheduled.
        return 0
    }

    /**
     * Used to set up a alarm for contest notification
     * @param context Context used to send alarm
     * @param contest Contest the notifications are for
     */
    internal fun setUpNotifications(context: Context, contest: Contest) {
        val localUser = UserManager.localUser() ?: return
        val contestNotis = arrayListOf<JSONObject>()
        // Every param of the contest_push feature is a candidate, but only those typed "frontend"
        // are kept.
        val contestNames = JSONParser.convertJSONArrayToStringArray(FeatureManager.getFeature("contest_push").params.names())
        contestNames.forEach {
            val contestNoti = FeatureManager.getObjectParam("contest_push", it)
            if (contestNoti != null && JSONParser.parseJSONString(contestNoti, "type") == FRONT_END_TYPE)
            contestNotis.add(contestNoti)
        }
        val validNotis = arrayListOf<ContestNotification>()
        contestNotis.forEach {
            val sendTime = getNotificationTime(it, contest)
            // 0 marks a notice that must not be sent.
            if (sendTime > 0) {
                validNotis.add(ContestNotification(it, contest, (localUser.uid)).apply {
                    timeToSend = sendTime
                })
            }
        }
        validNotis.forEach {
            // getNotificationTime returns 0 for every other topic, so only these two topics reach
            // this point.
            val notificationCode = when (it.topic) {
                NEW_CONTEST_TYPE -> 7
                CONTEST_NOT_COMPLETED_TYPE -> 8
                else -> return
            }
            val intent = Intent(context, AlarmReceiver::class.java)
            intent.putExtra("alarm_type", notificationCode)
            // sendNotification reads this same extra back and deserializes it.
            intent.putExtra("contest_noti", SerializationUtils.serialize(it))
            // The alarm type doubles as the code given to setAlarm, and cancelNotification takes
            // the same code. The delay is in milliseconds from now.
            AlarmReceiver().setAlarm(context, intent, notificationCode, it.timeToSend - System.currentTimeMillis())
        }
    }

    /**
     * Used to send contest local notification
     * @param context Context used to send notification
     * @param intent Alarm intent holding the serialized contest notification
     */
    fun sendNotification(context: Context, intent: Intent) {
        // Without the serialized notification, nothing is sent.
        val data = intent.getByteArrayExtra("contest_noti")?: return
        val notification = SerializationUtils.deserialize<ContestNotification>(data)
        val title = ContestNotificationManager.checkForInsertions(notification.title, notification)
        val body = ContestNotificationManager.checkForInsertions(notification.body, notification)
        val extras = NotificationSender.getPushBundle("contest")
        extras.putString("TITLE", title)
        val newIntent = Intent(context, MainActivity::class.java)
        newIntent.putExtra("contest_id", notification.contestId)
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Every contest notification uses the fixed id 131.
        NotificationSender().sendBrinetiaNotification(context, title, body, context.getString(R.string.brinetia_channel), CONTEST_CHANNEL_ID, newIntent, extras)
    }

    /**
     * Sets the contest check alarm and sets up notifications for the current contest, fetching the contests if there is none
     *
     * @param context Context used to set up the alarms
     */
    fun checkForContest(context: Context) {
        // The check alarm is rescheduled before the contest lookup, so the daily check continues
        // even when no contest is found.
        setContestCheckAlarm(context)
        val currentContest = ContestManager.getCurrentContest()
        if (currentContest != null) setUpNotifications(context, currentContest)
        else ContestManager.fetchContests(context,
                { contest, status ->
                    if (contest != null) {
                        // The fetch status is ignored. A null contest schedules nothing.
                        setUpNotifications(context, contest)
                    }
                }, null)
    }

    /**
     * Sets up a alarm that will check if a contest is available
     *
     * @param context Context used to set up the alarm
     */
    fun setContestCheckAlarm(context: Context) {
        val localUser = UserManager.localUser() ?: return
        val randomTime = NotificationHelper.getRandomTime(localUser.uid, CONTEST_CHECK_INTERVAL, CONTEST_RANDOM_TIME)
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, CONTEST_CHECK_HOUR)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // Once today's 16:00 has passed, tomorrow's is used. The random offset is added after this
        // rollover, so the alarm can land after 16:00.
        if (calendar.timeInMillis < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        calendar.timeInMillis += randomTime
        val intent = Intent(context, AlarmReceiver::class.java)
        intent.putExtra("alarm_type", 9)
        // setAlarm takes a delay, so the target time is converted to milliseconds from now.
        AlarmReceiver().setAlarm(context, intent, 9, calendar.timeInMillis - System.currentTimeMillis())
    }

    /**
     * Cancel a notification with a specific type
     * @param notiType The type of notification that is being cancelled
     * @param context Context used to cancel alarm
     */
    fun cancelNotification(context: Context, notiType: Int) {
        val alarmReceiver = AlarmReceiver()
        alarmReceiver.cancelAlarm(context, notiType)
    }
}
