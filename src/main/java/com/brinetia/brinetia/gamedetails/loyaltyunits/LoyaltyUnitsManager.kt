/*
 * Requests loyalty data through CommunicationManager and turns the JSON payload into item lists
 * for the caller's callbacks. fetchLoyaltyUnits builds LoyaltyUnitsAmountItem entries from the
 * "loyaltyUnits" array. fetchGlobalLoyalty builds ledger items from the same key and status items
 * from "loyaltyStatuses". Only global fetches with start 0 refresh the shared firstTransactions
 * cache, which getFirstTransactions exposes and clearFirstTransactions empties. Because this is a
 * singleton, the cache lives for the whole process and is shared by every caller.
 */
package com.brinetia.brinetia.gamedetails.loyaltyunits

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.ledger.GemsLedgerAmountItem
import com.brinetia.brinetia.loyaltystatus.LoyaltyHistoryStatusItem
import com.brinetia.brinetia.utils.FeatureManager

object LoyaltyUnitsManager {
    /**
     * Holds the units from the latest global fetch with start 0. Each such fetch replaces its
     * contents, and fetches for later pages never add to it.
     */
    private val firstTransactions : MutableList<GemsLedgerAmountItem> = mutableListOf()

    /**
     * Both callbacks are nullable. When a callback is null, the parsed result or error is dropped
     * without notice.
     */
    fun fetchLoyaltyUnits(
        context: Context,
        pid: String,
        start: Long,
        onFetchSuccess: ((List<LoyaltyUnitsAmountItem>) -> Unit)?,
        onFetchFailure: ((errorDomain :String?,errorMessage :String?,errCode: Int) -> Unit)?
    ) {
        CommunicationManager.getInstance().getLoyaltyUnits(
            context, pid, start,
            object : BrinetiaHttpResponseHandler() {
                override fun onFailure(
                    errorDomain: String,
                    errorMessage: String,
                    errCode: Int
                ) {
                    // The base handler runs before the caller is told about the failure.
                    super.onFailure(errorDomain, errorMessage, errCode)
                    onFetchFailure?.invoke(errorDomain,errorMessage,errCode)
                }

                override fun onSuccess(response: BrinetiaServerResponse?) {
                    super.onSuccess(response)
                    val jsonArray = JSONParser.parseJSONArray(response?.data, "loyaltyUnits")
                    val result = mutableListOf<LoyaltyUnitsAmountItem>()
                    // Items keep the order of the JSON array.
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = JSONParser.parseJSONObject(jsonArray, i)
                        result.add(
                                LoyaltyUnitsAmountItem(
                                        jsonObject,
                                        FeatureManager.checkEnabled("loyalty_gems")
                                )
                        )
                    }
                    onFetchSuccess?.invoke(result)
                }
            }
        );
    }

    fun fetchGlobalLoyalty(
        context: Context,
        start: Long,
        onFetchSuccess: ((List<GemsLedgerAmountItem>,
                          List<LoyaltyHistoryStatusItem>) -> Unit)?,
        onFetchFailure: ((errorDomain :String?,errorMessage :String?,errCode: Int) -> Unit)?
    ) {
        CommunicationManager.getInstance().getGlobalLoyaltyUnits(
            context,
            start,
            object : BrinetiaHttpResponseHandler() {
                override fun onFailure(
                    errorDomain: String,
                    errorMessage: String,
                    errCode: Int
                ) {
                    super.onFailure(errorDomain, errorMessage, errCode)
                    onFetchFailure?.invoke(errorDomain,errorMessage,errCode)
                }

                override fun onSuccess(response: BrinetiaServerResponse?) {
                    super.onSuccess(response)
                    val jsonLoyaltiesArray =
                            JSONParser.parseJSONArray(response?.data, "loyaltyUnits")
                    val jsonLoyaltyStatusesArray =
                            JSONParser.parseJSONArray(response?.data, "loyaltyStatuses")
                    val unitsResult = mutableListOf<GemsLedgerAmountItem>()
                    for (i in 0 until jsonLoyaltiesArray.length()) {
                        val jsonObject = JSONParser.parseJSONObject(jsonLoyaltiesArray, i)
                        unitsResult.add(
                                GemsLedgerAmountItem(jsonObject)
                        )
                    }
                    val statusesResult = mutableListOf<LoyaltyHistoryStatusItem>()
                    for (i in 0 until jsonLoyaltyStatusesArray.length()) {
                        val jsonObject = JSONParser.parseJSONObject(jsonLoyaltyStatusesArray, i)
                        statusesResult.add(
                                LoyaltyHistoryStatusItem(jsonObject)
                        )
                    }
                    // Only the first page refreshes the cache. For example, a start 0 fetch
                    // returning 3 units leaves exactly those 3 cached, and a later fetch with
                    // start 20 leaves the cache as it is.
                    if (start == 0L) {
                        firstTransactions.clear()
                        firstTransactions.addAll(unitsResult)
                    }
                    // The cache is updated before the callback runs, so a caller reading
                    // getFirstTransactions inside the callback already sees this page.
                    onFetchSuccess?.invoke(unitsResult, statusesResult)
                }
            }
        );
    }

    /**
     * Returns the backing mutable list itself, not a copy, so a later clear or refill changes what
     * earlier callers hold.
     */
    fun getFirstTransactions(): List<GemsLedgerAmountItem> {
        return firstTransactions
    }

    /**
     * The next global fetch with start 0 fills the cache again.
     */
    fun clearFirstTransactions() {
        firstTransactions.clear()
    }
}
