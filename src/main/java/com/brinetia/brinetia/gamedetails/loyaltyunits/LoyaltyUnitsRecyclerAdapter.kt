/*
 * Shows a paged list of loyalty-unit rows of four kinds (loader, header, amount and empty) in a
 * RecyclerView, keeping them in the mItems list it inherits from PaginatedAdapter. Callers append
 * rows with addLoyaltyUnitsItems or drop them all with clearItems. getItemViewType maps each item
 * to one of the companion constants, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder hands the item at that position to it.
 */
package com.brinetia.brinetia.gamedetails.loyaltyunits

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.pagination.LoaderHolder
import com.brinetia.brinetia.pagination.PaginatedAdapter

open class LoyaltyUnitsRecyclerAdapter(
    private val context: Context
): PaginatedAdapter<LoyaltyUnitsItem>(R.attr.colorBackgroundDark) {

    companion object {
        const val LOADER_TYPE = 0
        const val HEADER_TYPE = 1
        const val AMOUNT_TYPE = 2
        const val EMPTY_TYPE = 3
    }

    fun addLoyaltyUnitsItem(item: LoyaltyUnitsItem) {
        addLoyaltyUnitsItems(listOf(item))
    }

    fun addLoyaltyUnitsItems(items: List<LoyaltyUnitsItem>) {
        // The old size is where the inserted range starts: with 5 items and 3 added, the notify
        // call gets (5, 3), and an empty list gives a count of 0.
        val initialSize = mItems.size

        mItems.addAll(items)
        notifyItemRangeInserted(
            initialSize,
            mItems.size - initialSize
        )
    }

    fun clearItems() {
        mItems.clear()
        // Every position is gone after the clear, so a full refresh is signalled rather than a
        // range removal.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int) = when {
        // The loader check runs first, so a loader item shows as a loader whatever its class;
        // getOrNull sends an out-of-range position to EMPTY_TYPE instead of throwing.
        mItems.getOrNull(position)?.isLoader() == true -> LOADER_TYPE
        mItems.getOrNull(position) is LoyaltyUnitsHeaderItem -> HEADER_TYPE
        mItems.getOrNull(position) is LoyaltyUnitsAmountItem -> AMOUNT_TYPE
        else -> EMPTY_TYPE
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Each branch binds only when the item has the class its holder expects; on a mismatch the
        // safe cast gives null and the holder is left unbound instead of throwing.
        when(viewHolder) {
            is LoaderHolder -> {
                viewHolder.onBind()
            }
            is LoyaltyUnitsHeaderHolder -> {
                (mItems[position] as? LoyaltyUnitsHeaderItem)?.let {
                    viewHolder.onBind(it)
                }
            }
            is LoyaltyUnitsAmountHolder -> {
                (mItems[position] as? LoyaltyUnitsAmountItem)?.let {
                    viewHolder.onBind(it)
                }
            }
            is LoyaltyUnitsEmptyHolder -> {
                (mItems[position] as? LoyaltyUnitsEmptyItem)?.let {
                    viewHolder.onBind(it)
                }
            }
        }
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder = when (viewType) {
        LOADER_TYPE -> {
            onCreateLoader(viewGroup)
        }
        HEADER_TYPE -> {
            LoyaltyUnitsHeaderHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.item_loyalty_units_header, viewGroup, false)
            )
        }
        AMOUNT_TYPE -> {
            LoyaltyUnitsAmountHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.item_loyalty_units_entry, viewGroup, false)
            )
        }
        else -> {
            // Empty rows reuse the entry layout that amount rows inflate and differ only in their
            // holder class.
            LoyaltyUnitsEmptyHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.item_loyalty_units_entry, viewGroup, false)
            )
        }
    }

    //return the last LoyaltyUnitsAmountItem of the list
    fun getOldestLoyaltyUnitsAmountItem(): LoyaltyUnitsAmountItem? {
        // Walks backwards, so for [header, amount A, amount B, loader] it returns B; a list with
        // no amount items returns null.
        for (idx in mItems.indices.reversed()) {
            val item = mItems[idx]
            if (item is LoyaltyUnitsAmountItem) return item
        }
        return null
    }
}
