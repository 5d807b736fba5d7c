/*
 * Chat adapter for a game room that gates sending and row events on the room's minimum level and
 * limits how fast the local user may post. minLevel stays Int.MAX_VALUE until it is set.
 * addPersonalMessage reconnects while the level is unknown, shows an error below the level, and
 * blocks spam. Only then does it unmute the room, record play time and keep-playing lists, and
 * update a chat event badge before handing the message to the base adapter.
 */
package com.brinetia.brinetia.gamedetails.gamechat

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
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.game.MuteManager
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.mixlist.gamelists.GameListManager
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.ErrorResponses
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog

class GameChatMessageAdapter(
    val context: Context,
    val game: Game?,
    webSocket: GameChatWebSocket,
    recyclerView: RecyclerView
) : ChatMessageAdapter(context, webSocket, recyclerView) {
    /**
     * Int.MAX_VALUE means the room's minimum level has not been received yet.
     */
    var minLevel = Int.MAX_VALUE

    protected override val messageTimeout: Long
        protected get() = -1

    /**
     * Counts the local user's messages newer than time ms; for example, max 3 and time 60000 with
     * three own messages in the last minute returns true. Messages with an empty uid never count,
     * so with no local user the result is false unless max is 0 or less.
     */
    private fun checkSpam(max: Int, time: Int): Boolean {
        val user = UserManager.localUser()
        val uid = user?.uid ?: ""
        val currentTime = System.currentTimeMillis()
        return messages
                .filter { chatMessage ->
                    chatMessage.uid != "" &&
                    chatMessage.uid == uid &&
                    currentTime - chatMessage.unix < time
                }.toList()
                .size >= max
    }

    private fun showMaxMessageError() {
        val analyticsBundle = Bundle()
        // The room is identified by package number, and TYPE 1 marks this spam event.
        analyticsBundle.putString("ROOM", game?.packageNumber ?: "")
        analyticsBundle.putInt("TYPE", 1)
        Analytics.logEvent("CHAT_SPAM", analyticsBundle)
        BrinetiaErrorDialog.createBrinetiaErrorDialog(context, ErrorResponses.CHAT_SPAM_ERROR)
    }

    override fun addPersonalMessage(chatMessage: ChatMessage) {
        // While the level is unknown, the message is not sent; reconnect is asked for instead, if
        // set.
        if (minLevel == Int.MAX_VALUE) {
            reconnect?.invoke(true)
            return
        } else if ((game?.gameLevel ?: 0) < minLevel) {
            val error = ErrorResponses.CHAT_MIN_LEVEL_ERROR
            BrinetiaErrorDialog.createBrinetiaErrorDialog(
                context, error.domain,
                StringHelper.insertString(StringInterpolator.getString(context, R.string.chat_min_level), minLevel.toString()),
                error.code)
            return
        }
        val configChatMax = FeatureManager.getIntParam("game_chat", "max")
        val configChatTime = FeatureManager.getIntParam("game_chat", "time")
        if (checkSpam(configChatMax, configChatTime)) {
            showMaxMessageError()
            return
        }
        if (game != null) {
            MuteManager.unmuteRoom(game.packageNumber, 1)
            // The last-play time is set before the keep-playing list is updated, so the list sees
            // the new time.
            game.lpl = System.currentTimeMillis()
            GameManager.getInstance().updateKeepPlayingList(game, true)
            GameListManager.addKeepPlayingGame(context, game.packageNumber)
            // The badge update is attempted only when the adapter lives in a GameDetails screen
            // and the room has an active chat badge.
            if (context is GameDetails) {
                if (BadgeManager.hasActiveChatBadge(game.packageNumber)) {
                    CommunicationManager.getInstance().updateEventBadges(context, game.packageNumber, EventBadge.EVENT_CHAT, object : BrinetiaHttpResponseHandler() {
                        override fun onFailure(response: BrinetiaServerResponse?) {
                            super.onFailure(response)
                            val analytics = Bundle()
                            analytics.putString("PID", game.packageNumber)
                            Analytics.logEvent("CHAT_BADGE_UPDATE_FAILED", analytics)
                        }

                        // The badge is cleared locally only after the server accepts it; on
                        // failure it stays active and an analytics event is logged.
                        override fun onSuccess(response: BrinetiaServerResponse?) {
                            super.onSuccess(response)
                            BadgeManager.setActiveChatBadge(game.packageNumber, false)
                            BadgeManager.addDirtyBit(game.packageNumber)
                        }
                    })
                }
            }
        }
        // Reached only after every check passes; the base adapter does the actual send.
        super.addPersonalMessage(chatMessage)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Passing this::onEvent routes row events through the level check below.
        return super.onCreateViewHolder(viewGroup, viewType, this::onEvent)
    }

    override fun onEvent(eventName: String, puid: String, msgTime: Long, payload: String, debounce: Boolean) {
        // While minLevel is Int.MAX_VALUE, almost any game level is below it, so events show the
        // error instead of being forwarded.
        if ((game?.gameLevel ?: 0) < minLevel) {
            val error = ErrorResponses.CHAT_MIN_LEVEL_ERROR
            BrinetiaErrorDialog.createBrinetiaErrorDialog(
                context, error.domain,
                StringHelper.insertString(StringInterpolator.getString(context, R.string.chat_min_level), minLevel.toString()),
                error.code)
        } else super.onEvent(eventName, puid, msgTime, payload, debounce)
    }
}
