/*
 * Drives the chat feed list as one flat list of Conversation rows. A ChatHeader marker comes
 * first, then an optional ChatRequests row, then the conversations. addItems builds that list,
 * while replaceItems, replaceChatRequest and replaceConversation patch it in place, the last one
 * moving a single conversation to the slot its timestamp calls for. getItemViewType maps each row
 * to a layout and onCreateViewHolder inflates it. The header holder is kept in mChatHeader so game
 * room updates reach it directly. addItems only appends, so a rebuild needs clearItems first.
 */
package com.brinetia.brinetia.chatfeed

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.chatfeed.chatfeedtiles.ChatFeedHolder
import com.brinetia.brinetia.chatfeed.chatfeedtiles.ChatHeaderHolder
import com.brinetia.brinetia.chatfeed.chatfeedtiles.ChatRequestsHolder
import com.brinetia.brinetia.chatfeed.chatfeedtiles.ConversationHolder
import com.brinetia.brinetia.chatfeed.chatfeedtiles.ConversationNewHolder
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.mixlist.gamelists.Listception
import com.brinetia.brinetia.pagination.LoaderHolder
import com.brinetia.brinetia.pagination.PaginatedAdapter
import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler

class ChatFeedAdapter(val recyclerView: SmoothPaginatedRecycler?):
    PaginatedAdapter<Conversation>(R.attr.colorBackground) {
    /**
     * Most recently created header holder. It stays null until the header row has been created, so
     * the game room update calls do nothing before that.
     */
    private var mChatHeader: ChatHeaderHolder? = null

    companion object {
        private const val CHAT_REQUESTS_TYPE = 0
        private const val CONVERSATION_TYPE = 1
        private const val CONVERSATION_NEW_TYPE = 2
        private const val LOADER_TYPE = 3
        private const val CHAT_HEADER_TYPE = 4
    }

    /**
     * Swaps in each conversation whose pUid already has a row, keeping its position. Conversations
     * with no matching row are dropped, then the whole list is rebound.
     */
    private fun replaceConversations(conversations: List<Conversation>) {
        conversations.forEach { conversation ->
            val index = mItems.indexOfFirst { it.pUid == conversation.pUid }
            if (index >= 0) mItems[index] = conversation
        }
        notifyDataSetChanged()
    }

    fun addConversations(conversations: List<Conversation>) {
        val list = conversations.toMutableList()
        // Only the incoming batch is passed for sorting; rows already in mItems are appended
        // after, not merged.
        ChatFeedManager.sortConversations(list)

        if (list.isNotEmpty()) {
            mItems.addAll(list)
        }

        // mItems changes at once on the calling thread, while the refresh is posted to the main
        // looper so it runs on the UI thread.
        Handler(Looper.getMainLooper()).post { notifyDataSetChanged() }
    }

    fun addItems(numRequests: Int, isMore: Boolean, conversations: List<Conversation>) {
        // With no requests and no conversations nothing is added, not even the header.
        if (numRequests == 0 && conversations.isEmpty()) return

        // Header first, then the requests row, so replaceChatRequest can find the header and
        // insert right after it.
        mItems.add(Conversation.ChatHeader())
        if (numRequests > 0) mItems.add(Conversation.ChatRequests(numRequests, isMore))

        addConversations(conversations)
    }

    fun clearItems() {
        mItems.clear()
        // Also clears the header holder's own state so a rebuilt feed does not keep it.
        mChatHeader?.clear()
        notifyDataSetChanged()
    }

    /**
     * Checks run in order: loader rows first, then the two marker rows, so a marker never takes a
     * conversation layout. A conversation with an unseen, non-empty last message gets the
     * new-message layout. Anything else, including a position past the end, falls to the plain
     * layout.
     */
    override fun getItemViewType(position: Int): Int {
        val item = mItems.getOrNull(position)
        return when {
            item != null && item.isLoader() -> LOADER_TYPE
            item is Conversation.ChatRequests -> CHAT_REQUESTS_TYPE
            item is Conversation.ChatHeader -> CHAT_HEADER_TYPE
            item != null && !item.lastMessageSeen && item.lastMessage != "" -> CONVERSATION_NEW_TYPE
            else -> CONVERSATION_TYPE
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = mItems.getOrNull(position)
        // Holders that are neither loaders nor ChatFeedHolder, or positions with no item, get no
        // bind call.
        if (holder is LoaderHolder) {
            holder.onBind()
        } else if (holder is ChatFeedHolder && item != null) {
            holder.onBind(item)
        }

        //Pass the recycler for listception
        if (recyclerView != null) {
            (holder as? Listception)?.notifyMainRecycler(recyclerView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            CHAT_REQUESTS_TYPE -> {
                val inflater = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_chat_requests, parent, false)
                ChatRequestsHolder(inflater)
            }
            CONVERSATION_TYPE -> {
                val inflater = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_conversation, parent, false)
                ConversationHolder(inflater)
            }
            CONVERSATION_NEW_TYPE -> {
                val inflater = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_conversation_new, parent, false)
                ConversationNewHolder(inflater)
            }
            LOADER_TYPE -> onCreateLoader(parent)
            CHAT_HEADER_TYPE -> {
                // Storing the holder here lets updateGameRoom, updateGameRooms and clearItems
                // reach the header without a position lookup.
                ChatHeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_feed_header, parent, false)).also { mChatHeader = it }
            }
            else -> {
                val inflater = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_conversation, parent, false)
                ConversationHolder(inflater)
            }
        }
    }

    /**
     * A header holder saves its scroll state before it is reused for another row.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        (holder as? ChatHeaderHolder)?.saveScrollState()
    }

    fun replaceChatRequest(numRequests: Int, isMore: Boolean, withNotify: Boolean) {
        // A count of zero or less leaves any existing requests row in place; this method never
        // removes it.
        if (numRequests > 0) {
            val chatRequestsIndex = this.mItems.indexOfFirst { it is Conversation.ChatRequests }
            if (chatRequestsIndex >= 0) {
                //Replace ChatRequests
                this.mItems[chatRequestsIndex] = Conversation.ChatRequests(numRequests, isMore)
                if (withNotify) this.notifyItemChanged(chatRequestsIndex)
            } else if (this.itemCount == 0) {
                //Build header and ChatRequests when it's first init
                this.mItems.add(Conversation.ChatHeader())
                this.mItems.add(Conversation.ChatRequests(numRequests, isMore))
                if (withNotify) this.notifyItemRangeInserted(0,2)
            } else {
                //Add ChatRequests from update
                val insertIndex = (this.mItems.indexOfFirst { it is Conversation.ChatHeader }) + 1
                // With the header at 0, insertIndex is 1. With no header, indexOfFirst gives -1,
                // so the row goes to 0.
                this.mItems.add(insertIndex, Conversation.ChatRequests(numRequests, isMore))
                if (withNotify) this.notifyItemInserted(insertIndex)
            }
        }
    }

    /**
     * Puts the updated conversation in place of the first conversation row older than it. Example:
     * rows [Header, Requests, A 50, B 40, C 30], and A arrives with unix 35. oldIndex is 2 and the
     * first older row is C at 4. That drops to 3 once A is removed, so A lands between B and C.
     */
    fun replaceConversation(conversation: Conversation) {
        //Find where conversation is in the adapter
        var oldIndex: Int = this.mItems.indexOfFirst {
            it.pUid == conversation.pUid
        }

        //Find correct location for conversation
        var newIndex = -1
        var idx = 0
        for (item in this.mItems) {
            // Marker rows are skipped, so a conversation never moves above the header or requests
            // row.
            if (item !is Conversation.ChatHeader && item !is Conversation.ChatRequests &&
                item.unix < conversation.unix) {
                newIndex = idx
                break
            }
            idx++
        }

        // With no older row the conversation belongs last; positions are taken after its removal.
        if (newIndex < 0) newIndex = this.mItems.size
        if (oldIndex in 0 until newIndex) newIndex--

        //Place Conversation
        when {
            oldIndex >= 0 && newIndex >= 0 && oldIndex != newIndex -> {
                this.mItems.removeAt(oldIndex)
                this.mItems.add(newIndex, conversation)
                // The move shifts the row, and the two change calls rebind both positions with
                // their new contents.
                this.notifyItemMoved(oldIndex, newIndex)
                this.notifyItemChanged(oldIndex)
                this.notifyItemChanged(newIndex)
            }
            // If the position is unchanged, the row is replaced in place. A conversation with no
            // existing row matches neither branch and is not added.
            oldIndex >= 0 -> {
                this.mItems[oldIndex] = conversation
                this.notifyItemChanged(oldIndex)
            }
        }
    }

    fun replaceItems(numRequests: Int, isMore: Boolean, conversations: List<Conversation>) {
        // withNotify is false because replaceConversations ends with a full refresh that also
        // covers the requests row.
        replaceChatRequest(numRequests, isMore, false)
        replaceConversations(conversations)
    }

    fun updateGameRoom(gameRoom: GameRoom) {
        mChatHeader?.updateGameRoom(gameRoom)
    }

    fun updateGameRooms() {
        mChatHeader?.updateGameRooms()
    }
}
