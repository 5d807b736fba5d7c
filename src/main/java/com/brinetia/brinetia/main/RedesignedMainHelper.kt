/*
 * Runs the main screen's tab bar and top bar for MainActivity, while a MainViewSwitcher shows the
 * page content. Page numbers map to a tab view, a dim icon and a lit icon through matching when
 * blocks. goToPage, goToPageAtTop and goBack first call switchTab to restyle the old and new tabs,
 * then ask the switcher to change page. setUpActionBar must run before tab clicks or top bar calls
 * have any effect, because it finds the top bar and wires each tab's click listener. Lifecycle
 * calls go to the switcher, and a delayed top bar minimize is scheduled on pause and cancelled on
 * resume.
 */
package com.brinetia.brinetia.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.TextViewCompat
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.badges.GameBadgesManager
import com.brinetia.brinetia.chatfeed.ChatFeedManager
import com.brinetia.brinetia.contests.ContestCompleteActivity
import com.brinetia.brinetia.contests.ContestManager
import com.brinetia.brinetia.extensions.getResourceId
import com.brinetia.brinetia.game.search.managers.SearchGamesManager
import com.brinetia.brinetia.game.search.views.SearchGamesView
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatusManager
import com.brinetia.brinetia.profile.ProfileView
import com.brinetia.brinetia.reward.RewardsView
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.userbadges.UserBadgeManager
import com.brinetia.brinetia.utils.FeatureManager

/**
 * [MainHelper] for the redesigned [MainActivity] layout
 */
class RedesignedMainHelper(val activity: MainActivity) : MainHelper {

    /**
     * These live in the companion object, so they are shared by every helper instance and survive
     * a new MainActivity instance.
     */
    companion object {
        /** Saved position of the Games view */
        var gamesScrollState: Parcelable? = null

        /** Saved position of the KP view */
        var kpScrollState: Parcelable? = null

        /** Saved position of the Chat view */
        var chatScrollState: Parcelable? = null

        /** Saved position of the Bonus view */
        var bonusScrollState: Parcelable? = null

        var rewardsScrollState: Parcelable? = null

        /**
         * Delay in milliseconds after onPause before the top bar is minimized.
         */
        private const val MINIMIZE_WAIT: Long = 3000
        /**
         * Opacity for inactive tab titles; switchTab sets the active title to 1.
         */
        private const val HALF_ALPHA = 0.5f
    }

    /**
     * Holds the current page, the last page and the page views, so page queries and back
     * navigation read from it.
     */
    private val mViewSwitcher = MainViewSwitcher()
    /**
     * Built on the constructing thread's looper and used only for the delayed minimize.
     */
    private val mHandler = Handler()
    /**
     * Stays null until setUpActionBar looks up R.id.top_container; every use is a safe call or a
     * null check, so top bar work before then is skipped.
     */
    private var mTopBar: RedesignedTopBar? = null

    init {
        mViewSwitcher.onCreate()
    }

    /**
     * Theme attribute for a page's inactive icon; pages 3 and 7 share the bonus icon, chat asks
     * MainActivity with true, and unknown pages give 0.
     */
    @AttrRes
    private fun getDimIcon(page: Int): Int = when (page) {
        0 -> R.attr.icon_games_dim
        2 -> R.attr.icon_shop_dim
        3, 7 -> R.attr.icon_bonus_dim
        5 -> MainActivity.getChatButton(true)
        6 -> R.attr.icon_profile_dim
        9 -> R.attr.icon_search_dim
        else -> 0
    }

    /**
     * Lit counterpart of getDimIcon; chat uses getChatButton's default argument.
     */
    @AttrRes
    private fun getIcon(page: Int): Int = when (page) {
        0 -> R.attr.icon_games
        2 -> R.attr.icon_shop
        3, 7 -> R.attr.icon_bonus
        5 -> MainActivity.getChatButton()
        6 -> R.attr.icon_profile
        9 -> R.attr.icon_search
        else -> 0
    }

