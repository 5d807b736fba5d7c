/*
 * Keeps process-wide state for a user's badge installs and badge counts, fetched through
 * CommunicationManager. Installs are paged by a key taken from each response: a call "from
 * beginning" resets the key, and later calls continue from the stored key. Pages are appended to a
 * cached list. When that cache is not dirty, a from-beginning call returns it without a request.
 * Counts are fetched only while the user's counts are -1 or marked dirty. clearInstalls marks both
 * installs and counts as stale so the next calls refetch.
 */
package com.brinetia.brinetia.badges

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager

object GameBadgesManager {

    /**
     * Paging cursor, taken from lastKey.b_updated in the last successful response. It is empty
     * before the first page.
     */
    private var startKey: String = ""

    /**
     * Starts false, so counts are fetched only while the user holds -1 values, until clearInstalls
     * or a failed request sets this flag.
     */
    private var dirtyCount: Boolean = false
    /**
     * Starts true, so the first from-beginning call always goes to the network.
     */
    private var dirtyInstalls = true

    private var badgeInstalls: MutableList<Game> = ArrayList()

    fun clearInstalls() {

        dirtyCount = true
        dirtyInstalls = true
        badgeInstalls.clear()
    }

    fun fetchGameBadgeInstalls(context: Context, fromBeginning: Boolean,
                               onFetchSuccess: ((items: MutableList<Game>) -> Unit)?,
                               onFetchFailure: ((header: String, message: String, code: Int) -> Unit)?) {

        //no key? -> there's nothing else to get
        // TODO: MAYBE WE SHOULD USE A HASNEXT IN THE FUTURE?
        if(startKey == "" && !fromBeginning) {

            // A continuation call with an empty key skips the request and reports an empty page.
            onFetchSuccess?.invoke(ArrayList())
        }
        else {

            var fetch = true

            if(fromBeginning) {

                if(dirtyInstalls) {

                    dirtyInstalls = false
                    // Resetting the key and replacing the cache restarts paging. dirtyInstalls is
                    // cleared before the request, so repeated from-beginning calls made while it
                    // is pending serve the new list instead of refetching.
                    startKey = ""
                    badgeInstalls = ArrayList()
                }
                else {

                    fetch = false
                    // The caller receives the cached list itself, not a copy. Later pages that are
                    // appended to it also appear in the caller's reference.
                    onFetchSuccess?.invoke(badgeInstalls)
                }
            }

            if(fetch) {
                CommunicationManager.getInstance().fetchBadgeInstalls(context, startKey, object : BrinetiaHttpResponseHandler() {

                    override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                        super.onFailure(errorDomain, errorMessage, errCode)

                        // A failed first page marks the cache dirty again, so the next
                        // from-beginning call retries.
                        if (fromBeginning) dirtyInstalls = true

                        onFetchFailure?.invoke(errorDomain, errorMessage, errCode)
                    }

                    override fun onSuccess(response: BrinetiaServerResponse?) {
                        super.onSuccess(response)

                        val gameBadgeInstalls = ArrayList<Game>()
                        val installsArray = JSONParser.parseJSONArray(response?.data, "installs")

                        for (i in 0 until installsArray.length()) {

                            val gameInfo = Game(JSONParser.parseJSONObject(installsArray, i))
                            gameBadgeInstalls.add(gameInfo)
                        }

                        val lastKeyObject = JSONParser.parseJSONObject(response?.data, "lastKey")
                        // The next cursor is whatever this response reports. Its value decides
                        // whether a later continuation call fetches or returns empty.
                        startKey = JSONParser.parseJSONString(lastKeyObject, "b_updated")

                        badgeInstalls.addAll(gameBadgeInstalls)

                        // Only the newly parsed page is passed to the callback, while the cache
                        // holds all pages so far.
                        onFetchSuccess?.invoke(gameBadgeInstalls)
                    }
                })
            }
        }
    }

    fun getUserBadgeCount(context: Context, user: User, onFetchSuccess: ((badgeCounts: Array<Int>) -> Unit)?,
                          onFetchFailure: ((header: String, message: String, code: Int) -> Unit)?) {

        if (needsUpdating(user)) {
            // The flag is cleared before the request, so calls made meanwhile, with known counts,
            // return the stored values. A failure sets it again.
            dirtyCount = false
            CommunicationManager.getInstance().fetchBadgeCounts(context, object : BrinetiaHttpResponseHandler() {

                override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                    super.onFailure(errorDomain, errorMessage, errCode)

                    dirtyCount = true

                    onFetchFailure?.invoke(errorDomain, errorMessage, errCode)
                }

                override fun onSuccess(response: BrinetiaServerResponse?) {
                    super.onSuccess(response)

                    val userObject = JSONParser.parseJSONObject(response?.data, "user")

                    // The new counts are written onto the passed user and saved locally, so later
                    // calls can return them without a request.
                    user.numBadges = JSONParser.parseJSONInteger(userObject, "b_count")
                    user.numCompleted = JSONParser.parseJSONInteger(userObject, "c_count")

                    UserManager.saveLocalUser(user)

                    onFetchSuccess?.invoke(arrayOf(user.numBadges, user.numCompleted))
                }
            })
        }
        else {

            // The result array is always [badges, completed], whether fetched or cached.
            onFetchSuccess?.invoke(arrayOf(user.numBadges, user.numCompleted))
        }
    }

    fun needsUpdating(user: User) : Boolean {

        // -1 in either count means the counts are unknown. For example, numBadges = 4 and
        // numCompleted = -1 still triggers a fetch.
        return (user.numBadges == -1 || user.numCompleted == -1 || dirtyCount == true)
    }
}
