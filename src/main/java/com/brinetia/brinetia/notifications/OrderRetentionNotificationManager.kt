/*
 * Schedules, cancels and sends a one-off notification that recommends a game. scheduleNotification
 * sets alarm type 12 for 8pm on the day reached after a feature-configured delay, adds a per-user
 * offset, and stores the resulting trigger time in preferences. cancelNotification reads that same
 * stored time to decide whether to cancel alarm 12. sendNotification runs on its own: it reads
 * installed-app data off the main thread, then asks the server for a candidate game from the main
 * thread and posts a notification whose body names that game.
 */
package com.brinetia.brinetia.notifications

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.receivers.AlarmReceiver
import com.brinetia.brinetia.services.NotificationSender
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.timeplay.TimeHelper
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import java.util.Calendar

object OrderRetentionNotificationManager {

    /**
     * Passed to sendBrinetiaNotification as the numeric id for this notification type; the
     * build-habit notifications use 143.
     */
    private const val ORDER_RETENTION_CHANNEL_ID: Int = 140
    /**
     * Preference key for the scheduled trigger time in epoch milliseconds, written by
     * scheduleNotification and read by cancelNotification.
     */
    private const val ORDER_RETENTION_NOTIFICATION_TS: String =
        "order_retention_notif_ts"
    private const val ORDER_RETENTION_RANDOM_TIME: String = "order_retention_random_time"
    private const val ORDER_RETENTION_HOUR: Int = 20 // ie 8pm
    /**
     * 86,400,000 ms, which still fits in an Int.
     */
    private const val TWENTY_FOUR_HOURS_IN_MS: Int = 24 * 3600 * 1000
    /**
     * Ten minutes in milliseconds, given to NotificationHelper.getRandomTime as its interval
     * argument for the per-user offset.
     */
    private const val ORDER_RETENTION_INTERVAL: Int = 600000

    fun cancelNotification(context: Context) {
        val notifTS =
            PrefUtils.getLong(ORDER_RETENTION_NOTIFICATION_TS)
        // Cancels only when the stored trigger time is earlier than 24 hours from now: a trigger
        // 30 hours ahead keeps the alarm, while one 5 hours ahead or already past is cancelled.
        // The id 12 must match the one scheduleNotification uses.
        if (System.currentTimeMillis() + TWENTY_FOUR_HOURS_IN_MS > notifTS) {
            AlarmReceiver().cancelAlarm(context, 12)
        }
    }

    fun scheduleNotification(context: Context) {
        // Delay in milliseconds from the feature params, 0 when the key is absent; it is converted
        // to Int before being added to the calendar.
        val timeAfterOrder = JSONParser.parseJSONLong(
            FeatureManager.getFeature("order_retention_notif").params,
            "timeAfterOrder",
            0
        )
        val user: User? = UserManager.localUser()

        // Without a local user nothing is scheduled and no timestamp is stored.
        if (user != null) {
            val randomTime = NotificationHelper.getRandomTime(user.uid, ORDER_RETENTION_INTERVAL, ORDER_RETENTION_RANDOM_TIME)
            val c: Calendar = Calendar.getInstance()
            c.add(Calendar.MILLISECOND, timeAfterOrder.toInt())

            // Set alarm for 8pm, moving to the next day if that time has already passed
            c[Calendar.HOUR_OF_DAY] = ORDER_RETENTION_HOUR
            c[Calendar.MINUTE] = 0
            c[Calendar.SECOND] = 0
            c[Calendar.MILLISECOND] = 0
            // The comparison is with the current time, not the delayed one: at 21:00 with zero
            // delay, today's 20:00 has passed, so the trigger moves to tomorrow at 20:00; at 22:00
            // with a four-hour delay the calendar is already on the next day, so 20:00 there is
            // kept.
            if (c.timeInMillis < System.currentTimeMillis()) {
                c.add(Calendar.DAY_OF_MONTH, 1)
            }
            // The offset is added after the day check, so the final trigger is 20:00 plus this
            // offset.
            c.timeInMillis = c.timeInMillis + randomTime
            // Stored as a string; cancelNotification later compares against this value.
            PrefUtils.saveToPrefs(
                ORDER_RETENTION_NOTIFICATION_TS, c.timeInMillis.toString()
            )
            val i = Intent(context, AlarmReceiver::class.java)
            // Type 12 is used for the extra, the request id here and the id cancelNotification
            // cancels, so all three must stay equal.
            i.putExtra("alarm_type", 12)
            // The last argument is a delay measured from now, not an absolute time.
            AlarmReceiver().setAlarm(
                context,
                i,
                12,
                c.timeInMillis - System.currentTimeMillis()
            )
        }

    }

