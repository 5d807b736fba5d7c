/*
 * Fetches the user's loyalty installs from the server and keeps the latest result in memory. The
 * response's "games" array is parsed into Game objects and sorted by descending pxp. The sorted
 * list is stored in loyaltyInstalls and passed to the optional success callback. A failure
 * forwards domain, message and code unchanged and leaves the cached list as it was.
 */
package com.brinetia.brinetia.loyaltystatus

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse

object LoyaltyGamesManager {

    fun fetchLoyaltyInstalls(
        context: Context,
        onFetchSuccess: ((List<Game>) -> Unit)?,
        onFetchFailure: ((String, String, Int) -> Unit)?
    ) {

        CommunicationManager.getInstance().getLoyaltyInstalls(
            context, object : BrinetiaHttpResponseHandler() {

                override fun onSuccess(response: BrinetiaServerResponse?) {
                    super.onSuccess(response)

                    val jsonA = JSONParser.parseJSONArray(response?.data, "games")
                    val installList = mutableListOf<Game>()
                    // Array entries that do not parse to a JSON object are skipped, so the list
                    // can be shorter than the array.
                    for (i in 0 until jsonA.length()) {
                        val root = JSONParser.parseJSONObject(jsonA, i)
                        root?.let {
                            installList.add(Game(root))
                        }
                    }
                    // Example: pxp values 5, 20, 10 become 20, 10, 5. The cache is replaced only
                    // here, on success.
                    loyaltyInstalls = installList.sortedByDescending { it.pxp }

                    onFetchSuccess?.invoke(loyaltyInstalls ?: listOf())
                }

                override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                    super.onFailure(errorDomain, errorMessage, errCode)
                    onFetchFailure?.invoke(errorDomain, errorMessage, errCode)
                }
            })
    }

    /**
     * Last successfully fetched list. It stays null until the first successful fetch.
     */
    var loyaltyInstalls: List<Game>? = null
}
