/*
 * A chat adapter for one game room that colours the creator's messages and holds back sends and
 * message-view events until the local user meets the room's minimum level. addPersonalMessage and
 * onEvent run the same two guards before handing off to ChatMessageAdapter. If minLevel is still
 * Int.MAX_VALUE, the reconnect callback runs instead. If the room is general and the local user's
 * level is below minLevel, an error dialog is shown instead. A send that passes both guards also
 * unmutes the room and, inside GameRoomChatActivity, asks the server to clear an active chat
 * badge.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomchat

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.badges.BadgeManager
import com.brinetia.brinetia.badges.EventBadge
import com.brinetia.brinetia.chat.ChatMessage
import com.brinetia.brinetia.chat.ChatMessageAdapter
import com.brinetia.brinetia.chat.ChatWebSocket
import com.brinetia.brinetia.game.MuteManager
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.utils.ErrorResponses
import com.brinetia.brinetia.utils.BrinetiaErrorDialog

class GameRoomMessageAdapter(
    val context: Context,
    val gameRoom: GameRoom?,
    webSocket: ChatWebSocket,
    recyclerView: RecyclerView
) : ChatMessageAdapter(context, webSocket, recyclerView)
{
    /**
     * Stays at Int.MAX_VALUE until something assigns it. Until then, every send and event only
     * invokes reconnect with true.
     */
    var minLevel = Int.MAX_VALUE

    override fun addMessages(items: List<ChatMessage>)
    {
        // The loop below walks the whole messages list after the base class adds items, so older
        // messages by the creator get the colour set again.
        super.addMessages(items)

        // Colour every message in the adapter that was written by the room creator
        messages.forEach { message ->
            if (message.uid == gameRoom?.creatorUid)
            {
                message.creatorColor = gameRoom?.color
            }
        }
    }

    override fun addPersonalMessage(chatMessage: ChatMessage)
    {
        if (minLevel == Int.MAX_VALUE)
        {
            // The message is never passed to the base class here. It is dropped, and only the
            // reconnect callback runs.
            reconnect?.invoke(true)
            return
        }

        val chatRoomUser = gameRoom?.getLocalChatRoomUser(gameRoom.pid)
        // For example, minLevel 3 with roomGameLevel 2 refuses the send. A user that can't be
        // found counts as level 0, so any minLevel above 0 refuses. Other room types skip this
        // check.
        if (gameRoom is GameRoom.GeneralGameRoom && (minLevel > (chatRoomUser?.roomGameLevel ?: 0)))
        {
            ErrorResponses.CHAT_MIN_LEVEL_ERROR.apply {
                BrinetiaErrorDialog.createBrinetiaErrorDialog(
                    context,
                    domain,
                    StringHelper.insertString(
                        StringInterpolator.getString(context, R.string.chat_min_level),
                        minLevel.toString()
                    ), code
                )
            }
            return
        }

        gameRoom?.also {
            // The value 2 matches the one GameRoomNotificationManager.onRemoveRoom passes to
            // muteRoom, so sending here reverses that mute.
            MuteManager.unmuteRoom(it.roomId, 2)
            //update chat badge
            if (context is GameRoomChatActivity && BadgeManager.hasActiveChatBadge(it.pid))
            {
                // The badge flags change only in onSuccess. On failure the active flag is left as
                // it is, and the pid is logged to analytics.
                CommunicationManager.getInstance().updateEventBadges(context, it.pid, EventBadge.EVENT_CHAT,
                    object: BrinetiaHttpResponseHandler()
                    {
                        override fun onFailure(response: BrinetiaServerResponse?)
                        {
                            super.onFailure(response)

                            //log this failure
                            Analytics.logEvent("CHAT_BADGE_UPDATE_FAILED", Bundle().apply {
                                putString("PID", it.pid)
                            })
                        }

                        override fun onSuccess(response: BrinetiaServerResponse?)
                        {
                            super.onSuccess(response)
                            BadgeManager.setActiveChatBadge(it.pid, false)
                            BadgeManager.addDirtyBit(it.pid)
                        }
                    }
                )
            }
        }

        // Runs right after the badge request is started, without waiting for its result.
        super.addPersonalMessage(chatMessage)
    }

    /**
     * Returns 0 when there is no room.
     */
    override fun userTimeStamp(): Long = gameRoom?.userTimeStamp ?: 0

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        // Passing ::onEvent sends view-holder events through this class's level guards instead of
        // straight to the base class.
        return super.onCreateViewHolder(viewGroup, viewType, ::onEvent)
    }

    override fun onEvent(eventName: String, puid: String, msgTime: Long, payload: String, debounce: Boolean)
    {
        // These are the same two guards as in addPersonalMessage, applied here to events raised
        // from the message views.
        if (minLevel == Int.MAX_VALUE)
        {
            reconnect?.invoke(true)
            return
        }

        val chatRoomUser = gameRoom?.getLocalChatRoomUser(gameRoom.pid)
        if (gameRoom is GameRoom.GeneralGameRoom && (minLevel > (chatRoomUser?.roomGameLevel ?: 0)))
        {
            ErrorResponses.CHAT_MIN_LEVEL_ERROR.apply {
                BrinetiaErrorDialog.createBrinetiaErrorDialog(
                    context,
                    domain,
                    StringHelper.insertString(
                        StringInterpolator.getString(context, R.string.chat_min_level),
                        minLevel.toString()
                    ), code
                )
            }
            return
        }

        super.onEvent(eventName, puid, msgTime, payload, debounce)
    }
}
