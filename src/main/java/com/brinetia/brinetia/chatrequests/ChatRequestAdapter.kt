/*
 * Shows chat-request conversations in a paged RecyclerView. Items live in the inherited mItems
 * list, and any entry whose isLoader() is true is drawn with the base class's loader row. addItems
 * appends each batch sorted by descending unix time, and clearItems empties the list. Both redraw
 * the whole list with notifyDataSetChanged.
 */
package com.brinetia.brinetia.chatrequests

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.chatfeed.Conversation
import com.brinetia.brinetia.pagination.LoaderHolder
import com.brinetia.brinetia.pagination.PaginatedAdapter

class ChatRequestAdapter: PaginatedAdapter<Conversation>(
    loadBackground = R.attr.colorBackground
) {
    companion object {
        private const val CHAT_REQUEST_TYPE = 0
        private const val LOADER_TYPE = 1
    }

    /**
     * Sorting happens only within one batch: adding unix values [5, 9] and then [7] gives the
     * order 9, 5, 7.
     */
    fun addItems(messages: List<Conversation>) {
        // Newest requests first
        val sorted: List<Conversation> = messages.sortedByDescending { it.unix }
        if (messages.isNotEmpty()) mItems.addAll(sorted)
        notifyDataSetChanged()
    }

    fun clearItems() {
        mItems.clear()
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // A position past the end gives null, which is not equal to true, so it falls through to
        // the chat-request type.
        return when (mItems.getOrNull(position)?.isLoader() == true) {
            true -> LOADER_TYPE
            else -> CHAT_REQUEST_TYPE
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            LOADER_TYPE -> onCreateLoader(viewGroup)
            else -> ChatRequestHolder(
                view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.item_chat_request, viewGroup, false)
            )
        }
    }

    /**
     * A loader holder binds with no item, and a chat-request holder is left unbound when its
     * position has no item.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        val currentMessage = mItems.getOrNull(i)
        when(viewHolder) {
            is LoaderHolder ->  viewHolder.onBind()
            is ChatRequestHolder -> currentMessage?.let { viewHolder.onBind(it) }
        }
    }
}
