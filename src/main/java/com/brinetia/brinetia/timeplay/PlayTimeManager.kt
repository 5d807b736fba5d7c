/*
 * Holds at most one pending PlayTime and hands it off for sending. addTime creates it from the
 * first finished session, and after that adds only sessions whose name matches its pid.
 * sendPlayTime clears it before passing it to TimeHelper.sendGameTime, so sessions added after
 * that call start a new PlayTime.
 */
package com.brinetia.brinetia.timeplay

import android.content.Context

object PlayTimeManager {
    private var mPlayTime : PlayTime? = null

    fun addTime(playSession: PlaySession) {
        if (!playSession.isFinished) {
            return
        }
        val playTime = mPlayTime
        if (playTime == null) {
            mPlayTime = PlayTime(playSession)
        } else if (playTime.pid == playSession.name) {
            mPlayTime?.addTime(playSession)
        }
    }

    fun sendPlayTime(context: Context, addTimeOnSuccess: (() -> Unit)?): Boolean {
        if (mPlayTime == null) {
            return false
        }
        val playTime = mPlayTime

        mPlayTime = null

        TimeHelper.sendGameTime(playTime, null, false, context,
            SendPlayTimeCallback(context, addTimeOnSuccess, context))

        return true
    }

}
