package com.brinetia.brinetia.chatfeed

import android.content.Context
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.common.stringutils.JSONParser
import org.json.JSONObject

/**
 * Holds the local user's conversations and pending chat requests for the chat feed, newest first.
 *
 * The feed (conversation/feed) answers data.conversations and data.requests (Conversation
 * objects) and data.more_requests; the paging routes (conversation/recent and
 * conversation/recent/request, both ending before "end") answer data.conversations and
 * data.requests, an empty page meaning there is no more.
 */
object ChatFeedManager {
    private const val CHAT_CHECK_KEY = "chat_check_ts"

    val conversations: MutableList<Conversation> = mutableListOf()
    val chatRequests: MutableList<Conversation> = mutableListOf()
    var isMoreChatRequests = false
    // True once the feed has been fetched successfully
    var originalFetch = false
    // Set when the feed must be fetched again before it is shown
    var forceRefresh = false
    var currentlyFetching = false

    private var fetchingConversations = false
    private var noMoreConversations = false
    private var fetchingChatRequests = false

    private var conversationChangedListener: ((Conversation) -> Unit)? = null
    private var chatRequestAddedListener: ((Int, Boolean) -> Unit)? = null

    fun setConversationChangedListener(listener: ((Conversation) -> Unit)?) {
        conversationChangedListener = listener
    }

    fun setChatRequestAddedListener(listener: ((Int, Boolean) -> Unit)?) {
        chatRequestAddedListener = listener
    }

