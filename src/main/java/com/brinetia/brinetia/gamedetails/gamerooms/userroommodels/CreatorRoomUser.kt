package com.brinetia.brinetia.gamedetails.gamerooms.userroommodels

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.MuteManager
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomdetails.GameRoomDetailsActivity
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomdetails.GameRoomEditActivity
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomrequests.JoinRequestActivity
import org.json.JSONObject

/**
 * User of a game chat who created the respective game chatroom: may edit or delete it and
 * reviews the requests to join a private room.
 *
 * @param data JSONObject of server response.
 */
class CreatorRoomUser(data: JSONObject) : ChatRoomUser(data) {

    private fun toggleMute(context: Context, gameRoom: GameRoom, muted: Boolean) {
        Analytics.logEvent(if (muted) "GAME_ROOM_UNMUTE" else "GAME_ROOM_MUTE", gameRoom.bundle, context)
        if (muted) MuteManager.unmuteRoom(gameRoom.roomId, 2) else MuteManager.muteRoom(gameRoom.roomId, 2)
    }

    private fun openRoomActivity(context: Context, gameRoom: GameRoom, activity: Class<*>) {
        val intent = Intent(context, activity)
        intent.putExtra("room_id_arg", gameRoom.roomId)
        intent.putExtra("room_arg", gameRoom)
        context.startActivity(intent)
        (context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
    }

    /**
     * Index 0 toggles mute and index 1 opens details, as for the other users.
     */
    override fun getChatSpinnerOptions(context: Context, gameRoom: GameRoom, muted: Boolean): List<String> {
        return listOf(
            context.getString(if (muted) R.string.unmute else R.string.mute),
            context.getString(R.string.game_room_details)
        )
    }

    /**
     * Index 0 toggles mute (the details screen flips its flag on 0) and index 1 edits the room;
     * deleting is reached from the edit screen.
     */
    override fun getDetailsSpinnerOptions(context: Context, gameRoom: GameRoom, muted: Boolean): List<String> {
        return listOf(
            context.getString(if (muted) R.string.unmute else R.string.mute),
            context.getString(R.string.game_room_edit)
        )
    }

    override fun onChatSpinnerOptionSelected(context: Context, gameRoom: GameRoom, position: Int, muted: Boolean) {
        when (position) {
            0 -> toggleMute(context, gameRoom, muted)
            1 -> openRoomActivity(context, gameRoom, GameRoomDetailsActivity::class.java)
        }
    }

    override fun onDetailsSpinnerOptionSelected(context: Context, gameRoom: GameRoom, position: Int, muted: Boolean) {
        when (position) {
            0 -> toggleMute(context, gameRoom, muted)
            1 -> openRoomActivity(context, gameRoom, GameRoomEditActivity::class.java)
        }
    }

    /**
     * Only a private room has join requests, so only there the button shows and opens them.
     */
    override fun setUpRequestButton(activity: Activity, button: View, image: ImageView, gameRoom: GameRoom) {
        val visible = gameRoom.canHaveRequests()
        button.visibility = if (visible) View.VISIBLE else View.GONE
        image.visibility = if (visible) View.VISIBLE else View.GONE
        button.isEnabled = visible
        button.isClickable = visible
        button.setOnClickListener {
            Analytics.logEvent("GAME_ROOM_VIEW_REQUESTS", gameRoom.bundle, activity)
            activity.startActivity(
                Intent(activity, JoinRequestActivity::class.java).putExtra("room_id_arg", gameRoom.roomId)
            )
            activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
        }
    }
}
