/*
 * Keeps a process-wide flat list of rewards, fills it from the server's reward response and
 * returns it grouped by brand. fetchRewards requests the data, snapshots and clears the list, then
 * parseRewards appends each JSON array's sorted rewards and getRewardsByBrand builds the grouped
 * result; if parsing fails, the snapshot is put back. originalFetch is set when a fetch starts and
 * reset only by clearRewards, and RewardsView reads it to choose between the cached list and a new
 * fetch.
 */
package com.brinetia.brinetia.reward

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.utils.ErrorResponses
import org.json.JSONObject

object RewardManager {

    /**
     * Flat store that every method here reads or changes; parseRewards only appends, so callers
     * clear it first.
     */
    private val allRewards = ArrayList<Reward>()

    var originalFetch = false

    /**
     * Returns null only when the response or its key iterator is null; any other object, even one
     * with no keys or only empty arrays, gives a grouped listing that may be empty. Array entries
     * that aren't JSON objects are skipped.
     */
    private fun parseRewards(response: JSONObject?): ArrayList<List<Reward>>? {
        if (response != null) {
            val keys = response.keys()
            if (keys != null) {
                while (keys.hasNext()) {
                    val rewardArray = JSONParser.parseJSONArray(response, (keys.next() as String))
                    if (rewardArray.length() == 0) {
                        continue
                    }
                    val rewardListing = ArrayList<Reward>()
                    for (jsonIndex in 0 until rewardArray.length()) {
                        val rewardItem = JSONParser.parseJSONObject(rewardArray, jsonIndex) ?: continue
                        val isCustom = JSONParser.parseJSONBoolean(rewardItem, "is_custom")
                        if (isCustom) {
                            rewardListing.add(CustomReward(rewardItem))
                        } else {
                            rewardListing.add(Reward(rewardItem))
                        }
                    }
                    // Each key's array is sorted on its own before it is appended, so the order
                    // holds within one key's rewards but not across keys.
                    if (rewardListing.size > 1) {
                        rewardListing.sortWith(RewardComparator())
                    }
                    allRewards.addAll(rewardListing)
                }
                return getRewardsByBrand()
            }
        }
        return null
    }

    fun clearRewards() {
        allRewards.clear()
        originalFetch = false
    }

    fun fetchRewards(context: Context, callback: BrinetiaCallback?) {
        originalFetch = true
        CommunicationManager.getInstance().getRewards(context, object : BrinetiaHttpResponseHandler() {
            override fun onFailure(errDomain: String, errMessage: String, errCode: Int) {
                callback?.onFailure(errDomain, errMessage, errCode)
            }

            override fun onSuccess(response: BrinetiaServerResponse) {
                // The snapshot lets a response that fails to parse leave the earlier rewards in
                // place rather than an empty list.
                val previousRewards = ArrayList(allRewards)
                allRewards.clear()
                val rewardsByBrand = parseRewards(response.data)
                if (rewardsByBrand != null) {
                    callback?.onSuccess(rewardsByBrand)
                } else {
                    allRewards.addAll(previousRewards)
                    callback?.onFailure(ErrorResponses.PARSE_REWARDS_ERROR)
                }
            }
        })
    }

    fun fetchRewardsTest(response: BrinetiaServerResponse): ArrayList<List<Reward>>? {
        allRewards.clear()
        return parseRewards(response.data)
    }

    fun getRewards(): List<Reward> {
        return allRewards.toList()
    }

    fun getRewardsByBrand(): ArrayList<List<Reward>> {
        // LinkedHashMap keeps brands in the order they first appear in allRewards. Example: brands
        // A, Avatar, B with no custom reward give [Avatar, A, B]; if any group holds a
        // CustomReward the result is [A, B, Avatar].
        val rewardResult = LinkedHashMap<String, MutableList<Reward>>()
        for (reward in allRewards) {
           rewardResult.getOrPut(reward.brand) { ArrayList() }.add(reward)
        }
        val ivoRewards = rewardResult["Avatar"]
        val containsCustom = rewardResult.values.any { reward -> reward.any { it is CustomReward } }
        val finalListing: MutableList<List<Reward>> = rewardResult.values.toMutableList()
        // Avatar rewards go first unless custom rewards are available, in which case they go last
        if (ivoRewards != null) {
            finalListing.remove(ivoRewards)
            if (containsCustom) {
                finalListing.add(ivoRewards)
            } else {
                finalListing.add(0, ivoRewards)
            }
        }
        return ArrayList(finalListing)
    }

    fun isEmpty(): Boolean {
        return allRewards.isEmpty()
    }
}
