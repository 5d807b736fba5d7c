package com.brinetia.brinetia.chat

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.bonus.invite.InviteHelper
import com.brinetia.brinetia.chat.chatviews.ChatEditText
import com.brinetia.brinetia.chat.dialogs.BannedDialog
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatusManager
import com.brinetia.brinetia.main.dialogs.FeedbackStarDialog
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.EmojiUtils
import com.brinetia.brinetia.utils.ErrorResponses
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import org.json.JSONArray
import org.json.JSONObject

/**
 * A class that manages interactions between incoming and outgoing chat messages and all
 * objects involved in chat messaging
 *
 * This class handles messages sent from the server as well as messages that the user
 * sends, messages that the user needs to receive as a result of what they do, as well as
 * elements related to retrieving past messages
 *
 * This class can be used to handle any type of chat, but each chat that this class is used
 * should have its own instance of this class, otherwise messages from one chat will end
 * up affecting anther
 *
 * @constructor Creates a ChatManager
 * @param context A context object
 * @param recyclerView The RecyclerView where the messages will be displayed
 * @param adapter The Adapter that will be handling the chat message display
 * @param webSocket The ChatWebSocket object which will be sending and receiving chat
 * messages
 * @param chatEditText The ChatEditText object where the message will be composed. This is
 * also where the send click listener will be defined
 * @param type The type of chat ([GAME_CHAT_TYPE], [PRIVATE_CHAT_TYPE], [GAME_ROOM_CHAT_TYPE])
 * @param showAdminOptions Decides whether admins will actually get the moderation options
 */
