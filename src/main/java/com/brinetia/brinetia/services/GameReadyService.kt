package com.brinetia.brinetia.services

import android.content.Intent
import android.os.Build
import com.brinetia.common.game.TimeTracking
import com.brinetia.brinetia.factories.NotificationFactory
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.InstallActivityManager

/**
 * This service is launched when an installation from the store begins. Every loop it checks whether
 * the game has been installed; once it has and the app was paused more than a second ago, it fires a
 * game ready notification and ends.
 *
 * Otherwise, during its first hour it keeps looping while the installation is in progress (or on
 * SDK < 21). In every other case it ends once the app is paused and keeps looping while it is not.
 */
class GameReadyService : LoopService()
{
    var install: Game? = null
    var startTime: Long = 0L

    /**
     * True once more than one hour (60*60*1000 = 3,600,000 ms) has passed since the latest
     * onStartCommand. Every start command resets startTime.
     */
    private fun runningTooLong(): Boolean
    {
        return System.currentTimeMillis()-startTime > 60*60*1000
    }

    init
    {
        setDelay(750)

        setTask {
            //we have a completion
            if (InstallActivityManager.isGameCompleted(packageManager, install?.packageNumber ?: "") && InstallActivityManager.pausedMoreThanASecondAgo())
            {
                // The notification needs a non-null install, but the service stops after a
                // completion either way.
                install?.let { NotificationFactory.createGameReadyNotification(this, it).show(this) }
            }
            else
            {
                //we are still waiting for the installation to finish
                if (!runningTooLong() && (TimeTracking.isGameInstalling(install?.packageNumber ?: "", this) || Build.VERSION.SDK_INT < 21))
                {
                    return@setTask
                }
                // Past that window, or when no install is running, it waits for the app to be
                // paused before stopping.
                if (!InstallActivityManager.paused)
                {
                    return@setTask
                }
            }
            stopSelf()
        }
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        // Set before the base class starts the timer, whose first run is immediate.
        startTime = System.currentTimeMillis()
        install = intent?.getSerializableExtra(GAME_EXTRA) as? Game
        super.onStartCommand(intent, flags, startId)
        return START_STICKY
    }

    companion object
    {
        const val GAME_EXTRA: String = "game"
    }
}
