package com.brinetia.brinetia.services

import android.content.Intent
import android.os.Bundle
import com.brinetia.brinetia.analytics.Analytics
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * This class allows for a repetitive operation to occur by firing a timer every [delay] ms.
 * This class will wrap the run function in a try catch and log any exception to analytics.
 *
 * Parameters to be configured- [delay] & [task] i.e. the timer's frequency and what to do every time the timer fires
 *
 */
abstract class LoopService: BrinetiaService()
{
    private var mTimerTask: TimerTask? = null
    private var mTimer: Timer? = null
    private var task: (() -> Unit)? = null
    private var delay: Long = 500

    protected fun getTask(): (() -> Unit)?
    {
        return task
    }

    /**
     * Before the first start, mTimer is null, so this only stores the delay and task without
     * scheduling anything.
     */
    protected fun restartTimer(newDelay: Long)
    {
        delay = newDelay
        mTimerTask?.cancel()
        mTimerTask = taskFactory()
        mTimer?.scheduleAtFixedRate(mTimerTask, Date(), newDelay)
    }

    protected fun setDelay(newDelay: Long)
    {
        delay = newDelay
    }

    protected fun setTask(newTask: (() -> Unit)?)
    {
        task = newTask
    }

    /**
     * Wraps the provided function in a try-catch
     */
    private fun taskFactory(): TimerTask
    {
        return object : TimerTask() {
            override fun run() {
                try
                {
                    // The task is read on every tick, so a setTask call applies from the next tick
                    // without rescheduling.
                    getTask()?.let { it() }
                }
                catch (e: Throwable)
                {
                    // An uncaught exception in a TimerTask ends the Timer thread, so this catch
                    // keeps later ticks running.
                    e.printStackTrace()
                    val data = Bundle()
                    data.putString("EXCEPTION", e.toString())
                    // The event is named after the service's class, not the anonymous TimerTask's.
                    Analytics.logEvent(this@LoopService.javaClass.simpleName, "_CATCH", data, this@LoopService)
                }
            }
        }
    }


    override fun onDestroy()
    {
        super.onDestroy()
        // Cancelling both stops further ticks and ends the Timer thread.
        mTimerTask?.cancel()
        mTimerTask = null
        mTimer?.cancel()
        mTimer = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        super.onStartCommand(intent, flags, startId)

        // Only the first start command creates and schedules the timer. Later starts keep the
        // existing schedule, so a setDelay call after that has no effect.
        if (mTimer != null)
            return START_STICKY
        else mTimer = Timer()

        mTimerTask?.cancel()
        mTimerTask = taskFactory()

        // The first run happens immediately, then every delay ms at a fixed rate. Runs that were
        // missed fire back to back to catch up.
        mTimer?.scheduleAtFixedRate(mTimerTask, Date(), delay)
        return START_STICKY
    }
}
