/*
 * Keeps the local, ordered list of join requests for one room, identified by cid and pid, in step
 * with the server. fetchItems loads pages through the shared CommunicationManager, sorts each page
 * newest first and appends it, using the last entry's userStamp as the cursor for the next page.
 * confirmRequest, declineRequest and confirmAllRequests send the action and remove the affected
 * entries only after the server reports success, before running the caller's callback. getRequests
 * exposes a copy of the list.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomrequests

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.gamedetails.gamerooms.userroommodels.RequesterRoomUser
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.pagination.PaginatedManager
import org.json.JSONObject

class JoinRequestManager(
    val pid: String,
    val cid: String
) : PaginatedManager() {

    /**
     * Starts empty; with a size of 0 the init lambda never runs.
     */
    private var mJoinRequests = MutableList(0) {
        RequesterRoomUser(JSONObject())
    }

    /**
     * Entries with an empty uid or with a uid already in the list are skipped, so overlapping
     * pages never add a user twice.
     */
    private fun addRequester(requester: RequesterRoomUser) {
        val listContains = mJoinRequests.find { it.uid == requester.uid } != null
        if (!listContains && requester.uid.isNotEmpty())
            mJoinRequests.add(requester)
    }

    /**
     * Wraps the two callbacks in a response handler that runs the base handler's logic first and
     * then the callback.
     */
    private fun getRequestResponseHandler(
        onRequestSuccess: () -> Unit,
        onRequestFailure: (errorDomain: String, errorMessage: String, errCode: Int) -> Unit
    ): BrinetiaHttpResponseHandler {
        return object : BrinetiaHttpResponseHandler() {
            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                super.onFailure(errorDomain, errorMessage, errCode)
                onRequestFailure(errorDomain, errorMessage, errCode)
            }

            override fun onSuccess(response: BrinetiaServerResponse) {
                super.onSuccess(response)
                onRequestSuccess()
            }
        }
    }

    /**
     * Removes the first entry with this uid; an unknown uid leaves the list unchanged.
     */
    private fun removeRequester(puid: String) {
        val requesterIndex = mJoinRequests.indexOfFirst { it.uid == puid }
        if (requesterIndex >= 0)
            mJoinRequests.removeAt(requesterIndex)
    }

    fun confirmAllRequests(
        context: Context,
        onRequestSuccess: () -> Unit,
        onRequestFailure: (errorDomain: String, errorMessage: String, errCode: Int) -> Unit
    ) {
        // On success the whole local list is cleared before the caller is notified.
        CommunicationManager.getInstance().confirmAllJoinRequests(context, cid, pid,
            getRequestResponseHandler(
                onRequestSuccess = {
                    mJoinRequests.clear()
                    onRequestSuccess.invoke()
                },
                onRequestFailure = onRequestFailure
            ))
    }

    fun confirmRequest(
        context: Context,
        requester: RequesterRoomUser?,
        onRequestSuccess: () -> Unit,
        onRequestFailure: (errorDomain: String, errorMessage: String, errCode: Int) -> Unit
    ) {
        // With a null requester nothing is sent and neither callback runs.
        if (requester == null) return
        CommunicationManager.getInstance().confirmJoinRequest(context, requester, pid,
            getRequestResponseHandler(
                onRequestSuccess = {
                    removeRequester(requester.uid)
                    onRequestSuccess.invoke()
                },
                onRequestFailure = onRequestFailure
            ))
    }

    fun declineRequest(
        context: Context,
        requester: RequesterRoomUser?,
        onRequestSuccess: () -> Unit,
        onRequestFailure: (errorDomain: String, errorMessage: String, errCode: Int) -> Unit
    ) {
        if (requester == null) return
        CommunicationManager.getInstance().declineJoinRequest(context, requester, pid,
            getRequestResponseHandler(
                onRequestSuccess = {
                    removeRequester(requester.uid)
                    onRequestSuccess.invoke()
                },
                onRequestFailure = onRequestFailure
            ))
    }

    override fun fetchItems(
        context: Context,
        clear: Boolean,
        onSuccess: (() -> Unit)?,
        onFailure: ((errorDomain: String, errorMessage: String, errCode: Int) -> Unit)?
    ): Boolean {
        // If the base class declines to start a fetch, nothing is sent and false is returned.
        if (!super.fetchItems(context, clear, onSuccess, onFailure))
            return false

        // Continue from the oldest loaded request unless the list is being refreshed
        val stamp = if (clear || mJoinRequests.isEmpty()) 0L else mJoinRequests.last().userStamp
        CommunicationManager.getInstance().fetchRoomRequests(
            context,
            cid,
            pid,
            stamp,
            object : BrinetiaHttpResponseHandler() {

                // Recorded when the request is built, so canCompletePagination can judge whether
                // the response may still be applied.
                private val mPaginationStart = System.currentTimeMillis()

                override fun onSuccess(response: BrinetiaServerResponse) {
                    super.onSuccess(response)
                    // Called before the list is cleared on a refresh. For a page that is not a
                    // refresh, a false result from canCompletePagination drops the response
                    // without adding items, marking paging complete or calling onSuccess.
                    onFetchSuccess(clear)
                    if (clear)
                        mJoinRequests.clear()
                    else if (!canCompletePagination(mPaginationStart))
                        return

                    val data = JSONParser.parseJSONArray(response.data, "requests")

                    (0 until data.length())
                        .mapTo(ArrayList<RequesterRoomUser>()) { index -> RequesterRoomUser(JSONParser.parseJSONObject(data, index)) }
                        .apply {
                            // Sorting by descending userStamp puts the page's oldest request last,
                            // and the next fetch uses that entry's stamp; for stamps 5, 9, 7 the
                            // page is added as 9, 7, 5 and the next fetch sends 5.
                            if (this.size > 1) {
                                sortWith(
                                    compareByDescending { it.userStamp }
                                )
                            }
                        }
                        .forEach {
                            addRequester(it)
                        }

                    // An empty page marks paging complete.
                    if (data.length() == 0)
                        setPagingComplete()
                    onSuccess?.invoke()
                }

                override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                    super.onFailure(errorDomain, errorMessage, errCode)
                    onFailure?.invoke(errorDomain, errorMessage, errCode)
                }
            })
        return true
    }

    /**
     * Applies a given response the same way as the success path in fetchItems, but with no network
     * call, no canCompletePagination check and no onSuccess callback.
     */
    fun fetchItemsTest(
        clear: Boolean,
        response: BrinetiaServerResponse
    ) {
        onFetchSuccess(clear)
        if (clear)
            mJoinRequests.clear()

        val data = JSONParser.parseJSONArray(response.data, "requests")

        (0 until data.length())
            .mapTo(ArrayList<RequesterRoomUser>()) { index -> RequesterRoomUser(JSONParser.parseJSONObject(data, index)) }
            .apply {
                if (this.size > 1) {
                    sortWith(
                        compareByDescending { it.userStamp }
                    )
                }
            }
            .forEach {
                addRequester(it)
            }

        if (data.length() == 0)
            setPagingComplete()
    }

    fun getRequests(): List<RequesterRoomUser> {
        // Returns a new list, so callers cannot change the internal one.
        return mJoinRequests.toList()
    }
}
