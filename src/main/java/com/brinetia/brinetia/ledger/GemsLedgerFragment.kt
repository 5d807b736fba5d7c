/*
 * Runs the gems ledger screen on top of the paginated LedgerFragment. It fetches pages from
 * LoyaltyUnitsManager starting at a timestamp and sends them to a GemsLedgerAdapter. Each adapter
 * hook goes through a safe cast, so it does nothing when the adapter is missing or of another
 * type.
 */
package com.brinetia.brinetia.ledger

import android.os.Bundle
import androidx.emoji.text.EmojiCompat
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.gamedetails.loyaltyunits.LoyaltyUnitsManager
import com.brinetia.brinetia.pagination.PaginatedAdapter

class GemsLedgerFragment : LedgerFragment<GemsLedgerItem>() {
    override fun fetchItems(
        startTime: Long,
        onSuccess: (List<GemsLedgerItem>) -> Unit,
        onFailure: (error: String?, errorCode: String?, statusCode: Int) -> Unit
    ) {
        // Without an attached context neither callback runs, so the fetch just never completes.
        context?.let { ctx ->
            LoyaltyUnitsManager.fetchGlobalLoyalty(
                ctx,
                startTime,
                { items, _ ->
                    onSuccess(items)
                },
                onFailure
            )
        }
    }

    override fun addItems(itemList: List<GemsLedgerItem>) {
        (adapter as? GemsLedgerAdapter)?.addItems(itemList)
    }

    override fun getEmptyText(): CharSequence? {
        return context?.let {
            // Runs the message through EmojiCompat so that its emoji render. The result is null
            // when the fragment has no context.
            EmojiCompat.get().process(it.getString(R.string.empty_gems_ledger_message_emoji))
        }
    }

    override fun initAdapter(): PaginatedAdapter<GemsLedgerItem>? {
        return context?.let {
            // The false argument is the adapter's second option, used as given here.
            GemsLedgerAdapter(it, false)
        }
    }

    override fun getOldestItemTimestamp(): Long =
        (adapter as? GemsLedgerAdapter)?.getOldestGemsAmountItem()?.ts ?: 0

    override fun addLoader() {
        // Supplies the placeholder item shown while the next page loads
        (adapter as? GemsLedgerAdapter)?.addLoader(object : GemsLedgerItem(1) { override fun isLoader() = true })
    }

    override fun clearAdapter() {
        (adapter as? GemsLedgerAdapter)?.clearItems()
    }

    /**
     * Logs the count of transactions added by a later page. logAnalyticsOnFirstFetch below logs
     * the same key under the first-fetch event.
     */
    override fun logAnalyticsOnPage(numItemsToAdd: Int) {
        Analytics.logEvent("GEMS_LEDGER_PAGE_SUCCESS", Bundle().apply {
            putInt("NUM_LOYALTY_GEM_TRANSACTIONS", numItemsToAdd)
        })
    }

    override fun logAnalyticsOnFirstFetch(numItemsToAdd: Int) {
        Analytics.logEvent("GEMS_LEDGER_FIRST_FETCH_SUCCESS", Bundle().apply {
            putInt("NUM_LOYALTY_GEM_TRANSACTIONS", numItemsToAdd)
        })
    }
}
