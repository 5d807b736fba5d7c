/*
 * Feeds the reacted-users list on top of PaginatedAdapter, drawing user rows and loader rows from
 * the inherited mItems list. New pages are appended with addUsersReactedItems, and clearItems
 * empties the list before a reload. The view type chosen for each position decides whether a
 * LoaderHolder or a UsersReactedHolder is created and then bound.
 */
package com.brinetia.brinetia.chat

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.pagination.LoaderHolder
import com.brinetia.brinetia.pagination.PaginatedAdapter

class UsersReactedRecyclerAdapter(
    private val context: Context,
): PaginatedAdapter<UsersReactedItem>(R.attr.dialogBackground) {

    companion object {
        private const val USER_TYPE = 0
        private const val LOADER_TYPE = 1
    }

    fun addUsersReactedItems(items: List<UsersReactedItem>) {
        // With 10 items and 5 appended, this notifies an insertion at position 10 with count 5, so
        // only the new rows are laid out.
        val insertionPosition = mItems.size
        mItems.addAll(items)
        notifyItemRangeInserted(insertionPosition, mItems.size - insertionPosition)
    }

    fun clearItems() {
        mItems.clear()
        notifyDataSetChanged()
    }

    /**
     * Positions whose item reports isLoader get LOADER_TYPE; anything else, including a position
     * past the end of the list, falls back to USER_TYPE.
     */
    override fun getItemViewType(position: Int) =
        if(mItems.getOrNull(position)?.isLoader() == true) LOADER_TYPE else USER_TYPE

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when(viewType) {
            LOADER_TYPE -> onCreateLoader(viewGroup)
            else -> UsersReactedHolder(
                LayoutInflater
                    .from(context)
                    .inflate(R.layout.item_users_reacted, viewGroup, false))
        }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when(viewHolder) {
            is LoaderHolder -> viewHolder.onBind()
            is UsersReactedHolder -> {
                // The as? cast skips binding when the item at this position is not a
                // UsersReactedItem.
                val userItem = mItems[position] as? UsersReactedItem
                userItem?.let {
                    viewHolder.onBind(it)
                }
            }
        }
    }

}
