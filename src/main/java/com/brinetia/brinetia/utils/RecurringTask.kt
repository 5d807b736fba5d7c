/*
 * Runs a lambda repeatedly on a Handler at a fixed interval. start clears pending posts and
 * schedules the self-reposting runnable, while stop clears them again.
 */
package com.brinetia.brinetia.utils

import android.os.Handler

open class RecurringTask(private val interval: Long = DEFAULT_INTERVAL, task: () -> Unit) {

    /**
     * Created with the constructing thread's Looper, so the task runs on that thread.
     */
    private val handler: Handler = Handler()
    private var recurringTask: () -> Unit = { task() }
    // Runs the task and posts itself again, so it repeats every interval until stop.
    private val repeatingTask: Runnable = object : Runnable {
        override fun run() {
            recurringTask()
            handler.postDelayed(this, interval)
        }
    }

    fun start(executeImmediately: Boolean = false) {
        // Clearing first stops repeated start calls from stacking several repost chains.
        handler.removeCallbacksAndMessages(null)

        if (executeImmediately)
            // Runs synchronously on the caller, then the first scheduled run follows after one
            // interval.
            recurringTask()

        handler.postDelayed(repeatingTask, interval)
    }

    fun stop() {
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        /**
         * Ten seconds in milliseconds.
         */
        const val DEFAULT_INTERVAL: Long = 10 * 1000
    }
}
