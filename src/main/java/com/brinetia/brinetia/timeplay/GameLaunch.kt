package com.brinetia.brinetia.timeplay

import android.content.Context

/**
 * Launches the game pid with play-time tracking (see TimeTrackingKt.launchGame).
 */
fun launchGame(context: Context, pid: String) = TimeTrackingKt.launchGame(context, pid)
