/*
 * Connects the generic LedgerFragment paging flow to unit transactions. Pages are fetched through
 * UnitLedgerManager and passed to UnitLedgerAdapter. The oldest loaded timestamp is used as the
 * start of the next page, and each successful fetch is logged to analytics.
 */
package com.brinetia.brinetia.ledger

import android.os.Bundle
import androidx.emoji.text.EmojiCompat
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.pagination.PaginatedAdapter

class UnitLedgerFragment : LedgerFragment<UnitTransaction>() {
    override fun initAdapter(): PaginatedAdapter<UnitTransaction>? {
        // Without an attached context no adapter can be built, so null is returned.
        this.context?.let {
            return UnitLedgerAdapter(it, false)
        }

        return null
    }

    override fun addItems(itemList: List<UnitTransaction>) {
        (currentAdapter() as? UnitLedgerAdapter)?.addTransactions(itemList)
    }

    override fun addLoader() {
        (currentAdapter() as? UnitLedgerAdapter)?.addLoader(object : UnitTransaction(0L) {
            override fun isLoader(): Boolean = true
        })
    }

    override fun clearAdapter() {
        (currentAdapter() as? UnitLedgerAdapter)?.clearItems()
    }

    override fun fetchItems(
        startTime: Long,
        onSuccess: (List<UnitTransaction>) -> Unit,
        onFailure: (String?, String?, Int) -> Unit
    ) {
        // When the fragment has no context, nothing is fetched and neither callback runs.
        this.context?.let {
            UnitLedgerManager.fetchLedger(
                context = it,
                start = startTime,
                onFetchSuccess = onSuccess,
                onFetchFailure = onFailure
            )
        }
    }

    override fun getEmptyText(): CharSequence? {
        return this.context?.let {
            EmojiCompat.get().process(it.getString(R.string.empty_ledger_message_emoji))
        }
    }
    override fun getOldestItemTimestamp(): Long {
        // A missing adapter or an empty list yields 0, the start value that UnitLedgerManager
        // treats as a first fetch.
        return (currentAdapter() as? UnitLedgerAdapter)?.getOldestTransaction()?.timeStampForFetch ?: 0L
    }


    override fun logAnalyticsOnFirstFetch(numItemsToAdd: Int) {
        val bundle = Bundle()
        bundle.putInt("NUM_TRANSACTIONS", numItemsToAdd)
        Analytics.logEvent("LEDGER_FIRST_FETCH_SUCCESS", bundle)
    }

    override fun logAnalyticsOnPage(numItemsToAdd: Int) {
        val bundle = Bundle()
        bundle.putInt("NUM_TRANSACTIONS", numItemsToAdd)
        Analytics.logEvent("LEDGER_PAGE_SUCCESS", bundle)
    }
}
