/*
 * Shows a paginated loyalty history list of header, gem ledger and monthly status entries, plus
 * the loader row inherited from PaginatedAdapter. Pages arrive through addLoyaltyHistoryItems,
 * which merges gem entries with month status entries and appends them. monthsFetched remembers
 * which months already have a status row, so later pages don't repeat it until clearItems resets
 * everything. getItemViewType maps each entry to one of the companion type codes, and
 * onCreateViewHolder and onBindViewHolder build and bind the matching holder.
 */
package com.brinetia.brinetia.loyaltystatus

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brinetia.common.pagination.PaginatedItem
import com.brinetia.brinetia.R
import com.brinetia.brinetia.ledger.GemsLedgerAmountHolder
import com.brinetia.brinetia.ledger.GemsLedgerAmountItem
import com.brinetia.brinetia.ledger.GemsLedgerItem
import com.brinetia.brinetia.pagination.LoaderHolder
import com.brinetia.brinetia.pagination.PaginatedAdapter

import java.util.ArrayList
import java.util.HashSet

class LoyaltyStatusHistoryAdapter(val context: Context) :
    PaginatedAdapter<GemsLedgerItem>(R.attr.colorBackgroundDark) {
    /**
     * Holds the year-month keys whose status entry has already been added; it survives across
     * pages and is emptied only by clearItems.
     */
    private var monthsFetched: HashSet<String> = HashSet()
    fun addHeaderItem(item: LoyaltyHistoryHeaderItem) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    fun addLoyaltyHistoryItems(
        gemItems: List<GemsLedgerAmountItem>,
        statuses: List<LoyaltyHistoryStatusItem>
    ) {
        var statusItemIndex = 0

        // A month's status entry goes right before the first gem entry of that month, once per month
        val historyItems = gemItems.flatMap {
            // statuses must follow the same month order as gemItems, because the index only moves
            // when the current status matches. For example, statuses [Mar, Feb] with gems [a Mar,
            // b Mar, c Feb] give [Mar status, a, b, Feb status, c]; a status whose month never
            // matches stalls all later ones.
            if (statusItemIndex < statuses.size && statuses[statusItemIndex].yearMonth == it.month) {
                ArrayList<GemsLedgerItem>().apply {
                    // If the month was added on an earlier page, the status is skipped but the
                    // index still advances.
                    if (!monthsFetched.contains(statuses[statusItemIndex].yearMonth)) {
                        this.add(statuses[statusItemIndex])
                        monthsFetched.add(statuses[statusItemIndex].yearMonth)
                    }
                    statusItemIndex++
                    this.add(it)
                }
            } else {
                listOf(it)
            }
        }
        val positionStart = items.size
        items.addAll(historyItems)
        notifyItemRangeInserted(positionStart, items.size - positionStart)
    }

    fun clearItems() {
        monthsFetched.clear()
        items.clear()
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // A position past the end yields null and falls through to STATUS_TYPE; the loader check
        // comes first.
        val item: PaginatedItem? = items.getOrNull(position)
        return when {
            item != null && item.isLoader() -> LOADER_TYPE
            item is LoyaltyHistoryHeaderItem -> HEADER_TYPE
            item is GemsLedgerAmountItem -> GEMS_TYPE
            else -> STATUS_TYPE
        }
    }

    fun getOldestGemsLedgerAmountItem(): GemsLedgerAmountItem? {
        // Scans backwards from the end so trailing loader or status rows are passed over,
        // returning null when no gem entry exists.
        val iter = items.listIterator(items.size)

        while (iter.hasPrevious()) {
            val item = iter.previous()
            if (item is GemsLedgerAmountItem) {
                return item
            }
        }
        return null
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LoaderHolder -> holder.onBind()
            is LoyaltyHistoryHeaderHolder -> {
                // The safe cast means a holder whose position holds another item type is left
                // unbound instead of throwing.
                val obj = items[position] as? LoyaltyHistoryHeaderItem
                obj?.let { holder.onBind(it) }
            }
            is GemsLedgerAmountHolder -> {
                val obj = items[position] as? GemsLedgerAmountItem
                obj?.let { holder.onBind(it) }
            }
            is LoyaltyHistoryStatusHolder -> {
                val obj = items[position] as? LoyaltyHistoryStatusItem
                obj?.let { holder.onBind(it) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            LOADER_TYPE -> onCreateLoader(parent)

            HEADER_TYPE -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.component_loyalty_status_header,
                    parent,
                    false
                )
                LoyaltyHistoryHeaderHolder(view)
            }

            GEMS_TYPE -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.item_gems_ledger,
                    parent,
                    false
                )
                GemsLedgerAmountHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.item_loyalty_history_status_entry,
                    parent,
                    false
                )
                LoyaltyHistoryStatusHolder(view)
            }
        }
    }

    companion object {
        const val LOADER_TYPE = 0
        const val HEADER_TYPE = 1
        const val GEMS_TYPE = 2
        const val STATUS_TYPE = 3
    }
}
