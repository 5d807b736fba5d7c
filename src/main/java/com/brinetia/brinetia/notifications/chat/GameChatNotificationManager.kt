/*
 * Decides when to post game chat push notifications and builds the intents that open a game's
 * details on its chat page. Every notification path first passes canSendNotification, which
 * requires a non-null context, an unmuted game when mutes are checked, the "game_chat"/"push"
 * feature flag, and that the user is not already viewing that game's room. Two PrefUtils lists
 * hold shared state: the active chat list filled by onMessageSent, which blocks recommendations
 * for those games, and a per-game log of when the last recommendation went out. Recommendation and
 * new-message notifications fetch messages through the parent class, then count and word them.
 */
package com.brinetia.brinetia.notifications.chat

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.gson.reflect.TypeToken
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.chat.ChatMessage
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.game.MuteManager
import com.brinetia.brinetia.game.SaveGame
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.notifications.FirebaseTopicManager
import com.brinetia.brinetia.services.NotificationSender
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.FeatureManager
import java.util.Date
import java.util.LinkedList

object GameChatNotificationManager : ChatNotificationManager() {
    /**
     * Key for a stored LinkedList<SaveGame> whose firstSeen field holds each game's last
     * recommendation time.
     */
    private const val CHAT_NOTIFICATION_LOG_KEY = "chat_noti_log_key"
    /**
     * Key for the package numbers of games the user has sent a message in; those games never get
     * recommendations.
     */
    private const val ACTIVE_CHAT_KEY = "active_chat_key"

    // Only send chat recommendations once a day
    private const val CHAT_RECOMMENDATION_WAIT = 86_400_000L

    private fun canSendNotification(
        notiContext: Context?,
        appContext: Context?,
        pid: String,
        muteCheck: Boolean
    ): Boolean {
        // Mutes only block when muteCheck is true, so recommendation paths pass false and ignore
        // mutes.
        if (notiContext == null || (MuteManager.isMuted(pid) && muteCheck)) return false
        if (!FeatureManager.getBooleanFromIntParam("game_chat", "push"))
            return false
        return !isCurrentlyInRoom(appContext, pid)
    }

    /**
     * Allows a recommendation at most once per 24 hours per game. With save false it only checks,
     * and a newly created log entry stays in memory and is not persisted. With save true it also
     * stamps the current time and writes the log.
     */
    internal fun canSendRecommendationNotification(
        context: Context?,
        game: Game,
        save: Boolean
    ): Boolean {
        val appContext = AppManager.getContext()
        if (!canSendNotification(context, appContext, game.packageNumber, false)) return false
        val activeChats = PrefUtils.getStringList(ACTIVE_CHAT_KEY)
        if (activeChats.contains(game.packageNumber)) return false
        val saveGames = PrefUtils.getGenericList(
            CHAT_NOTIFICATION_LOG_KEY,
            object : TypeToken<LinkedList<SaveGame>>() {}
        )
        var saveGame = saveGames.firstOrNull { it.pid == game.packageNumber }
        if (saveGame == null) {
            saveGame = SaveGame(game.packageNumber)
            // A firstSeen of 0 makes the first check pass, since now minus 0 far exceeds the wait.
            saveGame.firstSeen = 0
            saveGames.add(saveGame)
        }
        val now = System.currentTimeMillis()
        // If the stamp is 10:00 and the check runs at 09:59 the next day, the gap is 86,340,000
        // ms, which is below 86,400,000, so this returns false.
        if (now - saveGame.firstSeen < CHAT_RECOMMENDATION_WAIT) return false
        if (save) {
            saveGame.firstSeen = now
            PrefUtils.saveList(CHAT_NOTIFICATION_LOG_KEY, saveGames)
        }
        return true
    }

    private fun fetchMessagesForGameNotification(
        context: Context?,
        game: Game,
        muteCheck: Boolean,
        consumer: (List<ChatMessage>) -> Unit
    ) {
        val appContext = AppManager.getContext()
        if (!canSendNotification(context, appContext, game.packageNumber, muteCheck)) return
        // canSendNotification has already rejected a null context, so the elvis only narrows the
        // type.
        super.fetchMessagesForNotification(context ?: return, game.packageNumber, 1, consumer)
    }

    private fun isCurrentlyInRoom(appContext: Context?, room: String): Boolean {
        // True only when the app context is a GameDetails showing this exact room and its active
        // flag is set.
        return appContext is GameDetails && appContext.getGameID() == room && appContext.active
    }

    fun goToGameDetails(context: Context, game: Game?, page: Int) {
        if (game == null) return
        context.startActivity(
            Intent(context, GameDetails::class.java)
                .putExtra("com.brinetia.brinetia.GAME_DETAILS", game)
                .apply {
                    // Any nonzero page opens the chat page, and 0 leaves the screen's default
                    // page.
                    if (page != 0) putExtra("start_page", GameDetails.CHAT_PAGE)
                }
        )
    }

    fun goToGameDetails(
        context: Context,
        pid: String?,
        oid: String?,
        nid: String?,
        page: Int,
        fromNotif: String,
        fromTimeTrackNotif: Boolean
    ) {
        if (pid == null) return
        context.startActivity(
            Intent(context, GameDetails::class.java)
                .putExtra("pid", pid)
                .putExtra("oid", oid)
                .putExtra("nid", nid)
                .apply {
                    if (page != 0) putExtra("start_page", GameDetails.CHAT_PAGE)
                    // An empty fromNotif adds no extra, so callers pass "" when the launch is not
                    // from that notification.
                    if (fromNotif.isNotEmpty()) putExtra("from_unlock_notif", fromNotif)
                    if (fromTimeTrackNotif) putExtra("from_tt_fail", true)
                }
        )
    }

