/*
 * Base service that logs a "_START" analytics event whenever a start command arrives. On destroy
 * it logs "_DESTROY" with the milliseconds since the latest start. Both events are named after the
 * concrete subclass's simple class name.
 */
package com.brinetia.brinetia.services

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.brinetia.brinetia.analytics.Analytics

/*
a pretty basic service with some logic to track time and log analytics
 */
abstract class BrinetiaService: Service()
{
    private var mBinder: IBinder? = null
    private var mStartStamp: Long = 0L

    override fun onBind(intent: Intent): IBinder?
    {
        return mBinder
    }

    override fun onDestroy()
    {
        super.onDestroy()
        // If onStartCommand never ran, mStartStamp is still 0, so this value is milliseconds since
        // the epoch.
        val timeToDestroy = System.currentTimeMillis()-mStartStamp
        val data = Bundle()
        data.putString("TIME_TO_DESTROY", timeToDestroy.toString())
        Analytics.logEvent(javaClass.simpleName, "_DESTROY", data, this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        mStartStamp = System.currentTimeMillis()
        Analytics.logEvent(javaClass.simpleName, "_START", this)
        return START_STICKY
    }
}
