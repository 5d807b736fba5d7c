/*
 * Holds the settings for a build-habit notification, read from a feature's JSON params with a
 * default for each missing key. Title and body fall back to string resources taken from the given
 * context.
 */
package com.brinetia.brinetia.notifications.buildhabit

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import org.json.JSONObject
import java.io.Serializable

/**
 * The context is only a constructor parameter, not a property, so it supplies the default strings
 * but is not kept in the serialized object.
 */
class BuildHabitNotification(context: Context, notificationObject: JSONObject) : Serializable {
    val nbGamesInstalled: Int = JSONParser.parseJSONIntegerWithDef(notificationObject, "nbinstalls", 1)
    val hoursSinceSignUp: Int = JSONParser.parseJSONIntegerWithDef(notificationObject, "ahrs", 20)
    val sendHour: Int = JSONParser.parseJSONIntegerWithDef(notificationObject, "ptime", 19)
    val notificationId: String = JSONParser.parseJSONString(notificationObject, "nid", "")
    val title: String =
        JSONParser.parseJSONString(notificationObject, "title", context.getString(R.string.build_habit_notification_title))
    val body: String =
        JSONParser.parseJSONString(notificationObject, "body", context.getString(R.string.build_habit_notification_body))

}
