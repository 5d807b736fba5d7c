/*
 * Every 500 ms it checks whether TimeTracking reports the passed game as installing. Once it does,
 * it logs the install, starts GameReadyService with the same game, opens the main screen, game
 * details and install activity as one back stack, and stops.
 */
package com.brinetia.brinetia.services

import android.content.Intent
import com.brinetia.common.game.TimeTracking
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.InstallActivityManager
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.main.MainActivity

class InstallRedirectService : LoopService()
{
    var install: Game? = null

    init
    {
        setDelay(500)

        setTask {
            // The base class schedules the first tick immediately, before onStartCommand assigns
            // install, so ticks return early until it is set.
            if (install == null)
                return@setTask

            if (TimeTracking.isGameInstalling(install?.packageNumber ?: "", this))
            {
                Analytics.logEvent("PLAY_STORE_INSTALL", install?.gameBundle, this)
                startService(Intent(this, GameReadyService::class.java).putExtra(GameReadyService.GAME_EXTRA, install))
                // The last intent ends up on top; MainActivity starts a new task and clears
                // anything above it.
                startActivities(arrayOf(
                        Intent(this, MainActivity::class.java).also { it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP },
                        Intent(this, GameDetails::class.java).putExtra("com.brinetia.brinetia.GAME_DETAILS", install),
                        InstallActivityManager.getIntent(this, install)))
                stopSelf()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        super.onStartCommand(intent, flags, startId)
        install = intent?.getSerializableExtra(GAME_EXTRA) as? Game
        // A restarted service gets the same intent again, so the game extra is restored.
        return START_REDELIVER_INTENT
    }

    companion object
    {
        const val GAME_EXTRA: String = "game"
    }
}
