/*
 * Hosts the chat feed list inside a swipe-to-refresh container and drives it through the MainView
 * lifecycle calls. onCreate wires the recycler, adapter, pagination and empty state, then either
 * renders data already held by ChatFeedManager or runs a full fetch behind a loader. onResume
 * re-renders from that shared manager state (or refetches when forced), registers chat and game
 * room listeners, and starts a timer that posts a silent refresh to the main thread every
 * interval. onPause cancels that timer task and unhooks the room remove listener. The scroll
 * position is kept in RedesignedMainHelper between onDestroy and the next onCreate.
 */
package com.brinetia.brinetia.chatfeed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.chatfeed.chatfeedtiles.ChatHeaderHolder
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.main.MainView
import com.brinetia.brinetia.main.RedesignedMainHelper
import com.brinetia.brinetia.search.UserSearchActivity
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.LoaderView
import com.brinetia.brinetia.views.SmoothSwipeRefresh
import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler
import java.util.Timer
import java.util.TimerTask

class ChatFeedView(context: Context, attrs: AttributeSet) : SmoothSwipeRefresh(context, attrs), MainView {
//  Interval between background feed refreshes, in milliseconds
    companion object {
        /**
         * Used as both the initial delay and the period, so the first background refresh runs 30
         * seconds after onResume and then every 30 seconds.
         */
        const val REFRESH_DELAY = 30000L
    }

    /**
     * A single Timer serves the view; only the task is swapped, and mTimerTask holds the currently
     * scheduled one so onPause and onResume can cancel it.
     */
    private val mTimer = Timer()
    private var mTimerTask: TimerTask? = null

    /**
     * Assigned in onCreate; before that, every call on these goes through a safe call and does
     * nothing.
     */
    private var chatFeedAdapter: ChatFeedAdapter? = null
    private var recyclerView: SmoothPaginatedRecycler? = null

    /**
     * Shown only for full fetches, and cancelled by the success and error callbacks of both full
     * fetches and pagination.
     */
    private var loaderView : LoaderView? = null

    private var emptyView : View? = null
    /**
     * Looked up only when empty_holder exists, so they stay null if the layout lacks it.
     */
    private var emptyImage : ImageView? = null
    private var emptyText : TextView? = null
    private var emptyHeader : ChatHeaderHolder? = null

        /** Fetching Functions **/
    private fun fetchChatFeed() {
        // A full fetch clears the adapter and its pagination loader and hides the empty state
        // before the request, so the list is blank until a callback runs.
        removeEmptyView()
        chatFeedAdapter?.clearItems()
        chatFeedAdapter?.removeLoader()

//        get new data
        context?.let { ctx ->
            ChatFeedManager.fetchChatFeed(ctx, {numRequests, isMore, conversations ->

                val bundle = Bundle()
                bundle.putInt("num_requests", numRequests)
                bundle.putInt("num_conversations", conversations.size)
                Analytics.logEvent("CHAT_FEED_FETCH_SUCCESS", bundle)

                // Clears again right before adding, so the list holds only the fetched result even
                // if listener updates added items while the request was in flight.
                chatFeedAdapter?.clearItems()
                chatFeedAdapter?.addItems(numRequests, isMore, conversations)
                setRefreshing(false)
                loaderView?.cancel()
                // The empty state needs both counts at zero; for example 0 requests with 3
                // conversations still shows the list.
                if(numRequests == 0 && conversations.isEmpty()) {
                    addEmptyView()
                }
                else removeEmptyView()
            }, { errorDomain: String, errorMessage: String, code: Int ->
                BrinetiaErrorDialog.createBrinetiaErrorDialog(context, errorDomain, errorMessage, code)
                // On failure the list stays cleared and the empty view stays hidden, since it was
                // removed at the start of the fetch.
                loaderView?.cancel()
                setRefreshing(false)
            })
        }
    }

    /**
     * The timer's refresh shows no loader and clears nothing first; replaceItems swaps the
     * contents in place. It can hide the empty view but never shows it, and failures are ignored
     * so a failing network does not raise a dialog every interval.
     */
    private fun fetchChatFeedForRefresh() {
        context?.let { ctx ->
            ChatFeedManager.fetchChatFeedForRefresh(ctx, {numRequests, isMore, conversations ->

                //            log events
                val bundle = Bundle()
                bundle.putInt("num_requests", numRequests)
                bundle.putInt("num_conversations", conversations.size)
                Analytics.logEvent("CHAT_FEED_REFRESH_SUCCESS", bundle)

                chatFeedAdapter?.replaceItems(numRequests, isMore, conversations)
                if(numRequests > 0 || conversations.isNotEmpty()) removeEmptyView()
            }, { _: String, _: String, _: Int ->
                //           We don't handle failure here
            })
        }
    }