    /**
     * Pages without a tab return null before any view lookup, so page -1 or 4 yields null and
     * callers must allow for it.
     */
    private fun getTabView(activity: MainActivity, page: Int): ConstraintLayout? {
        @IdRes val id: Int = when (page) {
            0 -> R.id.games_tab
            2 -> R.id.shop_tab
            3, 7 -> R.id.bonus_tab
            5 -> R.id.chat_feed_tab
            6 -> R.id.profile_tab
            9 -> R.id.search_tab
            else -> return null
        }

        return activity.findViewById(id)
    }

    /**
     * Does nothing if the tab is missing; otherwise it wires the click, which logs the page and
     * then calls goToPage, and starts the tab dimmed until switchTab lights it.
     */
    private fun setUpTab(activity: MainActivity, @StringRes stringId: Int, page: Int) {
        val tab: ConstraintLayout = getTabView(activity, page) ?: return

        tab.apply {
            val shrink = findViewById<ConstraintLayout>(R.id.shrink)
            val title = findViewById<TextView>(R.id.title)
            val image = findViewById<ImageView>(R.id.image)

            shrink.setOnClickListener {
                val bundle = Bundle()
                bundle.putInt("PAGE", page)
                Analytics.logEvent("REDESIGN_TAB_CLICK", bundle)

                goToPage(page)
            }

            title.text = context.getString(stringId)
            title.alpha = HALF_ALPHA
            // Autosizes the title from 5 to 14 in steps of 1, with unit 1 being
            // TypedValue.COMPLEX_UNIT_DIP.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(title, 5, 14, 1, 1)

            image.setImageResource(activity.getResourceId(getDimIcon(page)))
        }
    }

    /**
     * Returns early on the same page so the tab isn't dimmed then relit; safe calls skip pages
     * without tabs, so switching from -1 only lights the next tab.
     */
    private fun switchTab(activity: MainActivity, lastPage: Int, nextPage: Int) {
        if (lastPage == nextPage) {
            return
        }

        val lastView = getTabView(activity, lastPage)
        val nextView = getTabView(activity, nextPage)
        val lastIcon = lastView?.findViewById<ImageView>(R.id.image)
        val nextIcon = nextView?.findViewById<ImageView>(R.id.image)
        val lastTitle = lastView?.findViewById<TextView>(R.id.title)
        val nextTitle = nextView?.findViewById<TextView>(R.id.title)

        // Leaving the chat page (5) calls updateChatCheck.
        if (lastPage == 5) {
            ChatFeedManager.updateChatCheck()
        }

        lastIcon?.setImageResource(activity.getResourceId(getDimIcon(lastPage)))
        nextIcon?.setImageResource(activity.getResourceId(getIcon(nextPage)))
        lastTitle?.alpha = HALF_ALPHA
        nextTitle?.alpha = 1f
    }

    /**
     * Forwarded only when the profile page view is showing; otherwise ignored.
     */
    fun addFollower() {
        val current = mViewSwitcher.currentView ?: return

        if (current is ProfileView) {
            current.addFollower()
        }
    }

    /**
     * Chains five tabs left to right. With search enabled, search takes bonus's place and chat
     * moves to fourth. Cloning first keeps the container's other constraints, and tabs outside the
     * list keep their cloned visibility.
     */
    fun buildTabConstraints(container: ConstraintLayout): ConstraintSet {
        val tabs = if (SearchGamesManager.usingTab()) {
            listOf(R.id.games_tab,
                    R.id.search_tab,
                    R.id.shop_tab,
                    R.id.chat_feed_tab,
                    R.id.profile_tab)
        } else {
            listOf(R.id.games_tab,
                    R.id.chat_feed_tab,
                    R.id.shop_tab,
                    R.id.bonus_tab,
                    R.id.profile_tab)
        }

        val tabSet = ConstraintSet()
        tabSet.clone(container)

        for ((index, tab) in tabs.withIndex()) {
            // Connect with end of before tab
            if (index > 0) {
                tabSet.connect(tabs[index - 1], ConstraintSet.END, tab, ConstraintSet.START, 0)
            }

            // Connect with start of after tab
            if (index < tabs.size - 1) {
                tabSet.connect(tabs[index + 1], ConstraintSet.START, tab, ConstraintSet.END, 0)
            }

            tabSet.setVisibility(tab, ConstraintSet.VISIBLE)
        }

        return tabSet
    }

