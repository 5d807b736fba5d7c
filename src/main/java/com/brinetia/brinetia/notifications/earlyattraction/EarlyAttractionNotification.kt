/*
 * Maps the early attraction push settings from a JSON object onto serializable fields, using
 * string resources as the default title and body and an empty default id.
 */
package com.brinetia.brinetia.notifications.earlyattraction

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import java.io.Serializable
import org.json.JSONObject

class EarlyAttractionNotification(context: Context, notificationObject: JSONObject) :
    Serializable {
    /**
     * The "ahrs" default of 1 hour is the sign-up age that setEarlyAttractionCheckAlarm compares
     * against and schedules toward.
     */
    val hoursSinceSignUp = JSONParser.parseJSONIntegerWithDef(notificationObject, "ahrs", 1)
    val notificationId = JSONParser.parseJSONString(notificationObject, "nid", "")
    val title = JSONParser.parseJSONString(
        notificationObject,
        "title",
        context.getString(R.string.early_attraction_notification_title)
    )
    val body = JSONParser.parseJSONString(
        notificationObject,
        "body",
        context.getString(R.string.early_attraction_notification_body)
    )
}
