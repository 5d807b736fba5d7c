/*
 * Feeds a paginated RecyclerView with gems ledger rows: amounts, date headers, a loader and a
 * closing sentence. addItems keeps only amount items from a page and hands them to
 * addItemsForLedger. That method sorts them newest first, caps a page at two in short mode,
 * inserts date headers in full mode and appends a final item for an empty page. getItemViewType
 * maps each stored item to a type constant, which onCreateViewHolder and onBindViewHolder use to
 * pick layouts and holders; short picks the compact layouts.
 */
package com.brinetia.brinetia.ledger

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.emoji.text.EmojiCompat
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.chat.chattiles.DateHolder
import com.brinetia.brinetia.pagination.LoaderHolder
import com.brinetia.brinetia.pagination.PaginatedAdapter

class GemsLedgerAdapter(private val context: Context, private val short: Boolean) :
    PaginatedAdapter<GemsLedgerItem>(R.attr.colorBackgroundDark) {

    override fun getItemViewType(position: Int): Int {
        val item = items.getOrNull(position)
        return when {
            // The loader check comes first, and a position past the end of items yields
            // FINAL_TYPE.
            item?.isLoader() ?: false -> LOADER_TYPE
            item == null -> FINAL_TYPE
            else -> item.type
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            LOADER_TYPE -> super.onCreateLoader(viewGroup)
            DATE_TYPE -> {
                val layout = if (short) R.layout.item_date_with_underline_short else R.layout.item_date_with_underline
                val v: View = LayoutInflater.from(this.context)
                    .inflate(layout, viewGroup, false)
                return DateHolder(v)
            }
            FINAL_TYPE -> {
                return FinalSentenceHolder(LayoutInflater.from(context)
                    .inflate(
                        R.layout.item_sentence,
                        viewGroup,
                        false
                    ))
            }
            else -> {
                val layout = if (short) R.layout.item_gems_ledger_small else R.layout.item_gems_ledger
                val v: View = LayoutInflater.from(this.context)
                    .inflate(layout, viewGroup, false)
                return GemsLedgerAmountHolder(v, short)
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // When an item's class does not match its holder, the cast below fails and the row is left
        // unbound.
        when (viewHolder) {
            is LoaderHolder -> viewHolder.onBind()
            is GemsLedgerAmountHolder -> (items[position] as? GemsLedgerAmountItem)?.let {
                viewHolder.onBind(it)
            }
            is FinalSentenceHolder -> viewHolder.onBind(
                EmojiCompat.get().process(
                    context.getString(
                        R.string.last_ledger_message_emoji
                    )
                )
            )
            is DateHolder -> (items[position] as? GemsLedgerDateItem)?.let {
                viewHolder.onBind(it)
            }
        }
    }

    fun addItems(items: List<GemsLedgerItem>) {
        // Date, final or other items in the page are dropped, so a page of 5 with one date item
        // passes on 4.
        val gemItems = arrayListOf<GemsLedgerAmountItem>().apply {
            addAll(items.asSequence()
                .filter { item -> item is GemsLedgerAmountItem }
                .map { item -> item as GemsLedgerAmountItem }
                .toList())
        }
        // Size before appending, which is where the inserted range starts.
        val currentPosition = this.items.size
        val added = GemsLedgerAdapter.addItemsForLedger(this.items, gemItems, short)
        // false means only the final item was appended, e.g. 10 items become 11 and index 10 is
        // notified.
        if(!added) {
            notifyItemInserted(this.items.lastIndex)
        } else {
            // The range counts date headers as well as amounts, e.g. size 10 growing to 14
            // notifies 4 items from index 10.
            notifyItemRangeInserted(currentPosition, this.items.size - currentPosition)
        }
    }

    fun getOldestGemsAmountItem(): GemsLedgerAmountItem? {
        // Returns the last amount item with ts > 0 in list order, which is what date headers are
        // compared against.
        return GemsLedgerAdapter.getOldestEntry(items)
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    companion object {
        // Searches from the end of the list for the last dated amount entry
        private fun getOldestEntry(itemsInRecycler: List<GemsLedgerItem>): GemsLedgerAmountItem? {
            // Entries with ts <= 0 are ignored, and null comes back when none remain.
            return itemsInRecycler.lastOrNull { i -> i is GemsLedgerAmountItem && i.ts > 0 } as? GemsLedgerAmountItem
        }

        private fun shouldAddDay(itemsInRecycler: List<GemsLedgerItem>, item: GemsLedgerAmountItem, short: Boolean): Boolean {
            // Short mode never gets headers; an empty list is handled by the initial header in
            // addItemsForLedger.
            if (!short && itemsInRecycler.isNotEmpty()) {
                val currentDisplay = item.dateForDisplay
                val oldestGemItem = GemsLedgerAdapter.getOldestEntry(itemsInRecycler)
                // A header is added when the date differs from the last dated amount and the list
                // does not already end in a header, so two headers never sit in a row.
                if (currentDisplay != oldestGemItem?.dateForDisplay &&
                    itemsInRecycler[itemsInRecycler.lastIndex] !is GemsLedgerDateItem) {
                    return true
                }
            }
            return false
        }

        fun addItemsForLedger(itemsInRecycler: MutableList<GemsLedgerItem>, itemsToAdd: List<GemsLedgerAmountItem>, short: Boolean): Boolean {
            // An empty page marks the end of the ledger.
            if (itemsToAdd.isEmpty()) {
                itemsInRecycler.add(GemsLedgerFinalItem())
                return false
            }
            var sortedItems = itemsToAdd.sortedByDescending { it.ts }

            if(short) {
                // Keeps at most the two newest, e.g. 5 items become 2 and 1 stays 1.
                sortedItems = sortedItems.subList(0, 2.coerceAtMost(sortedItems.size))
            }

            if(itemsInRecycler.isEmpty() && !short) {
                // Opens a full-mode list with the newest item's date; the first item then sees a
                // trailing header and adds no second one.
                itemsInRecycler.add(GemsLedgerDateItem(sortedItems[0].ts))
            }

            sortedItems.forEach { item ->
                if (GemsLedgerAdapter.shouldAddDay(itemsInRecycler, item, short)) {
                    itemsInRecycler.add(GemsLedgerDateItem(item.ts))
                }
                itemsInRecycler.add(item)
            }
            return true
        }


        /**
         * getItemViewType returns item.type for ordinary items, and onCreateViewHolder treats any
         * type not listed below as an amount row.
         */
        const val AMOUNT_TYPE = 0
        const val DATE_TYPE = 1
        const val FINAL_TYPE = 2
        const val LOADER_TYPE = 3
    }
}
