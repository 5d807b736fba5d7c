/*
 * Reads a habit-reminder's settings from a JSON object into a serializable holder, falling back to
 * string resources for the title and body and to 1 for the minimum game count.
 */
package com.brinetia.brinetia.notifications.buildhardhabit

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import java.io.Serializable
import org.json.JSONObject

class BuildHardHabitNotification(
    context: Context,
    notificationObject: JSONObject
) : Serializable {
    /**
     * Compared against the user's total games before the reminder is sent.
     */
    val nbGamesInstalled = JSONParser.parseJSONIntegerWithDef(notificationObject, "nbinstalls", 1)
    val notificationId = JSONParser.parseJSONString(notificationObject, "nid", "")
    val title = JSONParser.parseJSONString(
        notificationObject, "title",
        context.getString(R.string.build_hard_habit_notification_title)
    )
    val body = JSONParser.parseJSONString(
        notificationObject, "body",
        context.getString(R.string.build_hard_habit_notification_body)
    )
}
