/*
 * Builds and handles the intents that launch an outside game through the app, and starts play-time
 * tracking for it. getGameLaunchIntent points at LaunchActivity and carries the pid, uid and
 * launch type as extras. handleGameLaunchRedirect reads those extras back, logs an analytics event
 * and, after a short delay, forwards them to MainActivity. launchGame records the launch, starts
 * the time service and opens the game's package.
 */
package com.brinetia.brinetia.timeplay

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brinetia.brinetia.LaunchActivity
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.main.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object TimeTrackingKt {

    /**
     * Delay in milliseconds before the redirect to MainActivity starts.
     */
    private const val GAME_LAUNCH_REDIRECT_DELAY = 800L

    const val LAUNCH_GAME = "launch_game_through_brinetia"
    const val LAUNCH_TYPE = "launch_type"

    fun getGameLaunchIntent(context: Context, pid: String, type: String, uid: String? = null): Intent =
        Intent(Intent.ACTION_VIEW, null, context, LaunchActivity::class.java)
            .putExtra("pid", pid)
            .putExtra("uid", uid)
            .putExtra(LAUNCH_GAME, true)
            .putExtra(LAUNCH_TYPE, type)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

    fun handleGameLaunchRedirect(context: Context, intent: Intent?): Boolean {
        // A null intent, or one missing pid or uid, returns false with no logging or redirect; a
        // missing launch type is passed on as null.
        if (intent == null) return false

        val pid = intent.getStringExtra("pid") ?: return false
        val uid = intent.getStringExtra("uid") ?: return false
        val launchType = intent.getStringExtra(LAUNCH_TYPE)

        Analytics.logEvent("EXTERNAL_GAME_LAUNCH", Bundle().apply {
            putString("PID", pid)
            putString("TYPE", launchType)
        })

        // The coroutine runs in GlobalScope on the main thread, so it is not cancelled with the
        // caller, and the method returns true before MainActivity starts.
        GlobalScope.launch(Dispatchers.Main) {
            delay(GAME_LAUNCH_REDIRECT_DELAY)

            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .putExtra("pid", pid)
                    .putExtra(LAUNCH_GAME, true)
                    .putExtra(LAUNCH_TYPE, launchType)
                    .putExtra("uid", uid)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        return true
    }

    fun launchGame(context: Context, pid: String) {
        GameManager.recordGameLaunch(pid)

        TimeHelper.startTimeService(context, true, pid)

        // The pid is used as the package name. If the package manager has no launch intent for it,
        // nothing is started, but the launch has already been recorded and the time service
        // started.
        context.packageManager.getLaunchIntentForPackage(pid)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let {
                context.startActivity(it)
            }
    }
}
