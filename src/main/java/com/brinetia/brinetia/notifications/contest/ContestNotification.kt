package com.brinetia.brinetia.notifications.contest

import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.contests.Contest
import java.io.Serializable
import org.json.JSONObject

/**
 * Instances are serialized into alarm intents and read back when the alarm fires. Every field must
 * stay Serializable, and changing them affects alarms already scheduled.
 */
class ContestNotification(notificationObject: JSONObject, contest: Contest, userId: String) : Serializable {

    // Title for the notification
    val title: String
    // Body for the notification
    val body: String
    // What kind of contest notification this is
    val topic: String
    // The contest id given to try and match a notification with a contest
    val contestId = contest.contestId
    // Prize for the contest
    val prize = contest.prizeTitle
    // User for notification
    val uid: String
    // Time when notification will be sent in future
    var timeToSend: Long = -1

    /**
     * uid comes from the caller, not the JSON. contestId and prize are copied from the contest,
     * and timeToSend stays -1 until set.
     */
    init {
        title = JSONParser.parseJSONString(notificationObject, "title")
        body = JSONParser.parseJSONString(notificationObject, "body")
        topic = JSONParser.parseJSONString(notificationObject, "topic")
        uid = userId
    }
}
