/*
 * Decides whether to send a build-habit notification and schedules the alarm for that check. Both
 * paths rebuild a BuildHabitNotification from the "build_habit_push" feature params on every call.
 * setBuildHabitCheckAlarm schedules alarm type 16 near the configured send hour plus a per-user
 * offset. checkForNotification calls sendNotification only when the local user has a resolvable
 * last played game and enough sign-up time and activity.
 */
package com.brinetia.brinetia.notifications.buildhabit

import android.content.Context
import android.content.Intent
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.notifications.NotificationHelper
import com.brinetia.brinetia.receivers.AlarmReceiver
import com.brinetia.brinetia.services.NotificationSender
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager

object BuildHabitNotificationManager {

    private const val BUILD_HABIT_CHANNEL_ID:Int = 143
    /**
     * Fifteen minutes in milliseconds, the interval argument for the per-user random offset.
     */
    private const val BUILD_HABIT_INTERVAL: Int = 900000
    private const val BUILD_HABIT_RANDOM_TIME: String = "build_habit_random_time"

    fun checkForNotification(context: Context) {
        val notifInfo = FeatureManager.getFeature("build_habit_push").params
        val myNotif = BuildHabitNotification(context, notifInfo)
        val user: User? = UserManager.localUser()
        if (user != null) {
            val latestPlayedApp: Game? =
                GameManager.getInstance().getKeepPlayingGame(
                    PrefUtils.getFromPrefs(
                        "last_played_game",
                        null
                    )
                )
            // Without a resolvable last played game there is no package to put in the intent, so
            // nothing is sent.
            if(latestPlayedApp == null) {
                return
            }
            val hasBeenSignedUpLongEnough: Boolean =
                (NotificationHelper.getHoursSinceSignUp(user) > myNotif.hoursSinceSignUp)
            // Requires a positive totalGXP and at least nbGamesInstalled games. With the defaults,
            // a user signed up 21 hours ago with 1 game and 50 GXP qualifies, while one at exactly
            // 20 hours does not, because the hour check is strict.
            val hasActivity = !(user.totalGXP <= 0 || user.totalGames < myNotif.nbGamesInstalled)

            if (hasBeenSignedUpLongEnough && hasActivity) {
                sendNotification(context, myNotif, latestPlayedApp)
            }
        }
    }

    fun sendNotification(context: Context, notif: BuildHabitNotification, app: Game) {
        val extras = NotificationSender.getPushBundle("build_habit")
        // NID carries the configured id, which is an empty string when the params lack "nid".
        extras.putString("NID", notif.notificationId)

        // Create an Intent to open the main activity when the notification is tapped
        val mainActivityIntent =
            Intent(context, MainActivity::class.java)
        mainActivityIntent.putExtra("pid", app.packageNumber)
        val notificationSender =
            NotificationSender()
        notificationSender.sendBrinetiaNotification(
            context,
            notif.title,
            notif.body,
            context.getString(R.string.brinetia_channel),
            BUILD_HABIT_CHANNEL_ID,
            mainActivityIntent,
            extras
        )
    }
    fun setBuildHabitCheckAlarm(context: Context) {
        val notifInfo = FeatureManager.getFeature("build_habit_push").params
        val myNotif = BuildHabitNotification(context, notifInfo)
        val user: User? = UserManager.localUser()
        if (user != null) {
            val randomTime =
                NotificationHelper.getRandomTime(user.uid, BUILD_HABIT_INTERVAL, BUILD_HABIT_RANDOM_TIME)
            val notificationTime: Long =
                NotificationHelper.getTimeBeforeAlarm(myNotif.sendHour, randomTime, true)
            // Returns without setting an alarm when NotificationHelper.isOnDay rejects the
            // computed time for day 1 of this user.
            if(!NotificationHelper.isOnDay(user, 1, notificationTime)) {
                return
            }
            val i = Intent(context, AlarmReceiver::class.java)
            // Type 16 is both the extra and the request id passed to setAlarm.
            i.putExtra("alarm_type", 16)
            val alarmReceiver = AlarmReceiver()
            alarmReceiver.setAlarm(context, i, 16, notificationTime)
        }
    }
}
