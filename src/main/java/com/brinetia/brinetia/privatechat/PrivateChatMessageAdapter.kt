/*
 * Chat adapter for one private conversation that fills in sender details from the Conversation
 * before passing messages to the base ChatMessageAdapter. A message whose uid matches the
 * conversation's pUid gets the partner's name, avatar, dev flag and last-online value, whether it
 * arrives alone or in a batch. Sending a personal message first unmutes the conversation's room,
 * and the user timestamp comes from the conversation.
 */
package com.brinetia.brinetia.privatechat

import android.content.Context

import androidx.recyclerview.widget.RecyclerView

import com.brinetia.brinetia.chat.ChatMessage
import com.brinetia.brinetia.chat.ChatMessageAdapter
import com.brinetia.brinetia.chat.ChatWebSocket
import com.brinetia.brinetia.chatfeed.Conversation
import com.brinetia.brinetia.game.MuteManager

class PrivateChatMessageAdapter(context: Context, val conversation: Conversation, webSocket: ChatWebSocket, recyclerView: RecyclerView)
    : ChatMessageAdapter(context, webSocket, recyclerView) {

    /**
     * The fields are set before super so the base adapter sees the filled message. Messages with
     * any other uid pass through unchanged.
     */
    override fun addMessage(chatMessage: ChatMessage) {
        if (chatMessage.uid == conversation.pUid) {
            chatMessage.name = conversation.pName
            chatMessage.avatar = conversation.pAvatar
            chatMessage.isDev = conversation.isDev
            chatMessage.lastOnline = conversation.pLastOnline
        }
        super.addMessage(chatMessage)
    }

    /**
     * Items are changed in place with the same rule as addMessage, then the whole list goes to the
     * base batch add.
     */
    override fun addMessages(items: List<ChatMessage>) {
        for (chatMessage in items) {
            if (chatMessage.uid == conversation.pUid) {
                chatMessage.name = conversation.pName
                chatMessage.avatar = conversation.pAvatar
                chatMessage.isDev = conversation.isDev
                chatMessage.lastOnline = conversation.pLastOnline
            }
        }

        super.addMessages(items)
    }

    override fun addPersonalMessage(chatMessage: ChatMessage) {
        // The room is unmuted through MuteManager before the base adapter handles the outgoing
        // message.
        MuteManager.unmuteRoom(conversation.cid, 0)
        super.addPersonalMessage(chatMessage)
    }

    override fun userTimeStamp() = conversation.userTimeStamp
}
