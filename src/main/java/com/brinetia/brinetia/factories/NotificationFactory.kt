/*
 * Builds CustomNotification objects for boost prompts, two new-user tips and game-ready alerts.
 * The first three set title, body, tap intent, type string and channel id through
 * CustomNotification.Builder. The game-ready one builds a GameReadyViewModel from the context, the
 * game and the feature looked up under GAME_READY_NOTIFICATION, then passes it to
 * buildFromViewModel.
 */
package com.brinetia.brinetia.factories

import android.content.Context
import android.content.Intent
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.notifications2.general.view.CustomNotification
import com.brinetia.brinetia.notifications2.viewmodels.GameReadyViewModel
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.FeatureManager

object NotificationFactory {
    /**
     * Type strings passed to setType; only the game-ready one is public, and it is also the
     * FeatureManager key.
     */
    private const val NEW_USER_TIP_DAY_1 = "new_user_tip_day_1"
    private const val NEW_USER_TIP_DAY_2 = "new_user_tip_day_2"
    private const val BOOST_PROMPT_NOTIFICATION = "boost_prompt_notification"

    const val GAME_READY_NOTIFICATION = "game_ready_notification"
    /**
     * Ids passed to setChannelId, one per notification kind; only the game-ready id is visible
     * outside this object.
     */
    const val GAME_READY_NOTIFICATION_ID = 1234
    private const val NEW_USER_D1_ID = 1235
    private const val NEW_USER_D2_ID = 1236
    private const val BOOST_PROMPT_ID = 1237

    /**
     * The title inserts the game's choppedTitle into a string resource, and the body inserts, as
     * text, the campaign's adjusted multiplier for the game's unitMultiplier; tapping opens
     * GameDetails.
     */
    fun createBoostPromptNotification(context: Context, game: Game): CustomNotification {
        return CustomNotification.Builder()
            .setTitle(StringHelper.insertString(context.getString(R.string.personalized_boost_notification_title), game.choppedTitle))
            .setBody(StringHelper.insertString(context.getString(R.string.personalized_boost_notification_body), game.campaign.getAdjustedMultiplier(game.unitMultiplier).toString()))
            .setIntent(Intent(context, GameDetails::class.java).apply {
                // putExtra accepts Game here only if Game is Parcelable or Serializable.
                putExtra("com.brinetia.brinetia.GAME_DETAILS", game)
            })
            .setType(BOOST_PROMPT_NOTIFICATION)
            .setChannelId(BOOST_PROMPT_ID)
            .build()
    }

    /**
     * The day 1 and day 2 tips share a title and differ only in body, type and channel id; both
     * open MainActivity.
     */
    fun createDay1NewUserTipNotification(context: Context): CustomNotification {
        return CustomNotification.Builder()
            .setTitle(context.getString(R.string.new_user_tip_title))
            .setBody(context.getString(R.string.new_user_tip_day_1_body))
            .setIntent(Intent(context, MainActivity::class.java))
            .setType(NEW_USER_TIP_DAY_1)
            .setChannelId(NEW_USER_D1_ID)
            .build()
    }

    fun createDay2NewUserTipNotification(context: Context): CustomNotification {
        return CustomNotification.Builder()
            .setTitle(context.getString(R.string.new_user_tip_title))
            .setBody(context.getString(R.string.new_user_tip_day_2_body))
            .setIntent(Intent(context, MainActivity::class.java))
            .setType(NEW_USER_TIP_DAY_2)
            .setChannelId(NEW_USER_D2_ID)
            .build()
    }

    fun createGameReadyNotification(context: Context, game: Game): CustomNotification {
        val feature = FeatureManager.getFeature(GAME_READY_NOTIFICATION)
        return CustomNotification.Builder().buildFromViewModel(GameReadyViewModel(context, game, feature))
    }
}
