package com.brinetia.brinetia.services

import android.content.Intent
import android.os.Bundle
import com.brinetia.brinetia.chatfeed.Conversation
import com.brinetia.brinetia.dialogs.NotificationDialogManager
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomchat.GameRoomNotificationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.loyaltystatus.LoyaltyNotificationManager
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.notifications.BrinetiaNotification
import com.brinetia.brinetia.notifications.FirebaseTopicManager
import com.brinetia.brinetia.notifications.chat.GameChatNotificationManager
import com.brinetia.brinetia.notifications.chat.PrivateChatNotificationManager
import com.brinetia.brinetia.notifications.wake.WakeNotificationManager
import com.brinetia.brinetia.receivers.CampaignReceiver
import com.brinetia.brinetia.user.UserManager
import com.brinetia.common.stringutils.JSONParser
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Entry point of the app's pushes: hands each push to the handler of its kind (in-app dialog,
 * loyalty status level-up, campaign, backend notification, game room, game chat or private chat),
 * and sends a new device token to the server.
 */
class BrinetiaMessagingService : FirebaseMessagingService() {

    companion object {
        private const val GAME_CHAT_TOPIC = "gamechat-"
    }

    override fun onNewToken(token: String) {
        // Without a signed-in user the token is sent later by UserManager.refreshFCM
        if (UserManager.localUser() == null) return
        CommunicationManager.getInstance().setFCM(this, token, BrinetiaHttpResponseHandler())
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = Bundle()
        remoteMessage.data.forEach { (key, value) -> data.putString(key, value) }
        // Backend pushes carry their texts as data; console pushes as a notification
        val title = remoteMessage.notification?.title ?: data.getString("title") ?: ""
        val body = remoteMessage.notification?.body ?: data.getString("noti_message") ?: ""
        val from = remoteMessage.from
        val user = UserManager.localUser()
        NotificationSender.logPush(this, data)

        when {
            NotificationDialogManager.isDialogNotification(data) ->
                NotificationDialogManager.processDialogNotification(this, data, title, body)
            // A loyalty status level-up: the level-up screen waits for the next screen's dialogs
            data.getString("nType") == NotificationSender.TYPE_LOYALTY_LEVEL_UP -> user?.let {
                LoyaltyNotificationManager.addLoyaltyStatusLevelUpActivity(this, it.uid, data.getString("level") ?: "")
                NotificationSender().sendBrinetiaNotification(this, title, body,
                    LoyaltyNotificationManager.LOYALTY_LEVEL_UP_CHANNEL_ID, NotificationSender.TYPE_LOYALTY_LEVEL_UP.hashCode(),
                    Intent(this, MainActivity::class.java)
                        .putExtra(MainActivity.FROM_LOYALTY_NOTIF, LoyaltyNotificationManager.LOYALTY_LEVEL_UP_NOTIF),
                    NotificationSender.getPushBundle(NotificationSender.TYPE_LOYALTY_LEVEL_UP))
            }
            CampaignReceiver.isCampaign(data) ->
                user?.let { CampaignReceiver.campaignNotification(this, data, it, title, body) }
            BrinetiaNotification.isBrinetiaNotification(data) -> {
                val notification = BrinetiaNotification(data)
                if (notification.isImmediatelyValid()) notification.show(this)
                else WakeNotificationManager.addNotification(notification)
            }
            FirebaseTopicManager.isGameRoomNotification(from, data) -> {
                user ?: return
                // A message that mentions the user gets its own notification
                if (GameRoomNotificationManager.mentionNotificationSent(user.name, body)) {
                    GameRoomNotificationManager.mentionNotification(
                        this, data, user, title, body, System.currentTimeMillis().toInt()
                    )
                } else {
                    // Messages of a subscribed room raise its unread count; a direct push adds the room
                    GameRoomNotificationManager.onMessageReceived(
                        this, GameRoomNotificationManager.getGameRoom(data), title, body,
                        data.getString("uid") ?: "", user.name,
                        FirebaseTopicManager.isGameRoomChatNotification(from)
                    )
                }
            }
            FirebaseTopicManager.isGameChatNotification(from) ->
                GameChatNotificationManager.onMessageReceived(
                    this, from?.substringAfter(GAME_CHAT_TOPIC), title, body
                )
            FirebaseTopicManager.isPrivateChatNotification(from, data) ->
                PrivateChatNotificationManager.onMessageReceived(
                    this,
                    data.getString("conversation")?.let { Conversation(JSONParser.parseJSONObjectFromString(it)) },
                    title, body
                )
        }
    }
}
