/*
 * Base for chat notification managers. fetchMessagesForNotification loads a room's message history
 * from the server and passes it to a callback, newest first. It stops early when the context is
 * null, when the room is muted, or when there is no local user or uid. It never calls back when
 * the history comes back empty.
 */
package com.brinetia.brinetia.notifications.chat

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.chat.ChatMessage
import com.brinetia.brinetia.game.MuteManager
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.user.UserManager

abstract class ChatNotificationManager {
    protected open fun fetchMessagesForNotification(
        context: Context, room: String, roomType: Int, callback: (List<ChatMessage>) -> Unit
    ) {
        if (shouldSkipNotification(context, room)) {
            return
        }

        val localUser = UserManager.localUser()
        if (localUser != null) {
            val uid = localUser.uid
            if (uid != null) {
                CommunicationManager.getInstance(context).getMessages(
                    context, 0, room, 0, roomType, uid,
                    object : BrinetiaHttpResponseHandler() {
                        override fun onSuccess(response: BrinetiaServerResponse) {
                          val messages = ArrayList<ChatMessage>()
                            // Each entry of the hist array is a JSON string, so it is parsed again
                            // into an object before it is converted to a message.
                            val messagesArray = JSONParser.parseJSONArray(response.data, "hist")

                            for (i in 0 until messagesArray.length()) {
                                val msg = JSONParser.parseJSONObjectFromString(
                                    messagesArray.getString(i)
                                )
                                messages.add(
                                    ChatMessage.getChatMessage(msg, room, roomType, false)
                                )
                            }

                            // Returning here means the callback is not invoked at all, so callers
                            // get no signal for an empty room.
                            if (messages.isEmpty()) {
                                return
                            }
                            // Newest messages first
                            if (messages.size > 1) {
                                messages.sortByDescending { it.unix }
                            }
                            callback.invoke(messages)
                        }

                    }
                )
            }
        }
    }

    /**
     * Returns true for a null context or a muted room, and it is checked before any network
     * request is made.
     */
    protected fun shouldSkipNotification(notiContext: Context?, room: String): Boolean {
        return notiContext == null || MuteManager.isMuted(room)
    }
}
