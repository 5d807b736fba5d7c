/*
 * Supplies the menu behaviour for a room member. The option lists feed two spinners, and the
 * matching selection handlers turn the chosen index back into an action, so each list's order must
 * match its handler. Chat options toggle mute or open the room details screen. Detail options
 * report the room or leave it, and general rooms get only the leave option. Leaving shows a
 * confirmation dialog whose button shows a loading state and asks the current room manager to
 * leave; on success the room is muted and the hosting activity closes.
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
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.game.MuteManager
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomdetails.GameRoomDetailsActivity
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.ShrinkableBrinetiaButton
import org.json.JSONObject

/**
 * User of a game chat who is a member of the respective game chatroom.
 *
 * @param data JSONObject of server response.
 */
class MemberRoomUser(data: JSONObject) : ChatRoomUser(data) {

    //leave game chat dialog
    private fun leaveRoom(context: Context, room: GameRoom) {
        // The confirm listener casts the clicked view once for the loading state and once for
        // result handling. Both casts target the same button, so both are null together when the
        // view is not a ShrinkableBrinetiaButton.
        val onConfirmClickListener =
            View.OnClickListener { v: View ->
                val btnLeave = v as? ShrinkableBrinetiaButton
                // The room is looked up by this user's cid rather than taken from the room
                // argument, so the analytics bundle is null when the manager holds no room under
                // that id.
                val gameRoom = UltraRoomManager.getGameRoom(cid)
                Analytics.logEvent("GAME_ROOM_LEAVE_CONFIRM", gameRoom?.bundle, context)
                val layoutTryAgain = v as? ShrinkableBrinetiaButton
                // The button enters its loading state before the asynchronous leave request, and
                // both callbacks below clear it only if isWaiting is still true.
                layoutTryAgain?.addLoad()

                // With no current chat room manager, the ?. call skips the request entirely and
                // neither callback runs.
                UltraRoomManager.currentGameChatRoomManager?.leaveGameRoom(
                    context, room,
                    {
                        //Success
                        if (btnLeave != null && btnLeave.isWaiting) {
                            // Success passes false to removeLoad, and the failure callback passes
                            // true.
                            btnLeave.removeLoad(false)
                        }
                        // After a successful leave, the room is muted through the same call that
                        // the mute menu option uses.
                        MuteManager.muteRoom(room.getRoomId(), 2)
                        // Closing only happens when the dialog's context is an Activity; with any
                        // other context the leave still completes but no screen is closed.
                        val gameRoomActivity = context as? Activity

                        if (gameRoomActivity != null) {
                            // finishChat is set before finish() so the flag is already true when
                            // the activity begins closing.
                            UltraRoomManager.currentGameChatRoomManager?.finishChat = true
                            gameRoomActivity.finish()
                            // Called straight after finish() so the closing screen uses the
                            // slide_to_bottom exit animation.
                            gameRoomActivity.overridePendingTransition(
                                R.anim.nothing,
                                R.anim.slide_to_bottom
                            )
                        }
                    }, //Failed
                    { errDomain: String, errMessage: String, statusCode: Int ->
                        if (btnLeave != null && btnLeave.isWaiting) {
                            // The failure path passes true to removeLoad, the opposite of the
                            // success path.
                            btnLeave.removeLoad(true)
                            // This cast cannot fail here because btnLeave is non-null only when v
                            // is a ShrinkableBrinetiaButton. The error dialog appears only while
                            // the button is still waiting.
                            BrinetiaErrorDialog.createBrinetiaErrorDialog(
                                (v as ShrinkableBrinetiaButton).context,
                                errDomain, errMessage, statusCode
                            )
                        }
                    }
                )
            }

        // The first event is logged when the dialog opens; the confirm event is logged later only
        // if the user accepts, and both use the same cid lookup.
        val gameRoom = UltraRoomManager.getGameRoom(cid)
        Analytics.logEvent("GAME_ROOM_LEAVE", gameRoom?.bundle, context)

        // The description text depends on whether the room is private, with the room title
        // inserted into it; only the confirm listener is supplied and the other listener slots are
        // null.
        val dialog = SimpleDialog(
            context, "GAME_ROOM_LEAVE",
            context.getString(R.string.game_room_leave_title),
            StringHelper.insertString(
                if (!room.isPrivate) context.getString(R.string.game_room_leave_desc_open)
                else context.getString(R.string.game_room_leave_desc_private),
                room.getTitle()
            ), context.getString(R.string.game_room_leave_button), context.getString(R.string.block_no),
            onConfirmClickListener, null, null, null, 0, false
        )
        // Nothing is sent to the server until the confirm button in this dialog is tapped.
        dialog.show()
    }

    /**
     * Index 0 is mute or unmute depending on muted, and index 1 opens details;
     * onChatSpinnerOptionSelected relies on this order.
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

    /**
     * General rooms drop the report entry, so leave sits at index 0 there and at index 1 in every
     * other room.
     */
    override fun getDetailsSpinnerOptions(
        context: Context,
        gameRoom: GameRoom,
        muted: Boolean
    ): List<String> {
        return if (gameRoom is GameRoom.GeneralGameRoom) listOf(context.getString(R.string.game_room_leave_room))
        else listOf(
            context.getString(R.string.option_report), context.getString(R.string.game_room_leave_room)
        )
    }


    override fun onChatSpinnerOptionSelected(
        context: Context,
        gameRoom: GameRoom,
        position: Int,
        muted: Boolean
    ) {


        // At index 0 the muted flag chooses the action, so it must match the flag used to build
        // the list or the label and action disagree; indexes other than 0 and 1 do nothing.
        if (position == 0 && muted) {
            Analytics.logEvent(
                "GAME_ROOM_UNMUTE",
                UltraRoomManager.getGameRoom(cid)?.bundle,
                context
            )
            MuteManager.unmuteRoom(gameRoom.getRoomId(), 2)
        } else if (position == 0 && !muted) {
            Analytics.logEvent(
                "GAME_ROOM_MUTE", UltraRoomManager.getGameRoom(cid)?.bundle, context
            )
            MuteManager.muteRoom(gameRoom.getRoomId(), 2)

        } else if (position == 1) {
            // Both the id and the room object are passed to the details screen; putExtra with a
            // GameRoom only compiles if it is Parcelable or Serializable.
            val intent = Intent(context, GameRoomDetailsActivity::class.java)
            intent.putExtra("room_id_arg", gameRoom.getRoomId())
            intent.putExtra("room_arg", gameRoom)
            context.startActivity(intent)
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
        // The offset maps both list layouts onto one numbering: in a general room the list is
        // [Leave], so position 0 plus offset 1 gives 1 (leave); elsewhere it is [Report, Leave],
        // so position 1 plus 0 also gives 1.
        val optionOffset = if (gameRoom is GameRoom.GeneralGameRoom) 1 else 0

        when (position + optionOffset) {
            0 -> { //Report
                // Members can report with four reasons, the same set viewers get.
                val dialog = ReportDialog(
                    context, 4, gameRoom.getRoomId(), gameRoom.getCreatorUid(),
                    gameRoom.getTitle(), null,
                    listOf(
                        R.string.reason_offensive_title, R.string.reason_spam_links,
                        R.string.reason_hate, R.string.reason_sex
                    )
                )
                // The pid is set after construction and before show().
                dialog.setPid(gameRoom.pid)
                dialog.show()
            }

            // Any index past the list falls to else and does nothing.
            1 -> leaveRoom(context, gameRoom) //Leave chat
            else -> return
        }
    }

    /**
     * Members have no request action, so the button and its image are hidden and made
     * unresponsive.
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
