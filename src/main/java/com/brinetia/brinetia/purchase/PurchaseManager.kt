package com.brinetia.brinetia.purchase

import android.content.Context
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.utils.ErrorResponses
import com.brinetia.common.stringutils.JSONParser

/**
 * Process-wide cache of the user's purchases (GET purchases → purchases[], custom rewards' ones
 * flagged is_custom). It is refetched when never fetched or marked dirty by a new order.
 */
object PurchaseManager {
    private val purchases = ArrayList<Purchase>()
    private var fetched = false

    /**
     * Set when an order is placed, so the next visit to the purchases screen refetches.
     */
    var isDirty = false

    fun getPurchases(): List<Purchase> = purchases.toList()

    fun shouldFetch(): Boolean = !fetched || isDirty

    fun clearPurchases() {
        purchases.clear()
        fetched = false
    }

    /**
     * On success the callback gets the new list; a reply without a purchases list is a parse
     * error. A failed fetch keeps the previous purchases.
     */
    fun fetchPurchases(context: Context, callback: BrinetiaCallback) {
        CommunicationManager.getInstance().getPurchases(context, object : BrinetiaHttpResponseHandler() {
            override fun onFailure(errDomain: String?, errMessage: String?, errCode: Int) {
                callback.onFailure(errDomain, errMessage, errCode)
            }

            override fun onSuccess(response: BrinetiaServerResponse) {
                if (!JSONParser.exists(response.data, "purchases")) {
                    callback.onFailure(ErrorResponses.PARSE_PURCHASES_ERROR)
                    return
                }
                val array = JSONParser.parseJSONArray(response.data, "purchases")
                purchases.clear()
                for (i in 0 until array.length()) {
                    val item = JSONParser.parseJSONObject(array, i) ?: continue
                    purchases.add(if (JSONParser.parseJSONBoolean(item, "is_custom")) CustomPurchase(item) else Purchase(item))
                }
                fetched = true
                isDirty = false
                callback.onSuccess(ArrayList(purchases))
            }
        })
    }
}
