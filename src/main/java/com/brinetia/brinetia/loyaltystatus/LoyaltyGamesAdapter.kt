/*
 * Feeds the loyalty games list from the inherited mItems list. It maps each item's class to one of
 * three view types and each type to its own layout and holder. Items only arrive by appending or
 * by clearing everything.
 */
package com.brinetia.brinetia.loyaltystatus

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.pagination.PaginatedAdapter

class LoyaltyGamesAdapter(val context: Context)
    : PaginatedAdapter<LoyaltyGamesItem>(R.attr.colorBackgroundDark) {

    companion object {
        const val HEADER_TYPE = 0
        const val GAME_TYPE = 1
        const val SMALL_HEADER_TYPE = 2
    }

    /**
     * Notifies only the appended range: with 3 existing items and 2 added, rows 3 and 4 are
     * inserted, and an empty list notifies a range of zero.
     */
    fun addItems(items: List<LoyaltyGamesItem>) {
        val oldSize = mItems.size
        mItems.addAll(items)
        notifyItemRangeInserted(oldSize, mItems.size - oldSize)
    }

    fun clearItems() {
        mItems.clear()
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // An out-of-range position yields null and falls through to GAME_TYPE, as does any item
        // that is neither header class.
        return when (mItems.getOrNull(position)) {
            is LoyaltyGamesHeaderItem -> HEADER_TYPE
            is LoyaltyGamesSmallHeaderItem -> SMALL_HEADER_TYPE
            else -> GAME_TYPE
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Binding happens only when the item at the position matches the holder's class; on a
        // mismatch the holder keeps whatever it showed before.
        when (viewHolder) {
            is LoyaltyGamesHeaderHolder -> {
                (mItems[position] as? LoyaltyGamesHeaderItem)?.let { viewHolder.onBind(it) }
            }
            is LoyaltyGamesEntryHolder -> {
                (mItems[position] as? LoyaltyGamesEntryItem)?.let { viewHolder.onBind(it) }
            }
            is LoyaltyGamesSmallHeaderHolder -> {
                (mItems[position] as? LoyaltyGamesSmallHeaderItem)?.let { viewHolder.onBind(it) }
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            HEADER_TYPE -> LoyaltyGamesHeaderHolder(
                    LayoutInflater.from(context).inflate(R.layout.item_loyalty_games_header, viewGroup, false))
            SMALL_HEADER_TYPE -> LoyaltyGamesSmallHeaderHolder(
                    LayoutInflater.from(context).inflate(R.layout.item_recycler_header_title, viewGroup, false))
            else -> LoyaltyGamesEntryHolder(
                    LayoutInflater.from(context).inflate(R.layout.item_loyalty_games_entry, viewGroup, false))
        }
    }
}
