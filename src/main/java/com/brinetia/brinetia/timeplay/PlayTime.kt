/*
 * Totals one game's finished play-session time for the current day. The calendar holds the day of
 * the last check, and isSameDay both compares against it and moves it to today. As a result,
 * addTime and getTime drop the running total once the day of year has changed since the last call.
 */
package com.brinetia.brinetia.timeplay

import java.util.Calendar
import java.util.Date

class PlayTime(val pid: String, gameLaunch: Boolean = false) {
    private var calendar: Calendar = Calendar.getInstance()
    private var time: Long = 0

    init {
        calendar.time = Date()
        if (gameLaunch) {
            time = 1
        }
    }

    constructor(playSession: PlaySession) : this(playSession.name) {
        this.addTime(playSession)
    }

    /**
     * Because this updates the stored day, a second call on the same day returns true.
     */
    private fun isSameDay(): Boolean {
        val day1 = calendar.get(Calendar.DAY_OF_YEAR)
        calendar.time = Date()
        val day2 = calendar.get(Calendar.DAY_OF_YEAR)

        return day1 == day2
    }

    fun addTime(playSession: PlaySession) {
        if (!playSession.isFinished) {
            return
        }
        time = if (this.isSameDay()) {
            time + playSession.getTimeElapsed()
        } else {
            playSession.getTimeElapsed()
        }
    }

    fun copy(): PlayTime {
        val playTime = PlayTime(pid)
        playTime.time = time
        playTime.calendar.time = calendar.time
        return playTime
    }

    fun getTime(): Long {
        if (!this.isSameDay()) {
            time = 0
        }
        return time
    }
}
