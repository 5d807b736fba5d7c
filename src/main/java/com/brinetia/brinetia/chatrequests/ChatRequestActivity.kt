/*
 * Shows the user's chat requests in a paginated list backed by ChatFeedManager. Each time the
 * screen resumes it refills the adapter from the cached ChatFeedManager.chatRequests and closes if
 * that list is empty. Swipe-to-refresh reloads the whole feed and replaces the list. Scrolling to
 * the end asks for further pages, which are appended behind a temporary loader row. The single
 * adapter instance is shared by all of these paths.
 */
package com.brinetia.brinetia.chatrequests

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.chatfeed.ChatFeedManager
import com.brinetia.brinetia.chatfeed.Conversation
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils

class ChatRequestActivity : BrinetiaActivity() {

    private var recyclerView: PaginatedRecycler? = null
    private var swipeContainer: SwipeRefreshLayout? = null
    private var chatRequestAdapter = ChatRequestAdapter()

    /**
     * Slides the screen down on exit; onResume also leaves through here when nothing is left to
     * show.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }

    /**
     * Empties the list before fetching, and empties it again in the success callback, so
     * afterwards it holds only the fetched requests even if rows were appended while the request
     * was pending.
     */
    private fun fetchChatRequests() {
        chatRequestAdapter.clearItems()
        chatRequestAdapter.removeLoader()

        // The success callback ignores its three arguments and reads the refreshed requests from
        // ChatFeedManager.chatRequests instead.
        ChatFeedManager.fetchChatFeed(this, { _, _, _ ->
            chatRequestAdapter.clearItems()
            chatRequestAdapter.removeLoader()

            val chatRequests = ChatFeedManager.chatRequests
            chatRequestAdapter.addItems(chatRequests)
            swipeContainer?.isRefreshing = false

            Analytics.logEvent("CHAT_REQUESTS_FETCH_SUCCESS", Bundle().apply {
                putInt("num_conversations", chatRequests.size)
            })
        }, { errDomain, errMessage, errCode ->
            BrinetiaErrorDialog.createBrinetiaErrorDialog(this, errDomain, errMessage, errCode)
            // On failure the list stays empty because it was cleared before the fetch; the spinner
            // is stopped either way.
            swipeContainer?.isRefreshing = false
        })
    }

    private fun initRefreshController() {
        swipeContainer = findViewById(R.id.swipe_container)
        swipeContainer?.setOnRefreshListener {
            Analytics.logEvent("SWIPE_REFRESH_CHAT_REQUESTS")
            fetchChatRequests()
        }
        swipeContainer?.setColorSchemeColors(getAttrColor(R.attr.colorAccent))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ScreenUtils.setDarkStatusBar(this)

        setContentView(R.layout.activity_chat_request)

        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        recyclerView = findViewById(R.id.requests_recycler)
        recyclerView?.layoutManager = linearLayoutManager
        recyclerView?.adapter = chatRequestAdapter
        // fetchChatRequests returns whether a fetch actually started; the loader row is added only
        // in that case, and each of the three callbacks (page received, nothing more, error)
        // removes it.
        recyclerView?.getMoreItems = {
            val fetching = ChatFeedManager.fetchChatRequests(this, { requests ->
                Analytics.logEvent("MORE_CHAT_REQUESTS_SUCCESS", Bundle().apply {
                    putInt("num_conversations", requests.size)
                })
                chatRequestAdapter.addItems(requests)
                chatRequestAdapter.removeLoader()
            }, {
                chatRequestAdapter.removeLoader()
            }, { errDomain, errMessage, errCode ->
                BrinetiaErrorDialog.createBrinetiaErrorDialog(this, errDomain, errMessage, errCode)
                chatRequestAdapter.removeLoader()
            })
            if (fetching) {
                Analytics.logEvent("MORE_CHAT_REQUESTS_FETCHED")
                // Placeholder item shown as the loading row while more requests are fetched
                chatRequestAdapter.addLoader(object : Conversation() {
                    override fun isLoader() = true
                })
            }
        }

        val backButton: View = findViewById(R.id.back_button)
        backButton.setOnClickListener {
            onBackPressed()
        }
        initRefreshController()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt from the cache on every resume, so changes made on other screens show up here.
        chatRequestAdapter.clearItems()
        chatRequestAdapter.addItems(ChatFeedManager.chatRequests)

        // With no requests left the screen closes itself, e.g. after the last request was handled
        // elsewhere.
        if (chatRequestAdapter.getItemCount() == 0) {
            onBackPressed()
        }
    }
}
