/*
 * Fetches one page of the unit ledger from the server and turns its "ledger" JSON array into
 * UnitTransaction objects. Items that fail to parse or fail checksOut are dropped, and the rest
 * are sorted newest first. A fetch whose start is 0 also replaces the shared firstTransactions
 * cache. Server failures are passed straight to the caller's failure callback.
 */
package com.brinetia.brinetia.ledger

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse

object UnitLedgerManager {
    /**
     * This cache is shared across callers and holds the most recent first-page result.
     */
    val firstTransactions: MutableList<UnitTransaction> = mutableListOf()

    fun fetchLedger(
        context: Context, start: Long, onFetchSuccess: ((List<UnitTransaction>) -> Unit)?,
        onFetchFailure: ((String?, String?, Int) -> Unit)?
    ) {
        CommunicationManager.getInstance().getUnitLedger(context, start, object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(response: BrinetiaServerResponse?) {
                super.onSuccess(response)
                val ledgerData = JSONParser.parseJSONArray(response?.data, "ledger")
                val unitTransactions = mutableListOf<UnitTransaction>()
                for (i in 0 until ledgerData.length()) {
                    val transaction = UnitTransaction.getUnitTransaction(JSONParser.parseJSONObject(ledgerData, i))
                    if (transaction != null) {
                        unitTransactions.add(transaction)
                    }
                }

                // Only transactions that pass their own checksOut() reach the list or the cache.
                unitTransactions.removeAll { !it.checksOut() }

                if (unitTransactions.size > 1) {
                    unitTransactions.sortByDescending { it.timeStampForFetch }
                }

                // A start of 0 marks the first page, so the cache is replaced only then, never on
                // later pages.
                if (start == 0L) {
                    firstTransactions.clear()
                    firstTransactions.addAll(unitTransactions)
                }

                onFetchSuccess?.invoke(unitTransactions)
            }

            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                super.onFailure(errorDomain, errorMessage, errCode)
                onFetchFailure?.invoke(errorDomain, errorMessage, errCode)
            }
        })
    }
}
