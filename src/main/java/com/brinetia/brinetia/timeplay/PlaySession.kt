package com.brinetia.brinetia.timeplay

/**
 * One stretch of play of the game name (a package name), from its start to finish().
 */
class PlaySession(val name: String) {
    private val start = System.currentTimeMillis()
    private var end = 0L

    val isFinished: Boolean
        get() = end > 0

    fun finish() {
        if (end == 0L) end = System.currentTimeMillis()
    }

    /** Milliseconds played, up to now while the session runs. */
    fun getTimeElapsed(): Long = (if (isFinished) end else System.currentTimeMillis()) - start
}
