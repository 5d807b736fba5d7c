/*
 * Adapter for the GXP history list, storing rows in the mItems list inherited from
 * PaginatedAdapter. Rows are appended in batches with a range-insert notice or cleared with a full
 * refresh. getItemViewType maps each row to a type code, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder dispatches on the holder class. Amount rows and empty rows share
 * the entry layout.
 */
package com.brinetia.brinetia.gamedetails.gxphistory

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.pagination.LoaderHolder
import com.brinetia.brinetia.pagination.PaginatedAdapter

class GxpHistoryRecyclerAdapter(private val context: Context)
    : PaginatedAdapter<GxpHistoryItem>(R.attr.colorBackgroundDark) {

    companion object {

        /**
         * Codes returned by getItemViewType and passed to item constructors.
         */
        const val LOADER_TYPE = 0
        const val HEADER_TYPE = 1
        const val AMOUNT_TYPE = 2
        const val EMPTY_TYPE = 3
    }

    fun addGxpHistoryItem(item: GxpHistoryItem) {
        this.addGxpHistoryItems(listOf(item))
    }

    fun addGxpHistoryItems(items: List<GxpHistoryItem>) {
        // Size is read before addAll so the notice starts at the old end, e.g. 3 rows plus 2 gives
        // insert at 3, count 2.
        val previousSize: Int = mItems.size
        mItems.addAll(items)
        this.notifyItemRangeInserted(previousSize, mItems.size-previousSize)
    }

    /**
     * Full refresh, since every position is removed.
     */
    fun clearItems() {
        mItems.clear()
        this.notifyDataSetChanged()
    }

    /**
     * The loader check runs first, so a loader row gets LOADER_TYPE whatever its class. getOrNull
     * sends an out-of-range position to EMPTY_TYPE instead of throwing.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            mItems.getOrNull(position)?.isLoader() == true -> LOADER_TYPE
            mItems.getOrNull(position) is GxpHistoryHeaderItem -> HEADER_TYPE
            mItems.getOrNull(position) is GxpHistoryAmountItem -> AMOUNT_TYPE
            else -> EMPTY_TYPE
        }
    }

    /**
     * If the row at a position is not the holder's expected item type, the elvis return skips the
     * bind and leaves the holder's old content.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        return when (viewHolder) {
            is LoaderHolder -> viewHolder.onBind()
            is GxpHistoryHeaderHolder -> viewHolder.onBind((mItems[position] as? GxpHistoryHeaderItem) ?: return)
            is GxpHistoryAmountHolder -> viewHolder.onBind((mItems[position] as? GxpHistoryAmountItem) ?: return)
            is GxpHistoryEmptyHolder -> viewHolder.onBind()
            else -> {}
        }
    }

    /**
     * Any type other than loader, header or amount yields an empty-row holder.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            LOADER_TYPE -> this.onCreateLoader(viewGroup)

            HEADER_TYPE -> GxpHistoryHeaderHolder(
                LayoutInflater.from(context).inflate(R.layout.item_gxp_history_header, viewGroup, false)
            )

            AMOUNT_TYPE -> GxpHistoryAmountHolder(
                LayoutInflater.from(context).inflate(R.layout.item_gxp_history_entry, viewGroup, false)
            )
            else -> GxpHistoryEmptyHolder(
                LayoutInflater.from(context).inflate(R.layout.item_gxp_history_entry, viewGroup, false)
            )
        }
    }

}