    fun onMessageReceived(context: Context, room: String?, title: String?, body: String?) {
        val appContext = AppManager.getContext()
        if (room == null || title == null || body == null) return

        val game = GameManager.getInstance().getGame(room)
        if (game != null) {
            // The latest message time is recorded even when the notification is suppressed below.
            game.latestMessage = Date().time
            if (appContext is MainActivity) {
                val activity = appContext
                // Posted to the main looper so the list update and activity refresh run on the
                // main thread rather than the thread delivering the push.
                Handler(Looper.getMainLooper()).post {
                    GameManager.getInstance().updateKeepPlayingList(game, true)
                    activity.updateGames()
                }
            }
        }

        if (!canSendNotification(context, appContext, room, true)) return

        val data = NotificationSender.getPushBundle(room, "game_chat_message")
        val destIntent = Intent(context, MainActivity::class.java)
            .putExtra("from", 1)
            .putExtra("pid", room)
            .putExtra("start_page", GameDetails.CHAT_PAGE)

        // The id comes from the room's hash, the same id the recommendation and history
        // notifications derive from a game's package number.
        NotificationSender().sendBrinetiaNotification(
            context,
            title,
            body,
            context.getString(R.string.game_chat_channel),
            room.hashCode(),
            destIntent,
            data
        )
    }

    fun onMessageSent(game: Game) {
        // Going through a set keeps each package number in the stored list only once.
        val activeChats = PrefUtils.getStringList(ACTIVE_CHAT_KEY).toMutableSet()
        activeChats.add(game.packageNumber)
        PrefUtils.saveList(ACTIVE_CHAT_KEY, LinkedList(activeChats))
    }

    fun sendChatRecommendationNotification(context: Context, game: Game) {
        // The first check does not save, so no timestamp is recorded when the fetched messages
        // turn out to contain nothing recent.
        if (!canSendRecommendationNotification(context, game, false)) return

        fetchMessagesForGameNotification(context, game, false) { messages ->

            val now = System.currentTimeMillis()
            val detailsIntent: Intent
            // This is the index of the first message older than 24 hours, so it counts the newer
            // ones. With 0 no message is recent and nothing is sent. With -1 every message is
            // recent and the text uses the total count.
            val messagesSinceLastDay = messages.indexOfFirst { message ->
                message.unix <= now - CHAT_RECOMMENDATION_WAIT
            }
            if (messagesSinceLastDay == 0) return@fetchMessagesForGameNotification

            // Check again and record the time of this notification
            if (!canSendRecommendationNotification(context, game, true)) return@fetchMessagesForGameNotification

            val data = NotificationSender.getPushBundle(
                game.packageNumber,
                "game_chat_recommendation"
            )

            detailsIntent = Intent(context, MainActivity::class.java)
                .putExtra("com.brinetia.brinetia.GAME_DETAILS", game)
                .putExtra("start_page", GameDetails.CHAT_PAGE)
            // With five messages all within the day the index is -1 and the plus text shows 5. If
            // messages 0 to 2 are recent and message 3 is older, the index is 3 and the text shows
            // 3.
            val message = if (messagesSinceLastDay < 0) {
                StringHelper.insertString(
                    context.getString(R.string.chat_recommendation_plus),
                    messages.size.toString()
                )
            } else {
                StringHelper.insertString(
                    context.getString(R.string.chat_recommendation),
                    messagesSinceLastDay.toString()
                )
            }

            NotificationSender().sendBrinetiaNotification(
                context,
                game.title,
                message,
                context.getString(R.string.game_chat_channel),
                game.packageNumber.hashCode(),
                detailsIntent,
                data
            )
        }
    }

    fun sendNewMessagesNotification(context: Context, game: Game, uid: String) {
        // The game's topic is unsubscribed before fetching, whether or not a notification follows.
        FirebaseTopicManager.unsubscribe(game.packageNumber, 1)
        fetchMessagesForGameNotification(context, game, true) { messages ->
            val newMessages = messages.indexOfFirst { it.uid != "" && it.uid == uid }
            // An index of 0 means the first message is from uid, so there is nothing new to
            // report.
            if (newMessages == 0) return@fetchMessagesForGameNotification
            val data = NotificationSender.getPushBundle(
                game.packageNumber,
                "game_chat_history"
            )
            val detailsIntent = Intent(context, MainActivity::class.java)
                .putExtra("com.brinetia.brinetia.GAME_DETAILS", game)
                .putExtra("start_page", GameDetails.CHAT_PAGE)
            // An index of -1 uses the plus text with the total count, 3 uses the plural text with
            // 3, and 1 uses the singular text.
            val message = when {
                newMessages < 0 -> StringHelper.insertString(
                    context.getString(R.string.new_messages_plus), messages.size.toString()
                )
                newMessages > 1 -> StringHelper.insertString(
                    context.getString(R.string.new_messages), newMessages.toString()
                )
                else -> context.getString(R.string.new_message)
            }

            NotificationSender().sendBrinetiaNotification(
                context,
                game.title,
                message,
                context.getString(R.string.game_chat_channel),
                game.packageNumber.hashCode(),
                detailsIntent,
                data
            )
        }
    }
}
