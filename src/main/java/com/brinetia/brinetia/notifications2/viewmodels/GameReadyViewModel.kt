/*
 * Supplies the content of the game-ready notification for one game. The text and target depend on
 * two things: whether the game title is shorter than 23 characters, and whether the feature's
 * redirect_game_details parameter is set. Title, body and intent are getters, so each read looks
 * up the feature parameter and string resources again. analyticsBundle, by contrast, is computed
 * once at construction. The feature's enabled flag can switch the notification off.
 */
package com.brinetia.brinetia.notifications2.viewmodels

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.notifications2.general.viewmodel.NotificationViewModel
import com.brinetia.brinetia.services.NotificationSender
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.timeplay.TimeTrackingKt
import com.brinetia.brinetia.utils.FeatureManager

class GameReadyViewModel(
        private val context: Context,
        private val game: Game,
        private val gameReadyFeature: FeatureManager.Features.Feature
) : NotificationViewModel {

    /**
     * This must stay above analyticsBundle, because property initializers run in order and
     * getPushBundle reads type.
     */
    override val type = "game_ready_notification"

    companion object {
        private const val LONG = "LONG"
        private const val SHORT_TITLE_CUTOFF = 23
    }

    override val channelId = 1234
    /**
     * LONG is true when the title has 23 or more characters, which is the case where the generic
     * title is shown.
     */
    override val analyticsBundle: Bundle = NotificationSender
            .getPushBundle(type)
            .apply { putBoolean(LONG, !isShortTitle()) }

    private fun isShortTitle() = game.title.length < SHORT_TITLE_CUTOFF

    override fun canShowCheck() = gameReadyFeature.enabled

    override val intent: Intent
        get() {
            // With the redirect, the intent opens the details screen with the game as an extra.
            // Otherwise it is a launch intent for the game's package, tagged with this type.
            return if (redirectGameDetails()) {
                Intent(context, GameDetails::class.java)
                        .putExtra("com.brinetia.brinetia.GAME_DETAILS", game)
            } else {
                TimeTrackingKt.getGameLaunchIntent(context, game.packageNumber, type)
            }
        }

    override val body: String
        get() {
            // A short title already names the game, so the body stays generic. A long title, for
            // example 30 characters, gets the generic title, and the body names the game after
            // passing it through getShortTitle with 15.
            return if (redirectGameDetails() && isShortTitle()) {
                StringInterpolator.getString(context, R.string.notification_game_ready_body_generic_game_details)
            } else if (redirectGameDetails() && !isShortTitle()) {
                StringHelper.insertString(
                        StringInterpolator.getString(context, R.string.notification_game_ready_body_game_details),
                        StringHelper.getShortTitle(game.title, 15)
                )
            } else if (!redirectGameDetails() && isShortTitle()) {
                StringInterpolator.getString(context, R.string.notification_game_ready_body_generic)
            } else {
                StringHelper.insertString(
                        StringInterpolator.getString(context, R.string.notification_game_ready_body),
                        StringHelper.getShortTitle(game.title, 15)
                )
            }
        }

    override val title: String
        get() {
            // A 22-character title is inserted whole, while at 23 characters the generic title is
            // used.
            return if (isShortTitle()) {
                StringHelper.insertString(StringInterpolator.getString(context, R.string.notification_game_ready_title), game.title)
            } else {
                StringInterpolator.getString(context, R.string.notification_game_ready_title_generic)
            }
        }

    fun redirectGameDetails(): Boolean {
        // Defaults to false, so without the parameter the notification launches the game.
        return gameReadyFeature.getBooleanParam("redirect_game_details", false)
    }
}
