/*
 * Decides which screen a game-launch request opens, using only flags the caller has already worked
 * out, and reports whether anything was opened. A missing game, or a shortcut launch for a
 * different user, shows a not-found dialog and returns false. Otherwise it launches the game,
 * opens the install screen, or opens the details screen, and returns true.
 */
package com.brinetia.brinetia.navigation

import android.content.Context
import com.brinetia.brinetia.dialogs.DialogManager
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.InstallActivityManager
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.timeplay.TimeHelper
import com.brinetia.brinetia.timeplay.TimeTrackingKt

/**
 * Manages moving between screens and related tasks
 */
object NavigationManager {

    /**
     * Determines where to redirect the user when trying to launch a game
     */
    fun gameLaunchRedirect(
        context: Context,
        pid: String,
        permissions: Boolean,
        gameExistsForUser: Boolean,
        matchingUser: Boolean,
        fromShortcut: Boolean,
        installed: Boolean,
        installingGame: Game?
    ): Boolean {
        if (!gameExistsForUser || (fromShortcut && !matchingUser)) {
            DialogManager.showLaunchGameNotFoundDialog(context)
            return false
        }
        when {
            // Branch order matters: installed is checked before installingGame, so an installed
            // game launches directly even when installingGame is non-null. Both permitted branches
            // start the time service before opening anything.
            permissions && installed -> {
                TimeHelper.startTimeService(context, true, pid)
                TimeTrackingKt.launchGame(context, pid)
            }
            permissions && installingGame != null -> {
                TimeHelper.startTimeService(context, true, pid)
                context.startActivity(InstallActivityManager.getIntent(context, installingGame))
            }
            else -> {
                // Reached when permissions are missing, or when permissions exist but the game is
                // neither installed nor installing. The two negated flags tell the details screen
                // what is lacking.
                GameDetails.startActivityForGameLaunch(context, pid, !installed, !permissions)
            }
        }
        return true
    }
}
