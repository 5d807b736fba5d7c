/*
 * Shows a full-screen bottom sheet with a paged list of the users who reacted to one message with
 * one emoji. The constructor arguments identify the message and reaction; they are written to the
 * saved-state bundle and read back in onCreate, so a sheet rebuilt through the no-argument
 * constructor gets them back. onViewCreated fills the header, and initRecycler starts a first
 * fetch with a full-screen loader, while later pages come through the recycler's getMoreItems
 * callback. Both paths share two flags: currentlyFetching allows one request at a time, and
 * finishedFetching stops paging once a page comes back empty.
 */
package com.brinetia.brinetia.sheets

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.chat.Reaction
import com.brinetia.brinetia.chat.UsersReactedManager
import com.brinetia.brinetia.chat.UsersReactedItem
import com.brinetia.brinetia.chat.UsersReactedRecyclerAdapter
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.LoaderView

class UsersReactedSheet(
    private var cid: String,
    private var msgTime: Long,
    private var puid: String,
    reaction: Reaction,
    private var conversationType: Int
) : GenericBottomSheet() {
    // The system recreates the sheet through this constructor; onCreate restores its fields.
    constructor() : this("", 0L, "", Reaction("", 0, false), 0)

    override val allowScroll: Boolean = true
    private var emoji: String = reaction.emoji
    private var reactionCount: Int = reaction.count
    override val layout: Int = R.layout.bottom_sheet_users_reacted

    /**
     * Set while a request is in flight and cleared on success or failure, so getMoreItems calls
     * that overlap a request are ignored.
     */
    private var currentlyFetching: Boolean = false
    /**
     * Set once a fetch returns an empty list and never cleared here, which stops every later page
     * request for this sheet.
     */
    private var finishedFetching: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each key falls back to the constructor value, so a bundle that lacks a key leaves that
        // field unchanged.
        savedInstanceState?.let {
            cid = it.getString("users_reacted_cid", cid)
            msgTime = it.getLong("users_reacted_msg_time", msgTime)
            puid = it.getString("users_reacted_puid", puid)
            emoji = it.getString("users_reacted_emoji", emoji)
            reactionCount = it.getInt("users_reacted_count", reactionCount)
            conversationType = it.getInt("users_reacted_conversation_type", conversationType)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("users_reacted_cid", cid)
        outState.putLong("users_reacted_msg_time", msgTime)
        outState.putString("users_reacted_puid", puid)
        outState.putString("users_reacted_emoji", emoji)
        outState.putInt("users_reacted_count", reactionCount)
        outState.putInt("users_reacted_conversation_type", conversationType)
    }

    /**
     * The click-listener reset runs only when the host context is a BrinetiaActivity.
     */
    override fun onDestroy() {
        super.onDestroy()
        (context as? BrinetiaActivity)?.let { OneTimeClickListener.reset(it) }
    }

    override fun onStart() {
        super.onStart()
        this.dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A count of exactly 1 picks the singular string and every other value, 0 included, picks
        // the plural; the count and the emoji are inserted in that order.
        view.findViewById<TextView>(R.id.users_reacted_count).text = StringHelper.insertStrings(view.context.getString(
            if (reactionCount == 1) R.string.user_reacted_count_singular
            else R.string.user_reacted_count_plural
        ), listOf(reactionCount.toString(), emoji))

        initRecycler(view)
    }

    private fun initRecycler(view: View) {
        val context = view.context
        val mRecyclerView = view.findViewById<PaginatedRecycler>(R.id.users_reacted_list)
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val recyclerAdapter = UsersReactedRecyclerAdapter(context)
        mRecyclerView.adapter = recyclerAdapter
        mRecyclerView.layoutManager = linearLayoutManager
        mRecyclerView.allowFetchOnTouch = true
        // Called by the recycler when it wants more rows; it does nothing while a request runs or
        // after the list is exhausted, and it passes false where the first fetch passes true.
        mRecyclerView.getMoreItems = {
            if (!currentlyFetching && !finishedFetching) {
                currentlyFetching = true
                UsersReactedManager.fetchUsersReacted(
                    context,
                    msgTime,
                    puid,
                    emoji,
                    // The conversation id is only sent for conversation type 2
                    if (conversationType == 2) cid else "",
                    false,
                    onFetchSuccess = {
                        recyclerAdapter.removeLoader()
                        if (!finishedFetching) {
                            // The loader row is already removed at this point, but a page that
                            // arrives after the list was marked finished is dropped without being
                            // logged or added.
                            val props = Bundle()
                            props.putInt("NUM_USERS_REACTED", it.size)
                            props.putString("CID", cid)
                            props.putLong("MSGTIME", msgTime)
                            props.putString("PUID", puid)
                            props.putString("REACTION", emoji)
                            Analytics.logEvent("USERS_REACTED_FETCH_SUCCESS", props)
                            recyclerAdapter.addUsersReactedItems(it)
                            currentlyFetching = false
                            // Only an empty page ends paging; a short page that is not empty still
                            // allows another request.
                            if (it.isEmpty()) {
                                finishedFetching = true
                            }
                        }
                    },
                    onFetchFailure = { errorDomain, errorMessage, errorCode ->
                        BrinetiaErrorDialog.createBrinetiaErrorDialog(context, errorDomain, errorMessage, errorCode)
                        recyclerAdapter.removeLoader()
                        currentlyFetching = false
                    }
                )
                // This placeholder reports isLoader true and shows a loading row at the end of the
                // list; both callbacks remove it, and failure only clears currentlyFetching, so
                // the next scroll retries.
                recyclerAdapter.addLoader(object : UsersReactedItem() { override fun isLoader() = true })
            }
        }

        // On the first view creation both flags are false, so the first page always loads, into a
        // cleared list, with the full-screen loader instead of a loader row.
        if (!currentlyFetching && !finishedFetching) {
            recyclerAdapter.clearItems()

            val loader = view.findViewById<LoaderView>(R.id.loader)
            loader.show()

            UsersReactedManager.fetchUsersReacted(
                context,
                msgTime,
                puid,
                emoji,
                if (conversationType == 2) cid else "",
                true,
                onFetchSuccess = {
                    val props = Bundle()
                    props.putInt("NUM_USERS_REACTED", it.size)
                    props.putString("CID", cid)
                    props.putLong("MSGTIME", msgTime)
                    props.putString("PUID", puid)
                    props.putString("REACTION", emoji)
                    Analytics.logEvent("USERS_REACTED_FIRST_FETCH_SUCCESS", props)
                    recyclerAdapter.addUsersReactedItems(it)
                    loader.cancel()
                    currentlyFetching = false
                    if (it.isEmpty()) {
                        finishedFetching = true
                    }
                },
                onFetchFailure = { errorDomain, errorMessage, errorCode ->
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(context, errorDomain, errorMessage, errorCode)
                    loader.cancel()
                    currentlyFetching = false
                }
            )
            // Set after the call returns, which marks the first request as in flight so
            // getMoreItems waits for it.
            currentlyFetching = true
        }
    }
}
