package com.brinetia.brinetia.game

import com.brinetia.brinetia.BrinetiaActivity

/**
 * A screen whose games may change while the user is away (a game played, an offer installed).
 * When it comes back from the background while game-sensitive, it runs its games-changed callback
 * so the screen can refresh them.
 */
abstract class GameSensitiveActivity : BrinetiaActivity() {
    private var gameSensitive = true
    private var wasPaused = false
    private var gamesChanged: (() -> Unit)? = null

    fun setGameSensitive(sensitive: Boolean) {
        gameSensitive = sensitive
    }

    fun setUpdateGamesCallback(callback: (() -> Unit)?) {
        gamesChanged = callback
    }

    /** The same games-changed callback, under the name the details screen uses. */
    fun setGameRefreshListener(listener: (() -> Unit)?) {
        setUpdateGamesCallback(listener)
    }

    override fun onPause() {
        super.onPause()
        wasPaused = true
    }

    override fun onResume() {
        super.onResume()
        if (gameSensitive && wasPaused) {
            wasPaused = false
            gamesChanged?.invoke()
        }
    }
}
