/*
 * Sends a keep-habit push that leads the user back to a game. setKeepHabitCheckAlarm works out a
 * delay to the configured send hour plus a per-user random offset and sets an alarm of type 17.
 * checkForNotification sends only when four conditions all hold. It uses the game that GameManager
 * returns for the last played pid stored in prefs. The settings are re-read from the
 * "keep_habit_push" feature params on every call.
 */
package com.brinetia.brinetia.notifications.keephabit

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
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager

object KeepHabitNotificationManager {
    /**
     * Integer division is exact here: 3,600,000 / 4 = 900,000 ms, which is 15 minutes.
     */
    private const val KEEP_HABIT_INTERVAL = 60 * 60 * 1000 / 4 // 1/4th of an hour in ms
    /**
     * This is the prefs key handed to getRandomTime together with the uid.
     */
    private const val KEEP_HABIT_RANDOM_TIME = "keep_habit_random_time"
    private const val KEEP_HABIT_CHANNEL_ID = 144

    /**
     * Returns without sending when there is no local user or GameManager yields no game for the
     * stored pid, which may be null.
     */
    fun checkForNotification(context: Context) {
        val json =
            FeatureManager.getFeature("keep_habit_push").params
        val keepHabitNotification = KeepHabitNotification(context, json)
        val localUser = UserManager.localUser() ?: return
        // Getting the game
        val lastPlayedGamePid = PrefUtils.getFromPrefs("last_played_game", null)
        val keepPlayingGame = GameManager.getInstance().getKeepPlayingGame(lastPlayedGamePid) ?: return

        // If it has not been more than X hours since signup, do not send
        val doneUpdating = NotificationHelper.getHoursSinceSignUp(localUser) > keepHabitNotification.hoursSinceSignUp
        // if the user has not earned any xp, do not send
        val meetsXPNeed = localUser.totalGXP > 0
        // If the user has played fewer than the required number of apps, do not send
        val meetsAppsNeed = localUser.totalGames >= keepHabitNotification.nbGamesInstalled
        // if the app does not have a title (weird), do not send
        val hasGame = !keepPlayingGame.title.isNullOrEmpty()

        // All four checks are computed before this line, but the notification goes out only when
        // every one is true.
        if (doneUpdating && meetsXPNeed && meetsAppsNeed && hasGame) {
            sendNotification(context, keepHabitNotification, keepPlayingGame)
        }
    }

    /**
     * Applies no eligibility checks itself. The tap intent carries the game's packageNumber as
     * "pid", and the bundle carries the id as "NID".
     */
    fun sendNotification(context: Context, notification: KeepHabitNotification, game: Game) {
        val bundle = NotificationSender.getPushBundle("keep_habit")
        bundle.putString("NID", notification.notificationId)
        // The game title is inserted into the configured title through StringHelper.insertString.
        // The body is used unchanged.
        val title = StringHelper.insertString(notification.title, game.title)
        val body = notification.body
        val appIntent = Intent(context, MainActivity::class.java)
        appIntent.putExtra("pid", game.packageNumber)
        NotificationSender().sendBrinetiaNotification(
            context,
            title,
            body,
            context.getString(R.string.brinetia_channel),
            KEEP_HABIT_CHANNEL_ID,
            appIntent,
            bundle
        )
    }

    fun setKeepHabitCheckAlarm(context: Context) {
        val json =
            FeatureManager.getFeature("keep_habit_push").params
        val keepHabitNotification = KeepHabitNotification(context, json)
        val localUser = UserManager.localUser() ?: return
        // getRandomTime receives the uid, the 15-minute interval and the prefs key, and its result
        // feeds the delay below.
        val randomTime = NotificationHelper.getRandomTime(
            localUser.uid,
            KEEP_HABIT_INTERVAL,
            KEEP_HABIT_RANDOM_TIME
        )
        val timeBeforeAlarm =
            NotificationHelper.getTimeBeforeAlarm(keepHabitNotification.sendHour, randomTime, true)
        // When isOnDay reports true for day 1 at this delay, no alarm is set.
        if (NotificationHelper.isOnDay(localUser, 1, timeBeforeAlarm)) return
        val intent = Intent(context, AlarmReceiver::class.java)
        intent.putExtra("alarm_type", 17)
        // The same 17 serves as the alarm_type extra and the setAlarm code, and the Int delay is
        // widened to Long.
        AlarmReceiver().setAlarm(context, intent, 17, timeBeforeAlarm.toLong())
    }
}