class ChatManager(
    private val context: Context,
    private val recyclerView: PaginatedRecycler,
    private val adapter: ChatMessageAdapter,
    private var webSocket: ChatWebSocket,
    private val chatEditText: ChatEditText,
    private val type: Int,
    private val showAdminOptions: Boolean
) {
    // Flag indicating the user is actively retrieving chat message history
    private var mCurrentlyFetchingMessages = false
    // Flag indicating the user has retrieved the entirety of the chat history
    private var mFinished = false
    // Counter identifying the most recently started history fetch
    private var mFetchGeneration = 0
    // Flag indicating the user had interacted via chat at all
    private var messagingStarted = false
    // Listener invoked when a single message is added
    var onMessageAdded: ((ChatMessage, Boolean) -> Unit)? = null
    // Listener invoked when the chat room has been connected to
    var onRoomConnect: ((JSONObject) -> Unit)? = null
    // Listener invoked when a batch of history messages has been handled
    var onMessagesAdded: ((Boolean, Int) -> Unit)? = null

    companion object {
        // Type to be used with any chat room for an individual game
        const val GAME_CHAT_TYPE = 1
        // Type to be used with a chat room for private direct messaging
        const val PRIVATE_CHAT_TYPE = 2
        // Type to be used with any chat room designed for multiplayer game lobbies
        const val GAME_ROOM_CHAT_TYPE = 3
    }

    /**
     * Receives true to show the chat image and false to hide it; defaults to doing nothing.
     */
    var showChatImageListener: (Boolean) -> Unit = {}

    init {
        // reverseLayout is true, so adapter position 0 is drawn at the bottom and holds the newest
        // message.
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, true)
        recyclerView.adapter = adapter
        recyclerView.getMoreItems = {
            // The scroll event is logged only when a fetch actually started.
            if (fetchMessages(false)) {
                val bundle = Bundle()
                bundle.putString("ROOM", webSocket.room)
                bundle.putInt("TYPE", type)
                Analytics.logEvent("CHAT_HISTORY_SCROLL", bundle)
            }
        }
        adapter.scrollToBottom = {
            (recyclerView.layoutManager as? LinearLayoutManager)?.let {
                // Auto-scroll only when one of the five newest items (positions 0 to 4) is on
                // screen, so a user reading older history is not pulled back down.
                if (it.findFirstVisibleItemPosition() <= 4) {
                    recyclerView.scrollToPosition(0)
                }
            }
        }
        adapter.retryMessage = { msg, time ->
            val bundle = Bundle()
            bundle.putString("ROOM", webSocket.room)
            bundle.putInt("TYPE", type)
            Analytics.logEvent("MESSAGE_RETRY_ATTEMPT", bundle)
            if (!webSocket.retry(msg, time)) {
                // A failed retry also triggers a reconnect through showConnectionError.
                showConnectionError()
            }
        }
        adapter.reconnect = { showConnectionError ->
            val bundle = Bundle()
            bundle.putString("ROOM", webSocket.room)
            bundle.putInt("TYPE", type)
            Analytics.logEvent("RECONNECT_CHAT_SOCKET", bundle)
            webSocket.connect(context)
            if (showConnectionError) {
                showConnectionError()
            }
        }
        chatEditText.setSendClickListener {
            if (BannedDialog.shouldShow(context, false, false)) {
                BannedDialog.showChatBan(context)
            } else {
                FeedbackStarDialog.setShowDialogFlag("chat")
                if (InviteHelper.containsMistLink(chatEditText.getSendString())) {
                    val title = context.getString(R.string.mistlink_spam_title)
                    val message = context.getString(R.string.mistlink_spam_message)
                    val ok = context.getString(R.string.ok_button)
                    SimpleDialog(context, "MISTLINK", title, message, ok, "", {}).show()
                    Analytics.logEvent("MISTLINK_SPAM_ATTEMPT", context)
                    // The text is left in the box and nothing is sent.
                    return@setSendClickListener
                }
                // Emoji shortcodes at the end are converted before the sendable check reads the
                // text.
                EmojiUtils.parseEmojiAtEnd(chatEditText)
                if (chatEditText.checkSendable()) {
                    if (webSocket.isConnected()) {
                        chatEditText.getSendMessage()?.let { msg ->
                            val user = UserManager.localUser()
                            // With no local user, loyalty status is treated as hidden.
                            val hideLoyaltyStatus = user?.hideLoyaltyStatus ?: true
                            val loyaltyStatusEnabled =
                                FeatureManager.checkEnabled("loyalty_status")
                            if (loyaltyStatusEnabled && !hideLoyaltyStatus) {
                                msg.loyaltyLevel =
                                    LoyaltyStatusManager.loyaltyStatus?.currentStatus
                                        ?: "bronze"
                            }
                            sendMessage(msg)
                        }
                    } else showConnectionError()
                }
            }
        }
        initializeWebSocket(webSocket)
    }

    /**
     * @return A boolean value that indicates that it is possible to subscribe to a channel in the
     * same context. Specifically, is the amount of time since the socket was last active not
     * more than 30 minutes
     */
    fun canSubscribe(): Boolean {

        val currentTimeAccessedViaDate = System.currentTimeMillis()
        val lastActiveAccessedViaDate = webSocket.lastActive

        // 30 * 60 * 1000 = 1,800,000 ms; exactly 30 minutes of inactivity already fails the check.
        return ((currentTimeAccessedViaDate - lastActiveAccessedViaDate) < 30 * 60 * 1000)
    }

    /**
     * Connect the WebSocket that the ChatManager has defined
     */
    fun connect() {
        val bundle = Bundle()
        bundle.putString("ROOM", webSocket.room)
        bundle.putInt("TYPE", type)
        Analytics.logEvent("CONNECT_CHAT_SOCKET", bundle)
        webSocket.connect(context)
    }

    /**
     * Disconnect the WebSocket that the ChatManager has defined
     */
    fun disconnect() {
        val bundle = Bundle()
        bundle.putString("ROOM", webSocket.room)
        bundle.putInt("TYPE", type)
        Analytics.logEvent("DISCONNECT_CHAT_SOCKET", bundle)
        webSocket.disconnect()
    }

    /**
     * @param refresh A flag indicating whether or not to refresh (and thus clear) existing
     * messages
     * @return A boolean flag indicating whether the fetch was started
     */
    fun fetchMessages(refresh: Boolean): Boolean {
        if (webSocket.isConnected()) {
            // A refresh bypasses both guards, so it can start while a scroll fetch is in flight or
            // after the end of history was reached.
            if (!refresh && (mCurrentlyFetchingMessages || mFinished)) {
                return false
            }
            // With no local uid nothing is requested, no loader is added and the call reports
            // false.
            UserManager.localUser()?.uid?.let { localUid ->
                val bundle = Bundle()
                bundle.putString("ROOM", webSocket.room)
                bundle.putInt("TYPE", type)
                Analytics.logEvent("FETCH_CHAT_HISTORY", bundle)
                adapter.addLoader(ChatMessage.ChatLoader())
                mCurrentlyFetchingMessages = true
                val generation = ++mFetchGeneration
                CommunicationManager.getInstance()
                    .getMessages(
                        context,
                        if (refresh) 0 else adapter.numberOfMessages,
                        webSocket.room,
                        if (refresh) 0 else adapter.getFirstMessage()?.unix ?: 0,
                        type,
                        localUid,
                        object : BrinetiaHttpResponseHandler() {

                            override fun onFailure(
                                errorDomain: String,
                                errorMessage: String,
                                errCode: Int,
                            ) {
                                // Replies to a fetch superseded by a newer one are ignored.
                                if (generation != mFetchGeneration) return
                                // Clearing the flag and the loader row lets the next scroll retry
                                // the page.
                                mCurrentlyFetchingMessages = false
                                adapter.removeLoader()
                                // A non-Activity context counts as not finishing, so the dialog is
                                // still shown.
                                if (!((context as? Activity)?.isFinishing ?: false)) {
                                    BrinetiaErrorDialog.createBrinetiaErrorDialog(
                                        context, errorDomain, errorMessage, errCode
                                    )
                                }
                            }

                            override fun onSuccess(response: BrinetiaServerResponse) {
                                if (generation != mFetchGeneration) return
                                adapter.removeLoader()
                                // The chat image is offered only until any messaging has happened;
                                // addMessages hides it again if history is not empty.
                                if (!messagingStarted) showChatImageListener(true)
                                // Existing messages are cleared only once the response arrives, so
                                // the old list stays visible during a refresh.
                                if (refresh) {
                                    mFinished = false
                                    adapter.clear()
                                }
                                val messages = mutableListOf<ChatMessage>()
                                val chatMessagesArr: JSONArray =
                                    JSONParser.parseJSONArray(response.data, "hist")
                                for (i in 0 until chatMessagesArr.length()) {
                                    val parsedJSON: JSONObject =
                                        JSONParser.parseJSONObjectFromString(
                                            chatMessagesArr.getString(i)
                                        )
                                    val chatMessage: ChatMessage = ChatMessage.getChatMessage(
                                        parsedJSON, webSocket.room, type, showAdminOptions
                                    )
                                    // Messages already shown, such as ones that arrived over the
                                    // socket while this request was in flight, are dropped here.
                                    if (!adapter.messageExists(chatMessage)) {
                                        messages.add(chatMessage)
                                    }
                                }
                                // An empty list marks the history as finished, even when the
                                // server returned messages that were all duplicates.
                                addMessages(messages)
                                if (refresh) {
                                    adapter.notifyDataSetChanged()
                                }
                                // Cleared last, so a scroll during parsing cannot start a second
                                // fetch.
                                mCurrentlyFetchingMessages = false
                            }
                        },
                    )
            } ?: return false
            return true
        } else {
            // When disconnected, no fetch is made; once the room connects, onRoomConnect runs a
            // refreshing fetch.
            webSocket.connect(context)
            return false
        }
    }

    fun isConnected(): Boolean {
        return webSocket.isConnected()
    }

    /**
     * Handle message which have been retrieved from chat history
     *
     * If no messages were retrieved, mFinished gets set to true
     *
     * @param messages The array of retrieved ChatMessage objects
     */
    private fun addMessages(messages: List<ChatMessage>) {
        val bundle = Bundle()
        bundle.putString("ROOM", webSocket.room)
        bundle.putInt("TYPE", type)
        if (messages.isEmpty()) {
            mFinished = true
            adapter.addTopDate()
            // Invoked with true so listeners can tell the top of the history was reached.
            onMessagesAdded?.let { it.invoke(mFinished, adapter.numberOfMessages) }
            Analytics.logEvent("REACHED_END_OF_HISTORY", bundle)
        } else {
            showChatImageListener(false)
            // Once set, later refreshes no longer show the chat image.
            messagingStarted = true
            adapter.addMessages(messages)
            onMessagesAdded?.let { it.invoke(mFinished, adapter.numberOfMessages) }
            Analytics.logEvent("MULTIPLE_MESSAGES_ADDED", bundle)
        }
    }

    /**
     * Defines the listeners for the webSocket that is passed as the argument in such
     * a way that certain ChatManager objects can handle them
     *
     * @param newWebSocket The ChatWebSocket that is being passed to listen to
     */
    private fun initializeWebSocket(newWebSocket: ChatWebSocket) {
        // Rebinds the field so all later sends and fetches use this socket.
        webSocket = newWebSocket
        // The local user is read once here, so later incoming messages are compared against this
        // captured uid.
        val localUser = UserManager.localUser()
        newWebSocket.onMessage = { jsonObject ->
            val bundle = Bundle()
            bundle.putString("ROOM", newWebSocket.room)
            bundle.putInt("TYPE", type)
            Analytics.logEvent("MESSAGE_RECEIVED", bundle)
            val message =
                ChatMessage.getChatMessage(jsonObject, newWebSocket.room, type, showAdminOptions)
            // Messages sent by the local user are not added again
            if (message.uid != localUser?.uid) {
                // The listener runs before the adapter adds the message; false marks it as not
                // sent by the local user.
                onMessageAdded?.let { it.invoke(message, false) }
                adapter.addMessage(message)
                showChatImageListener(false)
            }
        }
        newWebSocket.onAddReaction = { json, puid, ts ->
            logReactionAnalytics("ADD_REACTION_RECEIVED", json, puid, ts)
            adapter.addReaction(json, puid, ts, false)
        }
        newWebSocket.onRemoveReaction = { json, puid, ts ->
            logReactionAnalytics("REMOVE_REACTION_RECEIVED", json, puid, ts)
            adapter.removeReaction(json, puid, ts, false)
        }
        newWebSocket.onException = { jsonObject ->
            val errorMessage = ChatMessage.getErrorMessage(jsonObject)
            val bundle = Bundle()
            bundle.putString("ROOM", newWebSocket.room)
            bundle.putInt("TYPE", type)
            bundle.putString("MESSAGE", errorMessage.message)
            Analytics.logEvent("MESSAGE_EXCEPTION", bundle)
            adapter.addError(errorMessage)
        }
        newWebSocket.onAcknowledgement = { jsonObject ->
            val bundle = Bundle()
            bundle.putString("ROOM", newWebSocket.room)
            bundle.putInt("TYPE", type)
            Analytics.logEvent("MESSAGE_ACKNOWLEDGEMENT", bundle)
            adapter.acknowledge(jsonObject)
        }
        // This lambda's first parameter shadows the class property type, so inside this block type
        // is the event string, not the chat type int.
        newWebSocket.onReactionAcknowledgement = { type, json, puid, ts ->
            when (type) {
                "on_remove_reaction" -> {
                    logReactionAnalytics("REMOVE_REACTION_ACKNOWLEDGED", json, puid, ts)
                }

                "on_add_reaction" -> {
                    logReactionAnalytics("ADD_REACTION_ACKNOWLEDGED", json, puid, ts)
                }
            }
            adapter.acknowledgeReactionEvent(type, puid, ts)
        }
        newWebSocket.onConnecting = {
            val bundle = Bundle()
            bundle.putString("ROOM", newWebSocket.room)
            bundle.putInt("TYPE", type)
            Analytics.logEvent("ON_CONNECTING_TO_CHAT", bundle)
            chatEditText.setBackgroundText(context.getString(R.string.chat_connecting))
            chatEditText.setFocusableInTouchMode(false)
            adapter.addLoader(ChatMessage.ChatLoader())
        }
        // Every room connect, including reconnects, reloads history from scratch.
        newWebSocket.onRoomConnect = { jsonObject ->
            onRoomConnect?.let { it.invoke(jsonObject) }
            fetchMessages(true)
        }
    }

    fun itemCount(): Int {
        return adapter.itemCount
    }

    /**
     * Send the built message to the WebSocket that was defined in the constructor
     * Additionally, notify messagingStarted since this ChatManager is now interacting
     *
     * @param newMessage The message which will be sent across the WebSocket
     */
    private fun sendMessage(newMessage: ChatMessage) {
        // The message is shown before it is sent; the server's acknowledgement is matched later
        // through adapter.acknowledge.
        // It gets the room and type that parsed messages get; the who-reacted sheet asks with them.
        newMessage.cid = webSocket.room
        newMessage.conversationType = type
        adapter.addPersonalMessage(newMessage)
        showChatImageListener(false)
        messagingStarted = true
        val bundle = Bundle()
        bundle.putString("ROOM", webSocket.room)
        bundle.putInt("TYPE", type)
        Analytics.logEvent("MESSAGE_SENT", bundle)
        onMessageAdded?.let { it.invoke(newMessage, true) }
        webSocket.send(newMessage.relevantString, newMessage.unix, newMessage.messageType)
        // The box is cleared only after the message has been handed to the socket.
        chatEditText.setText("")
    }

    /**
     * Convenience function that will both attempt to reconnect the websocket condition and
     * bring up a dialog which notifies the user that the WebSocket is not connected
     */
    private fun showConnectionError() {
        // A reconnect is attempted each time the error dialog is shown.
        webSocket.connect(context)
        BrinetiaErrorDialog.createBrinetiaErrorDialog(context, ErrorResponses.CHAT_CONNECTION_ERROR)
    }

    fun logReactionAnalytics(event: String, reaction: String, puid: String, msgTime: Long) {
        val bundle = Bundle()
        bundle.putString("ROOM", webSocket.room)
        bundle.putInt("TYPE", type)
        bundle.putString("REACTION", reaction)
        bundle.putString("PUID", puid)
        bundle.putLong("TS", msgTime)
        Analytics.logEvent(event, bundle)
    }
}
