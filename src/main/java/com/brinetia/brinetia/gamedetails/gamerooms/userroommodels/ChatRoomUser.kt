package com.brinetia.brinetia.gamedetails.gamerooms.userroommodels

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.Room
import com.brinetia.brinetia.user.User
import org.json.JSONObject

/**
 * A user in a game room. Each role decides which options its spinners offer and what they do.
 *
 * @param data JSONObject of server response: the user's fields plus "cid" (room), "glv" (level in
 * the room's game), "ts" (when the user joined or requested) and "state" (role, as [Room.getState]).
 */
abstract class ChatRoomUser(data: JSONObject) : User(data) {

    var cid: String = JSONParser.parseJSONString(data, "cid")
    var roomGameLevel: Int = JSONParser.parseJSONInteger(data, "glv")
    val userStamp: Long = JSONParser.parseJSONLong(data, "ts", 0)

    abstract fun getChatSpinnerOptions(context: Context, gameRoom: GameRoom, muted: Boolean): List<String>

    abstract fun getDetailsSpinnerOptions(context: Context, gameRoom: GameRoom, muted: Boolean): List<String>

    abstract fun onChatSpinnerOptionSelected(context: Context, gameRoom: GameRoom, position: Int, muted: Boolean)

    abstract fun onDetailsSpinnerOptionSelected(context: Context, gameRoom: GameRoom, position: Int, muted: Boolean)

    abstract fun setUpRequestButton(activity: Activity, button: View, image: ImageView, gameRoom: GameRoom)

    companion object {
        /**
         * Builds the user in the role its "state" gives: creator, member, requester (has a
         * "req_msg") or viewer.
         */
        fun getChatRoomUser(json: JSONObject): ChatRoomUser {
            return when {
                JSONParser.parseJSONInteger(json, "state") == Room.STATE_CREATOR -> CreatorRoomUser(json)
                JSONParser.parseJSONInteger(json, "state") == Room.STATE_MEMBER -> MemberRoomUser(json)
                JSONParser.exists(json, "req_msg") -> RequesterRoomUser(json)
                else -> ViewerRoomUser(json)
            }
        }
    }
}
