/*
 * Shows a horizontally scrolling, paged list of the local user's games that have badges. onCreate
 * wires the recycler and loader and starts the first fetch, and the recycler asks for later pages
 * through setGetMoreItems. The currentlyFetching and finishedFetching flags keep a second request
 * from starting while one is running or after the list has ended. A result that arrives while the
 * view is paused is held in pendingResult and run in onResume.
 */
package com.brinetia.brinetia.badges

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.mixlist.gamelists.listholders.KeepPlayingLoader
import com.brinetia.brinetia.main.MainView
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.LoaderView

class BadgesTopBarView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), MainView {
    private val adapter: GameBadgesAdapter = GameBadgesAdapter()
    /**
     * Set when a request starts and cleared by its success or failure handler.
     */
    private var currentlyFetching : Boolean = false
    /**
     * Once true, no more pages are requested; it is set by a short or untitled first page, or by
     * any empty page.
     */
    private var finishedFetching : Boolean = false
    // Horizontal layout manager whose scrolling can be switched off
    private var layoutManager = object : LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
        private var scrollEnabled = true

        fun setScrollEnabled(enabled: Boolean) {
            scrollEnabled = enabled
        }

        override fun canScrollHorizontally(): Boolean = scrollEnabled && super.canScrollHorizontally()
    }
    private var loaderView : LoaderView? = null
    private var onFailure : ((String, String, Int) -> Unit)? = null
    private var onSuccess : ((MutableList<Game>) -> Unit)? = null
    private var recyclerView : PaginatedRecycler? = null
    private var paused : Boolean = false
    /**
     * Only the most recent deferred result is kept, and it runs once on resume.
     */
    private var pendingResult : (() -> Unit)? = null

    override fun onCreate() {
        (UserManager.localUser())?.let {
            if (it.numBadges == 0)
                findViewById<TextView>(R.id.game_badges_description).text = context.getString(R.string.game_badges_description_empty)
        }
        recyclerView = findViewById(R.id.game_badges_scroll)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter
        recyclerView?.setAllowFetchOnTouch(true)
        // Every fetch after the first passes false, so it appends an in-list loader instead of
        // showing the full loader view.
        recyclerView?.setGetMoreItems { loadBadgeInstalls(false) }
        loaderView = findViewById(R.id.loader)
        loadBadgeInstalls(true)
    }

    private fun loadBadgeInstalls(firstFetch: Boolean) {
        if (currentlyFetching || finishedFetching) return

        val onSuccess: (MutableList<Game>) -> Unit = {
            if (firstFetch) {
                loaderView?.cancel()
                // Pad to three entries and stop paging when the first page is short or has an untitled game
                if (it.size < 3 || it.any { item -> item.title == "" }) {
                    // For example, two games add one placeholder Game. Five games with one
                    // untitled game give an empty range and add nothing, but scrolling is still
                    // turned off and paging stops.
                    for (i in 0 until (3 - it.size))
                        it.add(Game())
                    layoutManager.setScrollEnabled(false)
                    finishedFetching = true
                }
                val eventData = Bundle()
                (UserManager.localUser())?.let {
                    eventData.putInt("USER_BADGES_COMPLETED", it.numCompleted)
                    eventData.putInt("USER_TOTAL_BADGES", it.numBadges)
                    Analytics.logEvent("GAME_BADGE_DROP_DOWN_SUCCESS", eventData)
                }
            } else
                adapter.removeLoader()

            adapter.addGames(it)
            val eventData = Bundle()
            eventData.putInt("NUM_GAMES", adapter.itemCount)
            Analytics.logEvent("GAME_BADGE_PAGING_SUCCESS", eventData)
            currentlyFetching = false
            if (it.isEmpty())
                finishedFetching = true
        }
        // Shows an error dialog and removes whichever loading indicator this fetch used. It leaves
        // finishedFetching false, so a later request can try again.
        val onFailure = { errDomain: String, errMessage: String, errCode: Int ->
            BrinetiaErrorDialog.createBrinetiaErrorDialog(this.context, errDomain, errMessage, errCode)
            if (firstFetch) loaderView?.cancel() else adapter.removeLoader()
            currentlyFetching = false
        }

        if (currentlyFetching || finishedFetching) return

        currentlyFetching = true
        if (firstFetch)
            loaderView?.show()
        else
            adapter.addLoader(KeepPlayingLoader())
        // The paused check runs when the callback fires, not when the request is made, so a result
        // arriving after onPause is deferred.
        GameBadgesManager.fetchGameBadgeInstalls(context, firstFetch,
            { games -> if (paused) pendingResult = { onSuccess(games) } else onSuccess(games) },
            { errDomain, errMessage, errCode -> if (paused) pendingResult = { onFailure(errDomain, errMessage, errCode) } else onFailure(errDomain, errMessage, errCode) })
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        paused = true
        onSuccess = null
        onFailure = null
    }

    override fun onResume() {
        super.onResume()
        paused = false
        // pendingResult is cleared before the call, so a handler that triggers another fetch
        // cannot replay the same result.
        pendingResult?.let {
            pendingResult = null
            it()
        }
    }
}