    /**
     * Pull-to-refresh uses the full fetch, whose success and error callbacks both call
     * setRefreshing(false) to end the spinner.
     */
    private fun initRefreshController() {
        setOnRefreshListener {
            Analytics.logEvent("SWIPE_REFRESH_CHAT_FEED")
            fetchChatFeed()
        }

        setColorSchemeColors(context.getAttrColor(R.attr.colorAccent))
    }

    /**
     * Renders the manager's cached state with no network call; the request count passed is
     * chatRequests.size, not the list itself.
     */
    private fun initializeExistingFeed() {
        chatFeedAdapter?.clearItems()
        chatFeedAdapter?.addItems(ChatFeedManager.chatRequests.size, ChatFeedManager.isMoreChatRequests, ChatFeedManager.conversations)
        if(ChatFeedManager.chatRequests.isEmpty() && ChatFeedManager.conversations.isEmpty()) addEmptyView()
        else removeEmptyView()
    }

    private fun initializeFriendsButton() {
        findViewById<View>(R.id.friend_button).setOnClickListener {
            UserManager.promptSignupWall(context, "GUEST_CONVERT_CHAT") {
                Analytics.logEvent("ADD_CHAT_TO_SEARCH", context)
                // Runs inside the callback given to promptSignupWall, after the guest conversion
                // prompt.
                context.startActivity(Intent(context, UserSearchActivity::class.java))
                (context as? Activity)?.overridePendingTransition(R.anim.slide_from_top_bar, R.anim.nothing)
            }
        }
    }

    private fun initializeSearchBar() {
        // The search bar sits inside the empty view, so this must run after emptyView is assigned
        // in onCreate; with no empty view nothing is wired.
        emptyView?.findViewById<View>(R.id.search_bar)?.setOnClickListener {
            ChatHeaderHolder.searchBarClick(it.context)
        }
    }


