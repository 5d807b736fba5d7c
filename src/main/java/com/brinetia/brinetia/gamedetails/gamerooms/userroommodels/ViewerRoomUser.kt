/*
 * Supplies the menu behaviour for a user who only views a room. The chat options toggle mute or
 * open room details, and the detail options offer only reporting, with an empty list in general
 * rooms. Each handler turns the chosen index back into the action at that index in its list, so
 * list order and handler branches must stay aligned. The request button is hidden.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.userroommodels

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.chat.dialogs.ReportDialog
import com.brinetia.brinetia.game.MuteManager
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomdetails.GameRoomDetailsActivity
import org.json.JSONObject

/**
 * User of a game chat who is only a viewer of the respective game chatroom.
 *
 * @param data JSONObject of server response.
 */
class ViewerRoomUser(data: JSONObject) : ChatRoomUser(data) {


    /**
     * Index 0 is mute or unmute depending on muted, and index 1 opens details; the handler below
     * uses the same numbering.
     */
    override fun getChatSpinnerOptions(
        context: Context,
        gameRoom: GameRoom,
        muted: Boolean
    ): List<String> {
        return listOf(
            if (muted) context.getString(R.string.unmute) else context.getString(R.string.mute),
            context.getString(R.string.game_room_details)
        )
    }

    override fun getDetailsSpinnerOptions(
        context: Context,
        gameRoom: GameRoom,
        muted: Boolean
    ): List<String> {
        // No detail options are offered in general rooms; other rooms get report as the only
        // entry.
        return if (gameRoom is GameRoom.GeneralGameRoom) listOf()
        else listOf(context.getString(R.string.option_report))
    }

    override fun onChatSpinnerOptionSelected(
        context: Context,
        gameRoom: GameRoom,
        position: Int,
        muted: Boolean
    ) {


        // The muted flag must be the one the list was built with, so that the action taken at
        // index 0 matches its label.
        if (position == 0 && muted) {
            Analytics.logEvent(
                "GAME_ROOM_UNMUTE", UltraRoomManager.getGameRoom(cid)?.bundle,
                context
            )
            MuteManager.unmuteRoom(gameRoom.getRoomId(), 2)
        } else if (position == 0 && !muted) {
            Analytics.logEvent(
                "GAME_ROOM_MUTE", UltraRoomManager.getGameRoom(cid)?.bundle, context
            )
            MuteManager.muteRoom(gameRoom.getRoomId(), 2)

        } else if (position == 1) {
            // The details screen receives both the room id and the room object.
            val roomIntent = Intent(context, GameRoomDetailsActivity::class.java)
            roomIntent.putExtra("room_id_arg", gameRoom.getRoomId())
            roomIntent.putExtra("room_arg", gameRoom)
            context.startActivity(roomIntent)
            val activity = context as? Activity
            activity?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
        }
    }

    override fun onDetailsSpinnerOptionSelected(
        context: Context,
        gameRoom: GameRoom,
        position: Int,
        muted: Boolean
    ) {
        // General rooms have no detail options, so any selection there returns without acting.
        if (gameRoom is GameRoom.GeneralGameRoom) return

        // Position is not checked, since report is the only entry; viewers get the same four
        // reasons as members.
        val dialog = ReportDialog(
            context, 4, gameRoom.getRoomId(), gameRoom.getCreatorUid(),
            gameRoom.getTitle(), null,
            listOf(
                R.string.reason_offensive_title, R.string.reason_spam_links,
                R.string.reason_hate, R.string.reason_sex
            )
        )
        // The pid is set on the dialog before it is shown.
        dialog.setPid(gameRoom.pid)
        dialog.show()
    }

    /**
     * Viewers have no request action here, so the button and its image are hidden, disabled and
     * made unclickable.
     */
    override fun setUpRequestButton(
        activity: Activity,
        button: View,
        image: ImageView,
        gameRoom: GameRoom
    ) {
        button.visibility = View.GONE
        image.visibility = View.GONE
        button.isEnabled = false
        button.isClickable = false
    }
}
