package com.brinetia.brinetia.notifications.chat

import android.content.Context
import android.content.Intent
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.chat.ChatMessage
import com.brinetia.brinetia.chatfeed.ChatFeedManager
import com.brinetia.brinetia.chatfeed.Conversation
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.notifications.FirebaseTopicManager
import com.brinetia.brinetia.privatechat.PrivateChatActivity
import com.brinetia.brinetia.services.NotificationSender
import com.brinetia.brinetia.stringutils.StringHelper

object PrivateChatNotificationManager : ChatNotificationManager() {

    /**
     * Returns false when context is null, when the b check on the cid holds for a conversation
     * that is not a chat request (userState -2), or when this conversation's chat screen is open
     * and active.
     */
    private fun canSendNotification(context: Context?, currentContext: Context?, conversation: Conversation): Boolean {
        // A user state of -2 marks a conversation that is still a chat request
        if ((shouldSkipNotification(context, conversation.cid) && conversation.userState != -2)
                || context == null) {
            return false
        }
        return !isCurrentlyInRoom(currentContext, conversation.cid)
    }

    private fun fetchMessagesForPrivateNotification(context: Context, conversation: Conversation, onComplete: (List<ChatMessage>) -> Unit) {
        // When no notification may be sent, the fetch never starts and onComplete is never called.
        if (!canSendNotification(context, AppManager.context, conversation)) return
        super.fetchMessagesForNotification(context, conversation.cid, 2, onComplete)
    }

    /**
     * Only a PrivateChatActivity showing this cid with its active flag set counts as being in the
     * room.
     */
    private fun isCurrentlyInRoom(currentContext: Context?, room: String): Boolean =
        currentContext is PrivateChatActivity && currentContext.getCID() == room && currentContext.active

    /**
     * Launch the private chat screen
     * @param context Context used to launch the private chat screen
     * @param conversation The conversation object that the private chat screen is launched for
     */
    fun goToPrivateChat(context: Context, conversation: Conversation?) {
        // A null conversation is ignored and no screen is opened.
        if (conversation == null) return
        val intent = Intent(context, PrivateChatActivity::class.java)
                .putExtra("conversation", conversation)
        context.startActivity(intent)
    }

    /**
     * Called when a private chat message is received in Brinetia
     * @param context App context used to show push notifications
     * @param conversation The private conversation that this push notification (and chat message) are related to
     * @param title The push notification title
     * @param body The push notification body
     */
    fun onMessageReceived(context: Context, conversation: Conversation?, title: String?, body: String?) {
        val currentContext = AppManager.context
        // If any field is missing, the message is dropped: no notification and no chat feed
        // update.
        if (conversation == null || title == null ||  body == null) return
        if (!canSendNotification(context, currentContext, conversation)) return
        // Chat requests are added to the feed as requests. Other messages update an existing
        // conversation, so the two paths must stay separate.
        if (conversation.userState == -2) {
            val extras = NotificationSender.getPushBundle(conversation.cid,
                    "private_chat_request")
            val intent = Intent(context, MainActivity::class.java)
                    .putExtra("conversation", conversation)
            val notificationSender = NotificationSender()
            // The cid hash gives each conversation one id, shared by request, message and history
            // notifications. Distinct cids can still share a hash.
            notificationSender.sendBrinetiaNotification(context, title, body, context.getString(R.string.private_chat_channel), conversation.cid.hashCode(), intent, extras)
            ChatFeedManager.addChatRequest(conversation, true)
        } else {
            val extras = NotificationSender.getPushBundle(conversation.cid,
                    "private_chat_message")
            val intent = Intent(context, MainActivity::class.java)
                    .putExtra("conversation", conversation)
            NotificationSender().sendBrinetiaNotification(context, title, body, context.getString(R.string.private_chat_channel), conversation.cid.hashCode(), intent, extras)
            ChatFeedManager.updateConversation(conversation, true, true)
        }
    }

    /**
     * Send new private chat message notification when user re-enters app if they missed any new messages since they were last in the
     * private chat
     * @param context App context used to show the push notification
     * @param conversation Conversation object for the private chat to show the notification for
     * @param uid The uid of this user, used to find the last message they sent
     */
    fun sendNewMessagesNotification(context: Context, conversation: Conversation, uid: String) {
        FirebaseTopicManager.unsubscribe(conversation.cid, 0)
        fetchMessagesForPrivateNotification(context, conversation) {
            // The index of this user's first message is the number of messages ahead of it. A
            // blank uid never matches. Example: user's message at index 3 of 5 gives 3.
            val messageCount = it.indexOfFirst { chatMessage -> (chatMessage.uid != "" && chatMessage.uid == uid) }
            // The user's own message comes first, so there is nothing new to report.
            if (messageCount == 0) return@fetchMessagesForPrivateNotification
            val extras = NotificationSender.getPushBundle("private_chat_history")
            val intent = Intent(context, MainActivity::class.java)
                    .putExtra("conversation", conversation)
            val notificationSender = NotificationSender()
            val body =  when {
                // None of the fetched messages is the user's, so the list size is shown with the
                // "plus" wording. Example: 20 messages gives "20".
                messageCount < 0 -> {
                    StringHelper.insertString(context.getString(R.string.new_messages_plus), it.size.toString())
                }
                messageCount > 1 -> {
                    StringHelper.insertString(context.getString(R.string.new_messages), messageCount.toString())
                }
                else -> {
                    // Exactly one message precedes the user's.
                    context.getString(R.string.new_message)
                }
            }
            notificationSender.sendBrinetiaNotification(context, conversation.pName, body, context.getString(R.string.private_chat_channel), conversation.cid.hashCode(), intent, extras)
        }
    }

}
