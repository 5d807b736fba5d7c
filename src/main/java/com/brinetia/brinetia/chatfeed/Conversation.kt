/*
 * Holds one chat feed row, parsed from a JSON conversation object. The same type also stands for
 * the header and chat-requests marker rows through its two nested subclasses. The JSON constructor
 * fills fields by short keys, falling back to the creation time for missing timestamps. It works
 * out online status and whether the last message was seen once, at parse time. toChatMessage turns
 * the row into an acknowledged ChatMessage.
 */
package com.brinetia.brinetia.chatfeed

import com.brinetia.common.pagination.PaginatedItem
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.chat.ChatMessage
import com.brinetia.brinetia.user.UserManager

import java.io.Serializable

import org.json.JSONObject

open class Conversation: PaginatedItem, Serializable {
    var cid: String = ""
    var lastMessage: String = ""
    var pName: String = ""
    var pAvatar: String = ""
    var pUid: String = ""
    var loyaltyLevel: String = ""
    var pLastGame: String = ""
    var active = true
    var privacy = "public"
    var pLevel: Int = 0
    /**
     * Ordering time: the adapter places a conversation ahead of the first row with a smaller
     * value.
     */
    var unix: Long = 0
    var isDev: Boolean = false
    var pLastGameTime: Long = 0
    var pLastOnline: Long = 0
    var pOnline: Boolean = false
    var pOnlineGame: Boolean = false
    var userTimeStamp: Long = 0
    var lastMessageSeen: Boolean = false
    var userState: Int = 0 // Values 1-approved, 0-unassigned, -1-rejector, -2-pending
    var blocked: Boolean = false

    companion object {
        /**
         * 90 000 ms; a last activity within this window of now counts as online.
         */
        const val MIN_ONLINE_TIME: Long = 1000 * 90

        const val REQUEST_PENDING = -2
        const val REQUEST_REJECTOR = -1
        const val REQUEST_UNASSIGNED = 0
        const val REQUEST_APPROVED = 1
    }

    constructor()

    constructor(data: JSONObject) {
        cid = JSONParser.parseJSONString(data, "cid")
        pName = JSONParser.parseJSONString(data, "pname")
        pAvatar = JSONParser.parseJSONString(data, "pav")
        pLevel = JSONParser.parseJSONInteger(data, "plv")
        pUid = JSONParser.parseJSONString(data, "puid")
        // Reads gts, falling back to crts and then 0; userTimeStamp below uses the same fallback.
        unix = JSONParser.parseJSONLong(data, "gts", JSONParser.parseJSONLong(data, "crts",0))
        isDev = JSONParser.parseJSONBoolean(data, "isdev")

        loyaltyLevel = JSONParser.parseJSONString(data, "loyalty")
        pLastGame = JSONParser.parseJSONString(data, "lpgn")
        pLastGameTime = JSONParser.parseJSONLong(data, "lsng", 0)

        val amsg = JSONParser.parseJSONObject(data, "msg")
        lastMessage = JSONParser.parseJSONString(amsg, "msg")

        val cunix = System.currentTimeMillis()

        pLastOnline =  JSONParser.parseJSONLong(data, "lsn", 0)

        // Both flags use the device clock at parse time and are not refreshed. For example, lsn 60
        // 000 ms ago is under 90 000, so the user counts as online.
        pOnline = ((cunix - pLastOnline) < MIN_ONLINE_TIME)
        pOnlineGame = ((cunix - pLastGameTime) < MIN_ONLINE_TIME)

        userTimeStamp = JSONParser.parseJSONLong(data, "uts", JSONParser.parseJSONLong(data, "crts",0))

        val mu = JSONParser.parseJSONString(amsg, "u")
        // Seen when the user's own timestamp has reached the last activity time, or when the local
        // user sent the last message. Example: uts 100 and gts 120 from another user gives unseen.
        lastMessageSeen = userTimeStamp >= unix || mu == UserManager.localUser()?.uid

        userState = JSONParser.parseJSONInteger(data, "state")

        blocked = JSONParser.parseJSONBoolean(data, "blocked")

        active = JSONParser.parseJSONBoolean(data, "active")
        privacy = JSONParser.parseJSONString(data, "privacy")
    }

    open fun otherUserIsOnlyMeUser() = privacy == "onlyMe"

    /**
     * Builds the message from the partner's name, avatar and uid, the conversation time, the dev
     * flag and the last message text.
     */
    fun toChatMessage(): ChatMessage {
        val message = ChatMessage.getChatMessage(pName, unix, lastMessage, pAvatar, pUid, isDev,null)
        message.acknowledged = true
        return message
    }

    /**
     * Marker row carrying the pending request count; the adapter recognises it by type, not by its
     * fields.
     */
    class ChatRequests(val numRequests: Int, val isMore: Boolean): Conversation()

    class ChatHeader: Conversation()
}
