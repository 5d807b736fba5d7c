/*
 * Holds one daily-play push rule parsed from JSON, with a title and body chosen by economy type;
 * DailyPlayNotificationManager fills in timeLeft and timeToSend, which start at -1, when it picks
 * this rule.
 */
package com.brinetia.brinetia.notifications.dailyplay

import com.brinetia.common.stringutils.JSONParser
import java.io.Serializable
import org.json.JSONObject

class DailyPlayNotification(notificationObject: JSONObject, economyType: String) : Serializable {

    /**
     * Defaults to -1, which the manager treats as matching any streak.
     */
    val currentStreak: Int = JSONParser.parseJSONIntegerWithDef(notificationObject, "currentStreak", -1)
    val firstDay: Boolean = JSONParser.parseJSONBoolean(notificationObject, "firstDay")
    val latestHour: Int = JSONParser.parseJSONIntegerWithDef(notificationObject, "latestHour", -1)

    /**
     * Milliseconds added to the last play time to get the send time; defaults to 0.
     */
    val timeAfterPlay: Int = JSONParser.parseJSONIntegerWithDef(notificationObject, "timeAfterPlay", 0)
    val noPlayHour: Int = JSONParser.parseJSONIntegerWithDef(notificationObject, "noPlayHour", -1)

    val title: String
    val body: String

    var timeLeft: Int = -1
    var timeToSend: Long = -1

    init {
        // Any economy type other than "daily" uses the weekly keys, and a missing string becomes
        // empty.
        if (economyType == "daily") {
            title = JSONParser.parseJSONString(notificationObject, "dailyTitle") ?: ""
            body = JSONParser.parseJSONString(notificationObject, "dailyBody") ?: ""
        } else {
            title = JSONParser.parseJSONString(notificationObject, "weeklyTitle") ?: ""
            body = JSONParser.parseJSONString(notificationObject, "weeklyBody") ?: ""
        }
    }

}
