/*
 * Turns game-room chat pushes into system notifications and opens a room's chat page. getGameRoom
 * rebuilds a GameRoom from the push bundle's "room" JSON, and the notification methods depend on
 * it. mentionNotification posts mention alerts. onMessageReceived skips any body that mentions the
 * user or "everyone", then checks canSendNotification before posting. Room message notifications
 * use roomId.hashCode() as their id, and onRemoveRoom cancels that id and mutes the room. uidList
 * is state shared across calls to onMessageReceived.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomchat

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.MuteManager
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.notifications.chat.ChatNotificationManager
import com.brinetia.brinetia.services.NotificationSender
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager

object GameRoomNotificationManager: ChatNotificationManager()
{
    /**
     * Holds uid+roomId keys for senders already notified on the non-increment path. Nothing in
     * this object removes entries.
     */
    private val uidList = mutableListOf<String>()

    private fun canSendNotification(notiContext: Context?, appContext: Context?, gameRoom: GameRoom) : Boolean
    {
        // Because of the grouping, the skip check only blocks when userEligibility is also 4. A
        // null notiContext blocks on its own.
        if ((shouldSkipNotification(notiContext, gameRoom.roomId) && gameRoom.userEligibility == 4) || notiContext == null) return false
        if (isCurrentlyInRoom(appContext, gameRoom.roomId)) return false

        val user = UserManager.localUser()

        // A null local user does not block.
        if (user != null && (user.isOnlyMeUser))
        {
            return false
        }

        return true
    }

    private fun isCurrentlyInRoom(appContext: Context?, roomId: String?): Boolean
    {
        // True only when the app context is an active GameRoomChatActivity showing the same
        // roomId.
        return (appContext is GameRoomChatActivity && appContext.roomId == roomId && appContext.active)
    }

    fun getGameRoom(data: Bundle): GameRoom?
    {
        val stringRoom = data.getString("room")
        val jsonRoom = JSONParser.parseJSONObjectFromString(stringRoom)
        // The room is built before the checks below run. A missing "room" string or an empty
        // roomId still makes this return null.
        val gameRoom = GameRoom.getGameRoom(jsonRoom, true)

        if (stringRoom == null || (gameRoom.roomId.isEmpty()))
        {
            return null
        }

        return gameRoom
    }

    fun goToGameRoomChat(context: Context, gameRoom: GameRoom?)
    {
        // With no room or no pid, nothing is started.
        gameRoom?.pid ?: return

        val intent = Intent(context, GameDetails::class.java)
            .putExtra("pid", gameRoom.pid)
            .putExtra("room_arg", gameRoom)
            .putExtra("start_page", GameDetails.CHAT_PAGE)

        context.startActivity(intent)
    }

    fun mentionNotification(context: Context, data: Bundle, user: User, title: String, body: String, bcid: Int)
    {
        val gameRoom = getGameRoom(data) ?: return

        // Suppressed while this room's chat is open and active.
        if (isCurrentlyInRoom(AppManager.getContext(), gameRoom.roomId)) return

        val uid = data.getString("uid")
            ?: return

        // No notification is posted for a mention sent by the user themself.
        if (uid != user.uid)
        {
            val bundle = NotificationSender.getPushBundle(gameRoom.pid, "game_chat_message")
            val mainIntent = Intent(context, MainActivity::class.java)
                .putExtra("from", 1)
                .putExtra("pid", gameRoom.pid)
                .putExtra("start_page", GameDetails.CHAT_PAGE)
                .putExtra("room_arg", gameRoom)

            // Uses the caller's bcid as the notification id rather than roomId.hashCode(), which
            // is the id onRemoveRoom cancels.
            NotificationSender().sendBrinetiaNotification(context, title, body, context.getString(R.string.brinetia_channel), bcid, mainIntent, bundle)
        }
    }

    fun mentionNotificationSent(username : String, message: String): Boolean
    {
        val mentions = parseMentionedUsernames(message)
        // For example, username "sam" with body "hi @sam" returns true. "@sam_b" does not match,
        // because whole captured names are compared.
        return username in mentions || "everyone" in mentions
    }

    fun onMessageReceived(context: Context, gameRoom: GameRoom?, title: String?, body: String?, uid: String, username: String, increment: Boolean)
    {
        val appContext = AppManager.getContext()
        gameRoom ?: return
        title ?: return
        body ?: return

        // Mentions are left to mentionNotification, so this path stays silent for them.
        if (mentionNotificationSent(username, body)) return
        if (!canSendNotification(context, appContext, gameRoom)) return

        val bundle = NotificationSender.getPushBundle(gameRoom.pid, "game_room_chat_message")
        val mainIntent = Intent(context, MainActivity::class.java)
            .putExtra("room_arg", gameRoom)

        // When increment is true, the room count goes up and a notification is posted every time.
        // When it is false, the room is registered and only the first message per sender and room
        // notifies.
        if (increment)
        {
            UltraRoomManager.incrementRoom(gameRoom)
        } else
        {
            UltraRoomManager.addGameRoomFromNotification(gameRoom)
            // Only notify once per sender and room
            val uniqueIdentifier = "$uid${gameRoom.roomId}"
            if (uidList.contains(uniqueIdentifier)) return
            uidList.add(uniqueIdentifier)
        }

        // Using one id per room, roomId.hashCode(), is what lets onRemoveRoom cancel this
        // notification.
        NotificationSender().sendBrinetiaNotification(
            context,
            title,
            body,
            context.getString(R.string.game_chat_channel),
            gameRoom.roomId.hashCode(),
            mainIntent,
            bundle
        )
    }

    fun onRemoveRoom(context: Context, gameRoom: GameRoom?)
    {
        gameRoom?.also {
            // Mutes with 2, the same value GameRoomMessageAdapter.addPersonalMessage passes when
            // it unmutes.
            MuteManager.muteRoom(it.roomId, 2)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.cancel(it.roomId.hashCode())
        }

        // Runs even when gameRoom is null.
        UltraRoomManager.removeRoom(gameRoom)
    }

    fun parseMentionedUsernames(message: String): List<String>
    {
        // Only ASCII letters, digits and underscores count. "@sam!" yields "sam", and "a@b" yields
        // "b", since no word boundary is required before the @.
        val regex = Regex("@[a-zA-Z0-9_]+")  // Matches @username
        return regex.findAll(message)
            .map { it.value.drop(1) }  // Remove '@' from each match
            .toList()
    }
}
