/*
 * Holds the keep-habit push settings parsed from JSON: a minimum game count, an
 * hours-since-sign-up threshold, a send hour, an id, and a title and body that default to string
 * resources.
 */
package com.brinetia.brinetia.notifications.keephabit

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import java.io.Serializable
import org.json.JSONObject

class KeepHabitNotification(context: Context, notificationObject: JSONObject) : Serializable {
    /**
     * The "nbinstalls" default of 1 is the minimum totalGames that checkForNotification requires.
     */
    val nbGamesInstalled = JSONParser.parseJSONIntegerWithDef(notificationObject, "nbinstalls", 1)
    val hoursSinceSignUp = JSONParser.parseJSONIntegerWithDef(notificationObject, "ahrs", 44)
    /**
     * The "ptime" default of 19 is the send hour passed to getTimeBeforeAlarm when the alarm is
     * scheduled.
     */
    val sendHour = JSONParser.parseJSONIntegerWithDef(notificationObject, "ptime", 19)
    val notificationId = JSONParser.parseJSONString(notificationObject, "nid", "")
    val title = JSONParser.parseJSONString(
        notificationObject,
        "title",
        context.getString(R.string.keep_habit_notification_title)
    )
    val body = JSONParser.parseJSONString(
        notificationObject,
        "body",
        context.getString(R.string.keep_habit_notification_body)
    )
}
