package com.brinetia.brinetia.timeplay

import android.content.Context
import android.content.Intent
import com.brinetia.brinetia.badges.BadgeBundle
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.mixlist.gamelists.GameListManager
import com.brinetia.brinetia.services.NotificationService
import com.brinetia.brinetia.user.BadgeNotificationManager
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.userbadges.UserBadgeManager
import com.brinetia.common.stringutils.JSONParser

/**
 * Handles the reply to a play-time report (install/addtime): the game's new progress goes into
 * the game lists, and the stat cards of what the session earned are shown over the screen
 * (NotificationService, started from serviceContext); a game level-up waits on the local user for the
 * main screen's celebration. Badges the play completed, and the game's badges
 * when this play unlocked them, wait in BadgeNotificationManager for their screens. addTimeOnSuccess
 * runs after that.
 */
class SendPlayTimeCallback(
    context: Context,
    private val addTimeOnSuccess: (() -> Unit)?,
    private val serviceContext: Context
) : BrinetiaHttpResponseHandler() {
    /** The game the reported time belongs to; set when the report is sent. */
    var pid: String? = null

    override fun onSuccess(response: BrinetiaServerResponse) {
        val data = response.data ?: return
        // the day's badges are fetched anew, so daily play shows this play
        UserBadgeManager.setBadgesToDirty()
        val pid = this.pid ?: JSONParser.parseJSONString(data, "pid")
        val stats = StatsBundle.parseJson(data)
        val game = GameManager.getInstance().getGame(pid)
        val oldGameLevel = game?.gameLevel ?: stats.gameLevel
        val user = UserManager.localUser()
        val oldPlayerLevel = user?.playerLevel ?: stats.playerLevel

        GameListManager.updateGameStats(stats, pid)
        game?.let {
            it.setGameValues(stats.getGameValue(), stats.getGameValueForLevel())
            it.gameLevel = stats.gameLevel
            it.unlockTime = stats.unlockTime
            it.lpl = System.currentTimeMillis()
            it.unitsForLevel = stats.unitsForLevel
            it.pxpForLevel = stats.pxpForGameLevel
            it.totalUnitsAvailable = stats.totalUnitsAvailable
            it.maxGameLevel = stats.maxGameLevel
            GameManager.getInstance().updateKeepPlayingList(it, true)
        }

        val cards = arrayListOf(NotificationService.GXP, NotificationService.UNITS, NotificationService.PXP)
        if (stats.gameLevel > oldGameLevel) {
            cards.add(NotificationService.GAME_LEVEL)
            // The main screen's next refresh celebrates the game's new level with what the play earned.
            if (user != null && game != null) {
                user.game = game.title
                user.gameLevel = stats.gameLevel
                user.gameUnits = stats.gameUnitsAdded
                user.playerXPGained = stats.pxpAdded
                UserManager.saveLocalUser(user)
            }
        }
        if (stats.playerLevel > oldPlayerLevel) cards.add(NotificationService.PLAYER_LEVEL)
        if (stats.dpNewStreak > 0) cards.add(NotificationService.DAILY_PLAY_COMPLETE)
        if (stats.dpReward > 0) cards.add(NotificationService.DAILY_PLAY_REWARD_EARNED)
        val uid = user?.uid ?: ""
        val badges = JSONParser.parseJSONArray(data, "badges")
        var firstBadge: BadgeBundle? = null
        for (i in 0 until (badges?.length() ?: 0)) {
            val badge = badges!!.getJSONObject(i)
            val bundle = BadgeBundle(uid, pid, JSONParser.parseJSONString(badge, "name"), JSONParser.parseJSONString(badge, "pbgid"),
                JSONParser.parseJSONString(badge, "imgUrl"), JSONParser.parseJSONInteger(badge, "reward"), null)
            BadgeNotificationManager.getInstance().addBadgeComplete(bundle)
            if (firstBadge == null) firstBadge = bundle.also { cards.add(NotificationService.BADGE_COMPLETE) }
        }
        if (JSONParser.parseJSONBoolean(data, "badgesUnlocked")) {
            PrefUtils.saveToPrefs(uid + pid + "-BU", "true")
            BadgeNotificationManager.getInstance().addBadgeUnlock(BadgeBundle(uid, pid, game?.title, game?.imgURL))
        }
        serviceContext.startService(Intent(serviceContext, NotificationService::class.java)
            .putIntegerArrayListExtra("noti", cards)
            .putExtra("BADGE_INFO", firstBadge)
            .putExtra("newStats", stats)
            .putExtra("title", game?.title ?: "")
            .putExtra(NotificationService.GAME_PID, pid))

        addTimeOnSuccess?.invoke()
    }
}
