package com.brinetia.brinetia.services

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.timeplay.PlaySession
import com.brinetia.brinetia.timeplay.PlayTimeManager
import com.brinetia.brinetia.timeplay.TimeHelper

/**
 * Tracks play time. Every POLL_INTERVAL it reads the app in the foreground; while that is one of
 * the user's games (or the game just launched through the app) a play session runs, and when the
 * game leaves the foreground the session's time is reported (PlayTimeManager, install/addtime).
 *
 * A launch through the app (extras from_game_launch and pid) is reported at once
 * (badges/game/launch); if that game is never seen in the foreground within LAUNCH_GRACE, the
 * tracking-failed card is shown.
 */
class TimeService : Service() {
    companion object {
        const val FROM_GAME_LAUNCH = "from_game_launch"
        const val PID = "pid"
        private const val POLL_INTERVAL = 5 * 1000L
        private const val LAUNCH_GRACE = 2 * 60 * 1000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private var session: PlaySession? = null
    private var launchedPid: String? = null
    private var launchedAt = 0L

    private val poll = object : Runnable {
        override fun run() {
            check()
            handler.postDelayed(this, POLL_INTERVAL)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val pid = intent?.getStringExtra(PID)
        if (intent?.getBooleanExtra(FROM_GAME_LAUNCH, false) == true && !pid.isNullOrEmpty()) {
            launchedPid = pid
            launchedAt = SystemClock.elapsedRealtime()
            CommunicationManager.getInstance().sendGameLaunched(this, pid, BrinetiaHttpResponseHandler())
        }
        handler.removeCallbacks(poll)
        handler.post(poll)
        return START_STICKY
    }

    private fun check() {
        val current = TimeHelper.getCurrentApp(this)
        session?.let { if (it.name != current) endSession(it) }
        if (session == null && isGame(current)) {
            session = PlaySession(current)
            if (current == launchedPid) launchedPid = null
        }
        val launched = launchedPid
        if (launched != null && SystemClock.elapsedRealtime() - launchedAt > LAUNCH_GRACE) {
            launchedPid = null
            showTrackingFailed(launched)
        }
    }

    private fun isGame(packageName: String): Boolean =
        packageName.isNotEmpty() && packageName != this.packageName &&
            (packageName == launchedPid || GameManager.getInstance().getInstall(packageName) != null)

    private fun endSession(ended: PlaySession) {
        ended.finish()
        session = null
        PlayTimeManager.addTime(ended)
        PlayTimeManager.sendPlayTime(this, null)
    }

    private fun showTrackingFailed(pid: String) {
        val title = GameManager.getInstance().getGame(pid)?.title ?: ""
        startService(Intent(this, NotificationService::class.java)
            .putIntegerArrayListExtra("noti", arrayListOf(NotificationService.TIME_TRACK_FAIL_1, NotificationService.TIME_TRACK_FAIL_2))
            .putExtra(NotificationService.TIME_TRACK_FAIL_MESSAGE_1, StringHelper.insertString(getString(R.string.time_track_fail_message_1), title))
            .putExtra(NotificationService.TIME_TRACK_FAIL_MESSAGE_2, getString(R.string.time_track_fail_message_2))
            .putExtra("title", title)
            .putExtra(NotificationService.GAME_PID, pid))
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        session?.let { endSession(it) }
        super.onDestroy()
    }
}
