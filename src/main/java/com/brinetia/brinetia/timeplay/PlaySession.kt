package com.brinetia.brinetia.timeplay

import android.os.SystemClock

/**
 * One stretch of play of the game name (a package name), from its start to finish(), timed
 * on the elapsed-time clock so that changes of the wall clock do not count as play.
 */
class PlaySession(val name: String) {
    private val start = SystemClock.elapsedRealtime()
    private var end = 0L

    val isFinished: Boolean
        get() = end > 0

    fun finish() {
        if (end == 0L) end = SystemClock.elapsedRealtime()
    }

    /** Milliseconds played, up to now while the session runs. */
    fun getTimeElapsed(): Long = (if (isFinished) end else SystemClock.elapsedRealtime()) - start
}