    /**
     * No-op before setUpActionBar sets mTopBar.
     */
    fun forceDropDown(buttonType: Int) {
        mTopBar?.clickButton(buttonType)
    }

    fun getPage(): Int = mViewSwitcher.getPage()

    /**
     * The safe cast gives null whenever another page is showing.
     */
    fun getRewardsView(): RewardsView? {
        return mViewSwitcher.currentView as? RewardsView
    }

    fun getSearchGamesView(): SearchGamesView? {
        return mViewSwitcher.currentView as? SearchGamesView
    }

    /**
     * A minimize that succeeds consumes the back press. Otherwise the switcher's result is
     * returned only when a last page exists (at least 0) and the activity lets the current tab be
     * left, with tab styles switched before the page changes. False means neither happened.
     */
    fun goBack(): Boolean {
        val minimized = mTopBar?.minimize()
        if (minimized == true) {
            return true
        }

        val currentPage = getPage()
        val lastPage = mViewSwitcher.getLastPage()

        if (lastPage >= 0 && activity.canSwitchTab(currentPage)) {
            switchTab(activity, currentPage, lastPage)
            return mViewSwitcher.goBack(activity)
        }

        return false
    }

    /**
     * The current page is read before setPage because switchTab needs the page being left.
     */
    override fun goToPage(page: Int) {
        val currentPage = getPage()
        switchTab(activity, currentPage, page)
        mViewSwitcher.setPage(activity, page)
    }

    /**
     * Differs from goToPage only in the extra false and true passed to setPage.
     */
    fun goToPageAtTop(page: Int) {
        val currentPage = getPage()
        switchTab(activity, currentPage, page)
        mViewSwitcher.setPage(activity, page, false, true)
    }

    /**
     * Page numbers here are compared directly with the switcher's current page.
     * Unlisted pages are false.
     */
    override fun isPage(page: Int): Boolean {
        // While page 9 or 3 is showing, asking for that page still gives false.
        return when (page) {
            0 -> getPage() == 0
            2 -> getPage() == 2
            5 -> getPage() == 5
            6 -> getPage() == 6
            7 -> getPage() == 7
            else -> false
        }
    }

    /**
     * Shows page 0, then inflates the top bar layout straight into its holder; the new bar isn't
     * referenced until setUpActionBar finds it.
     */
    override fun onCreate() {
        mViewSwitcher.onCreate()
        mViewSwitcher.setPage(activity, 0)

        val topBarContainer = activity.findViewById<ViewGroup>(R.id.top_bar_holder)
        LayoutInflater
            .from(activity)
            .inflate(TopBarConfiguration.topBarLayout, topBarContainer, true)
    }

    override fun onDestroy() {
        mViewSwitcher.onDestroy()
    }

    override fun onPause() {
        mViewSwitcher.onPause()

        // The top bar minimizes 3000 ms after pausing unless onResume runs first.
        mHandler.postDelayed({
            mTopBar?.minimize()
        }, MINIMIZE_WAIT)
    }

    override fun onResume() {
        mViewSwitcher.onResume()
        // A null token removes every pending callback on this handler, which cancels the scheduled
        // minimize.
        mHandler.removeCallbacksAndMessages(null)
    }