    fun fetchChatFeed(
        context: Context,
        onSuccess: ((numRequests: Int, isMore: Boolean, conversations: List<Conversation>) -> Unit)?,
        onFailure: ((String, String, Int) -> Unit)?
    ) {
        currentlyFetching = true
        CommunicationManager.getInstance().getChatFeed(context, object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(response: BrinetiaServerResponse) {
                currentlyFetching = false
                setFeed(response.data)
                originalFetch = true
                forceRefresh = false
                onSuccess?.invoke(chatRequests.size, isMoreChatRequests, conversations.toList())
            }

            override fun onFailure(errorDomain: String, errorMessage: String, errorCode: Int) {
                currentlyFetching = false
                onFailure?.invoke(errorDomain, errorMessage, errorCode)
            }
        })
    }

    /**
     * Same as fetchChatFeed, for the periodic background refresh.
     */
    fun fetchChatFeedForRefresh(
        context: Context,
        onSuccess: ((numRequests: Int, isMore: Boolean, conversations: List<Conversation>) -> Unit)?,
        onFailure: ((String, String, Int) -> Unit)?
    ) {
        fetchChatFeed(context, onSuccess, onFailure)
    }

    /**
     * Fetches the conversations older than the oldest one held. Returns false when no request was
     * started (one is running, or the end was reached).
     */
    fun fetchConversations(
        context: Context,
        onSuccess: (List<Conversation>) -> Unit,
        onNoMore: () -> Unit,
        onFailure: (String, String, Int) -> Unit
    ): Boolean {
        if (fetchingConversations || noMoreConversations || conversations.isEmpty()) return false
        fetchingConversations = true
        val oldest = conversations.minOf { it.unix }
        CommunicationManager.getInstance().getConversations(context, oldest, object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(response: BrinetiaServerResponse) {
                fetchingConversations = false
                val page = parseConversations(response.data, "conversations")
                    .filter { new -> conversations.none { it.pUid == new.pUid } }
                if (page.isEmpty()) {
                    noMoreConversations = true
                    onNoMore()
                } else {
                    conversations.addAll(page)
                    sortConversations()
                    onSuccess(page)
                }
            }

            override fun onFailure(errorDomain: String, errorMessage: String, errorCode: Int) {
                fetchingConversations = false
                onFailure(errorDomain, errorMessage, errorCode)
            }
        })
        return true
    }

    /**
     * Fetches the chat requests older than the oldest one held. Returns false when no request was
     * started.
     */
    fun fetchChatRequests(
        context: Context,
        onSuccess: (List<Conversation>) -> Unit,
        onNoMore: () -> Unit,
        onFailure: (String, String, Int) -> Unit
    ): Boolean {
        if (fetchingChatRequests || !isMoreChatRequests || chatRequests.isEmpty()) return false
        fetchingChatRequests = true
        val oldest = chatRequests.minOf { it.unix }
        CommunicationManager.getInstance().getChatRequests(context, oldest, object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(response: BrinetiaServerResponse) {
                fetchingChatRequests = false
                val page = parseConversations(response.data, "requests")
                    .filter { new -> chatRequests.none { it.pUid == new.pUid } }
                if (page.isEmpty()) {
                    isMoreChatRequests = false
                    onNoMore()
                } else {
                    chatRequests.addAll(page)
                    sortConversations(chatRequests)
                    onSuccess(page)
                }
            }

            override fun onFailure(errorDomain: String, errorMessage: String, errorCode: Int) {
                fetchingChatRequests = false
                onFailure(errorDomain, errorMessage, errorCode)
            }
        })
        return true
    }

    fun getConversation(cid: String?): Conversation? {
        return conversations.find { it.cid == cid } ?: chatRequests.find { it.cid == cid }
    }

    /**
     * Puts the conversation in the feed in place of the one with the same other user, keeping the
     * feed newest first; a blocked conversation leaves the feed. The flags are kept for the
     * callers: every change is local and is sent on by the caller itself.
     */
    fun updateConversation(conversation: Conversation, requestServer: Boolean, localOnly: Boolean) {
        conversations.removeAll { it.pUid == conversation.pUid }
        if (!conversation.blocked && chatRequests.none { it.pUid == conversation.pUid }) {
            conversations.add(conversation)
            sortConversations()
        }
        conversationChangedListener?.invoke(conversation)
    }

    fun addChatRequest(conversation: Conversation, notify: Boolean) {
        chatRequests.removeAll { it.pUid == conversation.pUid }
        chatRequests.add(conversation)
        sortConversations(chatRequests)
        if (notify) chatRequestAddedListener?.invoke(chatRequests.size, isMoreChatRequests)
    }

    fun removeChatRequest(puid: String) {
        chatRequests.removeAll { it.pUid == puid }
    }

    fun removeConversation(uid: String) {
        conversations.removeAll { it.pUid == uid }
    }

    fun sortConversations() {
        sortConversations(conversations)
    }

    // Newest first
    fun sortConversations(list: MutableList<Conversation>) {
        list.sortByDescending { it.unix }
    }

    // Remembers that the user has looked at the chat feed now
    fun updateChatCheck() {
        PrefUtils.saveToPrefs(CHAT_CHECK_KEY, System.currentTimeMillis().toString())
    }

    /**
     * True when a conversation has an unseen last message, or a chat request came in after the
     * feed was last checked.
     */
    fun hasUnreadConversation(): Boolean {
        val lastCheck = PrefUtils.getLong(CHAT_CHECK_KEY)
        return conversations.any { !it.lastMessageSeen && it.lastMessage != "" } ||
            chatRequests.any { it.unix > lastCheck }
    }

    // Forgets the feed, e.g. when the user changes
    fun clearChatFeed() {
        conversations.clear()
        chatRequests.clear()
        isMoreChatRequests = false
        originalFetch = false
        forceRefresh = false
        noMoreConversations = false
        PrefUtils.removeFromPrefs(CHAT_CHECK_KEY)
    }

    private fun setFeed(data: JSONObject) {
        conversations.clear()
        conversations.addAll(parseConversations(data, "conversations"))
        sortConversations()
        chatRequests.clear()
        chatRequests.addAll(parseConversations(data, "requests"))
        sortConversations(chatRequests)
        isMoreChatRequests = JSONParser.parseJSONBoolean(data, "more_requests")
        noMoreConversations = false
    }

    private fun parseConversations(data: JSONObject, key: String): List<Conversation> {
        val array = JSONParser.parseJSONArray(data, key)
        return (0 until array.length()).mapNotNull { i ->
            JSONParser.parseJSONObject(array, i)?.let { Conversation(it) }
        }
    }
}