    ///////////////////////////////////////////
/** Chat View Updates **/
    ///////////////////////////////////////////
    private fun addEmptyView() {
        emptyView?.visibility = View.VISIBLE
        // The header is bound to a fresh ChatHeader each time the empty state appears.
        emptyHeader?.onBind(Conversation.ChatHeader())

        // The image and text are hidden whenever UltraRoomManager has any active room.
        emptyImage?.visibility = if (UltraRoomManager.activeRooms.isEmpty()) View.VISIBLE else View.GONE
        emptyText?.visibility = if (UltraRoomManager.activeRooms.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun removeEmptyView() {
        emptyView?.visibility = View.GONE
    }

    ///////////////////////////////////////////
/** Chat Feed Listeners **/
    ///////////////////////////////////////////
    private fun addChatListeners() {
        // Each callback posts its work to the main looper, so adapter and tab updates run on the
        // UI thread whatever thread the managers call from.
        ChatFeedManager.setConversationChangedListener { conversation  ->
            Handler(Looper.getMainLooper()).post {
                chatFeedAdapter?.replaceConversation(conversation)
                (context as? MainActivity)?.refreshTabs()
            }
        }

        ChatFeedManager.setChatRequestAddedListener{ num, isMore ->
            Handler(Looper.getMainLooper()).post {
                // A new chat request means the list is no longer empty.
                removeEmptyView()
                chatFeedAdapter?.replaceChatRequest(num, isMore, true)
            }
        }

        UltraRoomManager.setGameRoomListener { gameRoom ->
            Handler(Looper.getMainLooper()).post {
                chatFeedAdapter?.updateGameRoom(gameRoom)
                (context as? MainActivity)?.refreshTabs()
            }
        }

        // Adds and removes both rebuild all rooms; only the remove listener is cleared in onPause,
        // so the others stay registered.
        UltraRoomManager.setGameRoomRemoveListener { _ ->
            Handler(Looper.getMainLooper()).post {
                chatFeedAdapter?.updateGameRooms()
            }
        }

        UltraRoomManager.setGameRoomAddListener { _ ->
            Handler(Looper.getMainLooper()).post {
                chatFeedAdapter?.updateGameRooms()
            }
        }
    }


    ///////////////////////////////////////////
    /** Main View Implementation **/
    ///////////////////////////////////////////
    override fun onCreate() {
        recyclerView = findViewById(R.id.chat_scroll)
        chatFeedAdapter = ChatFeedAdapter(recyclerView)
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = chatFeedAdapter
        //            initialize scroll state if we came back here
        RedesignedMainHelper.chatScrollState?.let {
            // The position saved in onDestroy is restored once, then cleared so a later fresh
            // create starts at the top.
            recyclerView?.layoutManager?.onRestoreInstanceState(it)
        }
        RedesignedMainHelper.chatScrollState = null


        // fetchConversations returns true when it starts a request; only then is the event logged
        // and a loader row appended, and each of the three callbacks removes that row again.
        recyclerView?.getMoreItems = {
            ChatFeedManager.fetchConversations(this.context, { newConversations ->

                val bundle = Bundle()
                bundle.putInt("num_conversations", newConversations.size)
                Analytics.logEvent("MORE_CONVERSATIONS_FETCH_SUCCESS", bundle)

                loaderView?.cancel()
                chatFeedAdapter?.addConversations(newConversations)
                chatFeedAdapter?.removeLoader()
                if(newConversations.isNotEmpty()) removeEmptyView()
            }, {
                loaderView?.cancel()
                chatFeedAdapter?.removeLoader()
            }, { errorDomain: String, errorMessage: String, code: Int ->
                BrinetiaErrorDialog.createBrinetiaErrorDialog(context, errorDomain, errorMessage, code)
                loaderView?.cancel()
                chatFeedAdapter?.removeLoader()
            }).also {
                if(it) {
                    Analytics.logEvent("MORE_CONVERSATIONS_FETCHED")
                    chatFeedAdapter?.addLoader(ChatFeedLoader())
                }
            }
        }

//        initialize empty view
        emptyView = findViewById(R.id.empty_holder)
        emptyView?.let {
            emptyImage = findViewById(R.id.empty_chat_image)
            emptyText = findViewById(R.id.empty_chat_text)
            emptyHeader = ChatHeaderHolder(it.findViewById(R.id.friends_header))
        }

        initializeFriendsButton()
        initializeSearchBar()

        // Kept hidden until data decides; addEmptyView is called only from the fetch or cache
        // paths below.
        removeEmptyView()

        initRefreshController()

        loaderView = findViewById(R.id.loader)
        // originalFetch selects the cached render; otherwise the first load runs with the loader
        // visible.
        if(ChatFeedManager.originalFetch) initializeExistingFeed()
        else {
            loaderView?.show()
            fetchChatFeed()
        }
    }

    override fun onDestroy() {
        // Saved here and restored by the next onCreate.
        val scrollState = recyclerView?.layoutManager?.onSaveInstanceState()
        RedesignedMainHelper.chatScrollState = scrollState
    }

    override fun onPause() {
        // Stops the periodic refresh; the task is recreated in onResume.
        mTimerTask?.cancel()
        ChatFeedManager.updateChatCheck()

        //unhook the game room remove listener
        UltraRoomManager.setGameRoomRemoveListener(null)
    }

    override fun onResume() {
        // forceRefresh takes the full, loader-backed fetch; otherwise the list is rebuilt from the
        // manager's current data.
        if(ChatFeedManager.forceRefresh) {
            loaderView?.show()
            fetchChatFeed()
        }
        else {
            if (ChatFeedManager.chatRequests.isEmpty() && ChatFeedManager.conversations.isEmpty()) {
//                only show the empty state when no fetch is in progress
                if (!ChatFeedManager.currentlyFetching) {
                    chatFeedAdapter?.clearItems()
                    addEmptyView()
                }
            } else {
                removeEmptyView()
                chatFeedAdapter?.clearItems()
                // The manager's conversations are sorted before being re-added to the adapter.
                ChatFeedManager.sortConversations()
                chatFeedAdapter?.addItems(
                    ChatFeedManager.chatRequests.size,
                    ChatFeedManager.isMoreChatRequests,
                    ChatFeedManager.conversations
                )
            }
        }
        // Rooms are refreshed on every resume, whichever branch ran above.
        emptyHeader?.refreshRooms()
        //refresh the game rooms
        chatFeedAdapter?.updateGameRooms()

//       re-register the chat and game room listeners
        addChatListeners()
        // Called on both pause and resume.
        ChatFeedManager.updateChatCheck()

        // Cancelling first keeps repeated resumes from stacking parallel refresh tasks; a
        // cancelled TimerTask cannot be rescheduled, so a new object is built each time.
        mTimerTask?.cancel()
        val task = object : TimerTask() {
            override fun run() {
                // TimerTask.run executes on the Timer's background thread, so the refresh is
                // posted to the main looper because it touches the adapter and views.
                Handler(Looper.getMainLooper()).post {
                    fetchChatFeedForRefresh()
                }
            }
        }
        mTimerTask = task
        // Fixed-rate scheduling aims at a 30-second cadence, running late executions in quick
        // succession when the thread is delayed.
        mTimer.scheduleAtFixedRate(task, REFRESH_DELAY, REFRESH_DELAY)
    }
}