    fun refreshTabCounts(activity: MainActivity) {
        // Nothing is refreshed without a local user.
        val user: User = UserManager.localUser() ?: return
        val currentStreak = UserBadgeManager.getCurrentStreak(user, false)

        // Daily play is refetched when there is no top bar yet, the shown streak differs from the
        // current one, or the badge manager reports a needed update or restored streak. Its
        // success callback rebuilds the item and, if the flag is on, shows the buy-back offer.
        if (
            mTopBar == null ||
            currentStreak != mTopBar!!.getCurrentDailyPlayStreak() ||
            UserBadgeManager.needsUpdating() ||
            UserBadgeManager.streakRestored()
        ) {
            UserBadgeManager.getDailyPlay(activity, {
                // Update daily play badge
                mTopBar?.setUpDailyPlayItem(activity, user)

                if (FeatureManager.checkEnabled("daily_play_restore")) {
                    UserBadgeManager.showDailyPlayBuyBack(activity)
                }
            }, null)
        }

        // Game badge counts are fetched only when the manager says they are stale, and the badges
        // item is rebuilt on success.
        if (GameBadgesManager.needsUpdating(user)) {
            GameBadgesManager.getUserBadgeCount(activity, user, {
                // Update game badges button
                mTopBar?.setUpBadgesItem(activity, user)
            }, null)
        }

        // With the loyalty feature on, the image for the current level is compared with the one
        // the top bar shows, and a fetch runs only when they differ or there is no top bar.
        if (FeatureManager.checkEnabled("loyalty_status")) {
            val currentLoyaltyStatusLevel =
                    LoyaltyStatusManager.getCurrentLoyaltyStatusLevel(user, false)

            val currentLoyaltyStatusImage =
                    TopBarConfiguration.getLoyaltyStatusImage(currentLoyaltyStatusLevel)

            if (mTopBar == null ||
                currentLoyaltyStatusImage != mTopBar!!.getCurrentLoyaltyStatusImage()) {
                // Update loyalty status level image
                LoyaltyStatusManager.getLoyaltyStatus(activity, { _ ->
                    mTopBar?.setUpLoyaltyStatusItem(activity, user)
                }, null)
            }
        }
    }

    /**
     * Only the chat icon is refreshed: it uses getChatButton(true) while another page shows and
     * false on page 5.
     */
    override fun refreshTabs(activity: MainActivity) {
        val chatTab: ConstraintLayout = activity.findViewById(R.id.chat_feed_tab)
        val chatIcon = chatTab.findViewById<ImageView>(R.id.image)
        chatIcon.setImageResource(activity.getResourceId(
                MainActivity.getChatButton(getPage() != 5)))
    }

    /**
     * All six tabs are set up, including both search and bonus, though buildTabConstraints lays
     * out five. switchTab from -1 then lights games without dimming anything.
     */
    override fun setUpActionBar(activity: MainActivity) {
        mTopBar = activity.findViewById(R.id.top_container)
        mTopBar?.setUpTopBar(activity)

        setUpTab(activity, R.string.tab_games, 0)
        setUpTab(activity, R.string.tab_search, 9)
        setUpTab(activity, R.string.tab_shop, 2)
        setUpTab(activity, R.string.tab_chat, 5)
        setUpTab(activity, R.string.tab_bonus, 7)
        setUpTab(activity, R.string.tab_profile, 6)

        switchTab(activity, -1, 0)
    }

    /**
     * Constraints are applied before the chat icon refresh.
     */
    override fun setUpTabs(activity: MainActivity) {
        val container: ConstraintLayout = activity.findViewById(R.id.tabs_container)
        buildTabConstraints(container).applyTo(container)

        refreshTabs(activity)
    }

    override fun updateBonus() = mViewSwitcher.updateBonus()

    fun updateContest(activity: MainActivity) {
        mTopBar?.setUpContestItem(activity)
    }

    override fun updateGames() = mViewSwitcher.updateGames()

    fun updateTopBarButtons(activity: MainActivity) {
        mTopBar?.updateButtonTexts(activity)
    }

    /**
     * The contest dialog check runs right away and doesn't wait for fetchContests, whose callback
     * only rebuilds the contest item. A non-empty id opens ContestCompleteActivity with the
     * slide-from-bottom animation.
     */
    override fun updateUser(activity: MainActivity, callback: (user: User) -> Unit) {
        mTopBar?.updateButtonTexts(activity, callback)
        ContestManager.fetchContests(activity, { _, _ ->
            updateContest(activity)
        }, null)

        val contestId = ContestManager.getContestDialog(activity)

        if (contestId.isNotEmpty()) {
            val i = Intent(activity, ContestCompleteActivity::class.java)
            i.putExtra("contest_id", contestId)
            activity.startActivity(i)

            activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
        }
    }

    /**
     * This layout has no view pager, so null is returned.
     */
    override fun getViewPager(): MainViewPager? = null
}
