/*
 * Decides whether to post a habit reminder for a game and posts it through the shared notification
 * sender. checkForNotification builds the notification from the remote feature's params. It then
 * needs a local user, a keep-playing game for the given id, positive GXP and at least the
 * configured number of games before it calls sendNotification. sendNotification tags the push
 * bundle with the notification id and builds an intent for the main activity that carries the
 * game's package number.
 */
package com.brinetia.brinetia.notifications.buildhardhabit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.services.NotificationSender
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager

object BuildHardHabitNotificationManager {
    private const val BUILD_HARD_HABIT_CHANNEL_ID = 145

    fun checkForNotification(context: Context, gamePid: String) {
        val feature = FeatureManager.getFeature(
            "build_hard_habit_push"
        )
        val buildHardHabitNotification = BuildHardHabitNotification(context, feature.params)
        val localUser = UserManager.localUser()
        if (localUser != null) {
            val game = GameManager.getInstance().getKeepPlayingGame(gamePid)
            // With the default threshold of 1, a user with 1 game and 5 GXP qualifies, while a
            // user with 0 GXP never does.
            if (game != null && localUser.totalGXP > 0 && localUser.totalGames >= buildHardHabitNotification.nbGamesInstalled) {
                sendNotification(context, buildHardHabitNotification, game)
            }
        }
    }

    fun sendNotification(
        context: Context,
        notification: BuildHardHabitNotification,
        game: Game
    ) {
        val pushBundle: Bundle = NotificationSender.getPushBundle("build_hard_habit")
        pushBundle.putString("NID", notification.notificationId)
        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra("pid", game.packageNumber)
        NotificationSender().sendBrinetiaNotification(
            context,
            notification.title,
            notification.body,
            context.getString(R.string.brinetia_channel),
            BUILD_HARD_HABIT_CHANNEL_ID,
            intent, pushBundle, false, true
        )
    }
}
