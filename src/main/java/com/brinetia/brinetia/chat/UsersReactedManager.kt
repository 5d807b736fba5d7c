/*
 * Fetches, page by page, the users who reacted with a given emoji to a chat message, and turns
 * each server response into a list of UsersReactedItem for the caller's callbacks. One lastKey
 * cursor lives in this singleton: a call with fromBegining true resets it and loads the first
 * page, and later calls pass it on to continue. Each successful response replaces it with the
 * server's next cursor. Because the cursor is shared, paging two reaction lists at once would mix
 * their cursors.
 */
package com.brinetia.brinetia.chat

import android.content.Context

import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse

object UsersReactedManager {

    /**
     * Empty means either that no fetch has started or that no pages are left; fromBegining tells
     * the two cases apart.
     */
    var lastKey = ""

    fun fetchUsersReacted(
        context: Context,
        msgTime: Long,
        puid: String,
        reaction: String,
        cid: String,
        fromBegining: Boolean,
        onFetchSuccess: ((List<UsersReactedItem>) -> (Unit))?,
        onFetchFailure: ((String, String, Int) -> (Unit))?
    ) {
        // A fresh fetch clears the cursor so that the request starts at the first page.
        if(fromBegining) {
            lastKey = ""
        } else if(lastKey == "") {
            // No cursor left: the last page was already fetched.
            onFetchSuccess?.invoke(mutableListOf())
            return
        }
        CommunicationManager.getInstance().getUsersReacted(
            context,
            msgTime,
            puid,
            reaction,
            cid,
            lastKey,
            object: BrinetiaHttpResponseHandler() {
                override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                    super.onFailure(errorDomain, errorMessage, errCode)
                    onFetchFailure?.invoke(errorDomain, errorMessage, errCode)
                }

                override fun onSuccess(response: BrinetiaServerResponse?) {
                    super.onSuccess(response)
                    // Stores the next-page cursor; if the server sends an empty lastKey, the next
                    // call without fromBegining returns an empty list without making a request.
                    lastKey = JSONParser.parseJSONString(response?.data, "lastKey")
                    val users = JSONParser.parseJSONArray(response?.data, "users")
                    val userItems = mutableListOf<UsersReactedItem>()
                    // Each array entry becomes one item built from its uid, name and av fields,
                    // keeping the server's order.
                    for(i in 0 until users.length()) {
                        val userObj = JSONParser.parseJSONObject(users, i)
                        val uid = JSONParser.parseJSONString(userObj, "uid")
                        val name = JSONParser.parseJSONString(userObj, "name")
                        val avatar = JSONParser.parseJSONString(userObj, "av")
                        val item = UsersReactedItem(uid, name, avatar)
                        userItems.add(item)
                    }
                    onFetchSuccess?.invoke(userItems)
                }
            })
    }

}
