/*
 * Responds to system broadcasts. After boot, it sets up the repeating alarm again, resubscribes to
 * all Firebase topics and restarts the time service. When the screen turns on or the user unlocks
 * the device, it shows the next pending wake notification, if there is one.
 */
package com.brinetia.brinetia.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.brinetia.brinetia.notifications.FirebaseTopicManager
import com.brinetia.brinetia.notifications.wake.WakeNotificationManager
import com.brinetia.brinetia.timeplay.TimeHelper

class WakeReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        // check if we restarted phone and need to replace Alarm and reset subscribes
        if ("android.intent.action.BOOT_COMPLETED" == intent.action) {
            // Set the alarm here.
            val alarmHelper = AlarmReceiver()
            // 2 * 60 * 60 * 1000L works out to 7,200,000 ms, which is two hours.
            alarmHelper.setAlarmRepeating(context,
                1, 2 * 60 * 60 * 1000L)

            // restart Firebase subscription
            FirebaseTopicManager.resubscribeAll()

            // restart timer service
            TimeHelper.startTimeService(context, false)

            return
        }

        if ("android.intent.action.USER_PRESENT" == intent.action) {
            // getNotificationToShow can return null, and then nothing is shown. The SCREEN_ON
            // branch below follows the same path.
            val stack = WakeNotificationManager.getNotificationToShow()
            stack?.show(context)
        }

        if ("android.intent.action.SCREEN_ON" == intent.action) {
            val stack = WakeNotificationManager.getNotificationToShow()
            stack?.show(context)
        }
    }
}
