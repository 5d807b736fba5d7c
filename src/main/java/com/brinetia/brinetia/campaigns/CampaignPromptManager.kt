package com.brinetia.brinetia.campaigns

import android.content.Context
import android.content.Intent
import com.brinetia.brinetia.R
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.factories.NotificationFactory
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.receivers.AlarmReceiver
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.tutorial.TutorialOverlay
import org.apache.commons.lang3.SerializationUtils

/**
 * Points a new user at a boosted game once: a prompt in the app after the tutorial, and a push
 * later on unless the user already got the game.
 */
object CampaignPromptManager {
    private const val PROMPT_SHOWN_KEY = "boost_prompt_shown"
    private const val INSTALLED_PIDS_KEY = "boost_prompt_installed_pids"
    private const val NOTIFICATION_DELAY = 60 * 60 * 1000L

    /** Set by the sign-up flow until the tutorial has been shown. */
    var justSignedUpAndTutorialNotShown: Boolean = false
        @JvmName("setJustSignedUpValue") set

    fun setJustSignedUpAndTutorialNotShown(value: Boolean) {
        justSignedUpAndTutorialNotShown = value
    }

    private fun boostedGame(): Game? =
        CampaignManager.campaignGames.firstOrNull { !PrefUtils.getStringList(INSTALLED_PIDS_KEY).contains(it.packageNumber) }

    /**
     * Shows the boosted-game prompt once, after the tutorial (or at once with force), when a
     * boosted game the user lacks exists.
     */
    @JvmOverloads
    fun showBoostPromptIfReady(context: Context, force: Boolean = false) {
        if (PrefUtils.getBoolean(PROMPT_SHOWN_KEY)) return
        if (!force && (justSignedUpAndTutorialNotShown || !TutorialOverlay.isTutorialFinished())) return
        val game = boostedGame() ?: return
        val campaign = game.campaign ?: return
        PrefUtils.saveBooleanToPrefs(PROMPT_SHOWN_KEY, true)
        SimpleDialog(
            context, "BOOST_PROMPT",
            StringHelper.insertString(context.getString(R.string.personalized_boost_notification_title), game.choppedTitle),
            StringHelper.insertString(context.getString(R.string.personalized_boost_notification_body),
                campaign.getAdjustedMultiplier(game.unitMultiplier).toString()),
            context.getString(R.string.ok_button), "",
            { GameDetails.startActivity(context, game) },
            null, null, null, R.drawable.icon_lightning_bolt
        ).show()
    }

    /**
     * Arms the boost push for the first boosted game the user lacks.
     */
    fun scheduleNotification(context: Context) {
        val game = boostedGame() ?: return
        val intent = Intent(context, AlarmReceiver::class.java)
            .putExtra(AlarmReceiver.ALARM_TYPE_ARG, AlarmReceiver.BOOST_NOTIFICATION)
            .putExtra(AlarmReceiver.GAME_ARG, SerializationUtils.serialize(game))
        AlarmReceiver().setAlarm(context, intent, AlarmReceiver.BOOST_NOTIFICATION, NOTIFICATION_DELAY)
    }

    /**
     * The boost push, unless the user got the game meanwhile.
     */
    fun sendNotification(context: Context, game: Game) {
        if (PrefUtils.getStringList(INSTALLED_PIDS_KEY).contains(game.packageNumber)) return
        if (game.campaign?.isValid() != true) return
        NotificationFactory.createBoostPromptNotification(context, game).show(context)
    }

    /**
     * The user has this game in hand (its details are open), so it is not prompted for again.
     */
    fun setGameInstalled(game: Game) {
        val pids = PrefUtils.getStringList(INSTALLED_PIDS_KEY).toMutableList()
        if (!pids.contains(game.packageNumber)) {
            pids.add(game.packageNumber)
            PrefUtils.saveList(INSTALLED_PIDS_KEY, pids)
        }
    }
}