    fun sendNotification(context: Context) {
        // TimeHelper.getAdditionalInstalls runs on a new thread, and the server call is then
        // posted back to the main looper.
        Thread {
            val additionalPackages = TimeHelper.getAdditionalInstalls(context)
            // A null result sends an empty string; otherwise only the first element is sent.
            val appsInstalled = if (additionalPackages == null) {
                ""
            } else additionalPackages[0]
            Handler(Looper.getMainLooper()).post {
                CommunicationManager.getInstance()
                    .getRecommendedGame(
                        context,
                        appsInstalled,
                        object : BrinetiaHttpResponseHandler() {
                            override fun onSuccess(response: BrinetiaServerResponse) {
                                val gameToPlay =
                                    JSONParser.parseJSONObject(
                                        response.data,
                                        "candidate"
                                    )
                                // A response without a candidate produces no notification and no
                                // analytics event.
                                if (gameToPlay == null) return
                                val game = Game(gameToPlay)

                                // The game is registered with GameManager before the notification
                                // refers to it by package number.
                                GameManager.getInstance().addMoreGame(game)
                                val defaultTitle = context.getString(
                                    R.string.order_retention_notification_title
                                )
                                val defaultBody = context.getString(
                                    R.string.order_retention_notification_body
                                )
                                // A non-empty "title" param of the order_retention_notif feature
                                // overrides the string resource; an empty one falls back to it.
                                val title =
                                    if (FeatureManager.getStringParam(
                                            "order_retention_notif",
                                            "title"
                                        ).isEmpty()
                                    ) defaultTitle
                                    else FeatureManager.getStringParam(
                                        "order_retention_notif",
                                        "title"
                                    )
                                // Same override rule as the title, using the "body" param.
                                val body =
                                    if (FeatureManager.getStringParam(
                                            "order_retention_notif",
                                            "body"
                                        ).isEmpty()
                                    ) defaultBody
                                    else FeatureManager.getStringParam(
                                        "order_retention_notif",
                                        "body"
                                    )
                                // StringHelper.insertString places the game's choppedTitle into
                                // the chosen body text.
                                val finalNotificationBody =
                                    StringHelper.insertString(
                                        body,
                                        game.choppedTitle
                                    )

                                // Starts from the game's own bundle and tags it with TYPE
                                // "backend" for the sender.
                                val extras: Bundle = game.gameBundle
                                extras.putString("TYPE", "backend")
                                Analytics.logEvent("ORDER_RETENTION_SHOWN", context)
                                // Create an Intent to open the main activity when the notification is tapped
                                val mainActivityIntent =
                                    Intent(context, MainActivity::class.java)
                                mainActivityIntent.putExtra("pid", game.packageNumber)
                                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                val notificationSender =
                                    NotificationSender()
                                notificationSender.sendBrinetiaNotification(
                                    context,
                                    title,
                                    finalNotificationBody,
                                    context.getString(R.string.brinetia_channel),
                                    ORDER_RETENTION_CHANNEL_ID,
                                    mainActivityIntent,
                                    extras
                                )
                            }
                        }
                    )
            }
        }.start()
    }

}
