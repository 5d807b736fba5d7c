/*
 * Builds the rows of a paged ledger list from UnitTransaction items. Each page is sorted newest
 * first, and date headers are placed between days. An empty page ends the list with a closing
 * sentence row. The short flag trims each page to two items, drops all date headers and switches
 * to the small layouts. getItemViewType decides which holder onCreateViewHolder builds for each
 * row.
 */
package com.brinetia.brinetia.ledger

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.chat.chattiles.DateHolder
import com.brinetia.brinetia.pagination.LoaderHolder
import com.brinetia.brinetia.pagination.PaginatedAdapter
import kotlin.math.min

open class UnitLedgerAdapter(private val context: Context, private val short: Boolean) :
    PaginatedAdapter<UnitTransaction>(R.attr.colorBackgroundDark) {
    /**
     * These are the view type ids that getItemViewType returns and onCreateViewHolder switches on.
     */
    companion object {
        private const val TRANSACTION_TYPE = 0
        private const val DATE_TYPE = 1
        private const val FINAL_TRANSACTION_TYPE = 2
        private const val LOADER_TYPE = 3
    }

    /**
     * This aliases the PaginatedAdapter's shared item list, so headers, transactions, the loader
     * and the final row all live in one list.
     */
    private val transactions get() = mItems

    fun addTransactions(items: List<UnitTransaction>) {
        // An empty page means there is no more history, so a FinalTransactionItem is appended
        // instead of transactions.
        if (items.isEmpty()) {
            this.transactions.add(UnitTransaction.FinalTransactionItem())
            this.notifyItemInserted(this.transactions.lastIndex)
            return
        }

        var sortedTransactions = items.sortedByDescending { it.timeStampForFetch }
        if (short) {
            // For example, a page of 5 becomes its 2 newest items, and a page of 1 stays at 1.
            sortedTransactions = sortedTransactions.subList(0, min(2, sortedTransactions.size))
        }

        val startSize = this.transactions.size
        // Add initial date
        if (this.transactions.isEmpty() && !short) {
            this.transactions.add(UnitTransaction.DateItem(items[0].timeStampForDisplay))
        }

        for (transaction in sortedTransactions) {
            if (shouldAddDay(transaction)) {
                this.transactions.add(UnitTransaction.DateItem(transaction.timeStampForDisplay))
            }
            this.transactions.add(transaction)
        }
        // The inserted count includes any date headers added above as well as the transactions.
        this.notifyItemRangeInserted(startSize, this.transactions.size - startSize)
    }

    fun clearItems() {
        transactions.clear()
        this.notifyDataSetChanged()
    }

    private fun containsGameTransaction(): Boolean {
        return transactions.any { it.type == "gl_up" }
    }

    /**
     * Date headers and items with a timestamp of zero or less are skipped. findLast takes the last
     * match in list order, and because pages arrive newest first, that match is the oldest real
     * transaction.
     */
    fun getOldestTransaction(): UnitTransaction? {
        return transactions.findLast { it !is UnitTransaction.DateItem && it.timeStampForFetch > 0 }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (viewHolder) {
            is LoaderHolder -> viewHolder.onBind()
            is TransactionHolder -> viewHolder.onBind(transactions.getOrNull(position))
            is FinalSentenceHolder -> {
                // On API 24 and up the emoji wording is used. The "new" wording is chosen only
                // when no "gl_up" transaction is loaded.
                val stringID = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (!containsGameTransaction()) {
                        R.string.last_ledger_message_new_emoji
                    } else {
                        R.string.last_ledger_message_emoji
                    }
                } else {
                    if (!containsGameTransaction()) {
                        R.string.last_ledger_message_new
                    } else {
                        R.string.last_ledger_message
                    }
                }
                viewHolder.onBind(context.getString(stringID))
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // In short mode the small layout is used, and the date row below switches to its short
            // variant the same way.
            TRANSACTION_TYPE -> UnitTransactionHolder(
                LayoutInflater.from(context).inflate(
                    if (short) {
                        R.layout.item_unit_ledger_small
                    } else {
                        R.layout.item_unit_ledger
                    }, viewGroup, false
                ),
                short
            )
            DATE_TYPE -> DateHolder(
                LayoutInflater.from(context).inflate(
                    if (short) {
                        R.layout.item_date_with_underline_short
                    } else {
                        R.layout.item_date_with_underline
                    }, viewGroup, false
                )
            )
            FINAL_TRANSACTION_TYPE -> FinalSentenceHolder(
                LayoutInflater.from(context).inflate(R.layout.item_sentence, viewGroup, false)
            )
            LOADER_TYPE -> onCreateLoader(viewGroup)
            else -> UnitTransactionHolder(
                LayoutInflater.from(context).inflate(
                    if (short) {
                        R.layout.item_unit_ledger_small
                    } else {
                        R.layout.item_unit_ledger
                    }, viewGroup, false
                ),
                short
            )
        }
    }

    // Detects transactions from separate days.
    private fun shouldAddDay(transaction: UnitTransaction): Boolean {
        // Short lists never get headers, and an empty list already gets its first header from
        // addTransactions.
        if (short || transactions.isEmpty()) return false
        // A header is added when the date changes from the oldest loaded transaction, unless the
        // last row is already a header. For example, a Monday item after Tuesday items gets a
        // Monday header first.
        return transaction.date != getOldestTransaction()?.date &&
                transactions[transactions.lastIndex] !is UnitTransaction.DateItem
    }

    override fun getItemViewType(position: Int): Int = when (transactions.getOrNull(position)) {
        is UnitTransaction.DateItem -> DATE_TYPE
        is UnitTransaction.FinalTransactionItem -> FINAL_TRANSACTION_TYPE
        else -> {
            // Loaders are plain UnitTransaction items, so they are recognized by isLoader() rather
            // than by their class.
            if (transactions.getOrNull(position)?.isLoader() == true) {
                LOADER_TYPE
            } else {
                TRANSACTION_TYPE
            }
        }
    }
}
