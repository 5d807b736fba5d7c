/*
 * Swaps the single content view inside the activity's R.id.main container between the main pages,
 * and keeps a stack of earlier page ids for back navigation. setPage maps a page id to a layout,
 * tears down the old view, inflates and attaches the new one, then runs it through onCreate and
 * onResume. goBack pops the stack and calls setPage without pushing again. getPage reads the id
 * back from the current view's type, so both when blocks must agree on ids. Lifecycle calls go to
 * whichever view is current, and each resume re-registers the tab-refresh listeners.
 */
package com.brinetia.brinetia.main

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.brinetia.brinetia.R
import com.brinetia.brinetia.bonus.BonusUnitsView
import com.brinetia.brinetia.bonus.invite.InviteView
import com.brinetia.brinetia.chatfeed.ChatFeedManager
import com.brinetia.brinetia.chatfeed.ChatFeedView
import com.brinetia.brinetia.dialogs.DialogManager
import com.brinetia.brinetia.game.search.views.SearchGamesView
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.mixlist.GamesView
import com.brinetia.brinetia.profile.ProfileView
import com.brinetia.brinetia.reward.RewardsView
import com.brinetia.brinetia.views.TouchCaptureConstraintLayout

class MainViewSwitcher: MainView {
    /**
     * Page ids pushed by setPage before each forward switch; the top entry is the page goBack
     * returns to.
     */
    private val pageStack = ArrayList<Int>()
    var currentView : MainView? = null

    private fun updateChatTab() {
        // Skipped while the chat feed is showing. Otherwise it registers chat and game room
        // listeners that post refreshTabs to the main looper, so tab updates run on the UI thread
        // whatever thread fires the callback. activity is null when the current view's context is
        // not a MainActivity, and then each refresh does nothing.
        if (currentView is ChatFeedView) return
        val activity = (currentView as? View)?.context as? MainActivity
        ChatFeedManager.setConversationChangedListener {
            Handler(Looper.getMainLooper()).post { activity?.refreshTabs() }
        }
        ChatFeedManager.setChatRequestAddedListener { newUnreadCount, newRequestCount ->
            Handler(Looper.getMainLooper()).post { activity?.refreshTabs() }
        }

        UltraRoomManager.setGameRoomListener(callback = {
            Handler(Looper.getMainLooper()).post {
                activity?.refreshTabs()
            }
        })

        UltraRoomManager.setGameRoomAddListener(callback = {
            Handler(Looper.getMainLooper()).post {
                activity?.refreshTabs()
            }
        })
    }

    /**
     * Expects a non-empty stack; on an empty one the index is -1 and the lookup throws.
     */
    fun getLastPage() = pageStack[pageStack.lastIndex]

    // Page ids: 0 games, 2 rewards, 3 invite, 5 chat, 6 profile, 7 bonus, 9 search
    fun getPage(): Int {
        return when(currentView) {
            null -> -1
            is ProfileView -> 6
            is InviteView -> 3
            is BonusUnitsView -> 7
            is RewardsView -> 2
            is ChatFeedView -> 5
            is GamesView -> 0
            is SearchGamesView -> 9
            else -> -1
        }
    }

    /**
     * Example: on games (0), setPage(activity, 5) leaves the stack as [0]. goBack then removes 0
     * and shows games with addToPageStack false, which leaves the stack empty, so the next call
     * returns false.
     */
    fun goBack(activity: MainActivity): Boolean {
        if(pageStack.isEmpty()) return false

        val index = pageStack.lastIndex
        val lastPage = pageStack.removeAt(index)
        setPage(activity, lastPage, true, false)
        return true
    }

    override fun onCreate() {
        currentView?.onCreate()
    }

    override fun onDestroy() {
        currentView?.onDestroy()
    }

    override fun onPause() {
        currentView?.onPause()
    }

    override fun onResume() {
        currentView?.onResume()
        updateChatTab()
    }

    override fun scrollToTop() {
        super.scrollToTop()
    }

    fun setPage(activity: MainActivity, newPage: Int) {
        setPage(
            activity,
            newPage,
            true,
            true
        )
    }
    fun setPage(activity: MainActivity, page: Int, useScrollState: Boolean, addToPageStack: Boolean) {
        // Reselecting the current page rebuilds nothing; with useScrollState false it only scrolls
        // the view to the top.
        if(getPage() == page){
            if(!useScrollState){
                currentView?.scrollToTop()
            }
            return
        }
        // Unknown ids return here, before the current view is touched or the stack changes.
        val layoutId = when(page) {
            0 -> R.layout.fragment_games
            7 -> R.layout.fragment_bonus
            2 -> R.layout.fragment_rewards
            6 -> R.layout.activity_profile
            3 -> R.layout.activity_invite
            5 -> R.layout.fragment_chat_feed
            9 -> R.layout.fragment_game_search
            else -> return
        }
        currentView?.onPause()
        currentView?.onDestroy()
        // getPage still reads the old view at this point, so the page being left is pushed, or -1
        // if nothing was shown yet.
        if(addToPageStack){
            pageStack.add(getPage())
        }

        val mainView = activity.findViewById<ConstraintLayout>(R.id.main)
        mainView.removeAllViews()
        val inflater = LayoutInflater.from(activity)
        // Inflated without attaching so it can be added once the container is cleared; a root that
        // is not a MainView leaves currentView null.
        this.currentView = inflater.inflate(layoutId, mainView, false) as? MainView
        (currentView as? TouchCaptureConstraintLayout)?.setTouchCaptureEnabled(false)
        mainView.addView(
            currentView as View,
        )
        mainView.invalidate()
        // The view gets its scroll state before onCreate and onResume run.
        currentView?.setUseScrollState(useScrollState)
        currentView?.onCreate()
        currentView?.onResume()
        updateChatTab()
        // Dialogs are shown only after the new page is in place.
        DialogManager.showDialogs(activity)
    }

    override fun setUseScrollState(useScrollState: Boolean) {
        super.setUseScrollState(useScrollState)
    }

    /**
     * Re-runs onResume only when the bonus page is showing; on any other page nothing happens.
     */
    fun updateBonus() {
        (currentView as? BonusUnitsView)?.onResume()
    }

    fun updateGames() {
        (currentView as? GamesView)?.updateGames()
    }
}
