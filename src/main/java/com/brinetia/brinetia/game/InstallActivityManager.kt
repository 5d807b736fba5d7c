/*
 * Routes a player to the install screen for a game and handles what follows the install. getIntent
 * picks the screen. isGameCompleted checks whether the game's package is on the device.
 * onInstallComplete then either creates a shortcut and leaves the game in
 * GameShortcutManager.launchOnResume, or calls launchGame at once. The paused flag and pause time
 * are shared state, written by setPaused and setUnpaused and read by pausedMoreThanASecondAgo.
 */
package com.brinetia.brinetia.game

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.shortcuts.GameShortcutManager
import com.brinetia.brinetia.shortcuts.ShortcutViewModel
import com.brinetia.brinetia.timeplay.TimeTrackingKt
import com.brinetia.brinetia.utils.FeatureManager

object InstallActivityManager {

    private const val ONE_SECOND_IN_MS = 1000L

    /**
     * Starts true while lastPausedTime starts at 0, so pausedMoreThanASecondAgo is true until
     * setPaused or setUnpaused is first called.
     */
    var paused = true

    private var lastPausedTime = 0L

    fun setPaused() {
        // Recorded so the one-second check can be made: paused at 5000 ms, a check at 6200 ms
        // passes (1200 > 1000), but one at exactly 6000 ms does not because the comparison is
        // strict.
        lastPausedTime = System.currentTimeMillis()
        paused = true
    }

    fun setUnpaused() {
        paused = false
    }

    fun getIntent(context: Context, game: Game?): Intent {
        return when (game) {
            null -> {
                Intent(context, MainActivity::class.java)
            }
            else -> {
                // With the install_tips feature on the game opens InstallActivity, otherwise
                // InstallActivityBlinker; either way the game travels in the "game" extra.
                val activityClass = if(FeatureManager.getFeature("install_tips").enabled) {
                    InstallActivity::class.java
                } else {
                    InstallActivityBlinker::class.java
                }

                return Intent(context, activityClass).putExtra("game", game)
            }
        }
    }

    /**
     * True only when some installed package has exactly the name pid; an empty package list gives
     * false.
     */
    fun isGameCompleted(packageManager: PackageManager, pid: String): Boolean = packageManager
        .getInstalledPackages(PackageManager.GET_META_DATA)
        .takeIf { it.isNotEmpty() }
        ?.any { it?.packageName == pid }
        ?: false

    fun launchGame(context: Context, game: Game) {
        GameManager.getInstance().addKeepPlayingGame(game)
        GameManager.getInstance().removeDiscoverWeeklyGame(game.packageNumber)
        GameManager.getInstance().removeMoreGame(game.packageNumber)
        Analytics.logEvent("INSTALL_LAUNCHED", game.gameBundle)
        TimeTrackingKt.launchGame(context, game.packageNumber)
    }

    fun onInstallComplete(context: Context, game: Game) {
        val pinnedFeature = FeatureManager.getFeature("pinned_shortcut")
        val shortcutViewModel = ShortcutViewModel(GameShortcutManager.getShortcutManager(context), pinnedFeature, game)
        // When a shortcut may be made the game is not launched here; it is stored so it can be
        // launched on resume.
        if (shortcutViewModel.installTriggerAllowed) {
            GameShortcutManager.launchOnResume = game
            val shortcutManager = GameShortcutManager(context, pinnedFeature)
            shortcutManager.createShortcut(game, false)
        } else {
            launchGame(context, game)
        }
    }

    /**
     * Whether the manager is paused and the pause started more than a second ago.
     */
    fun pausedMoreThanASecondAgo() = paused && System.currentTimeMillis() - lastPausedTime > ONE_SECOND_IN_MS
}
