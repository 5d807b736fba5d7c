/*
 * Shows the user's games in a pull-to-refresh RecyclerView and rebuilds the screen's boost banner,
 * search button and shortcuts whenever game data arrives. In onCreate a feature flag picks one of
 * two adapters: the older GamesAdapter (fetched with fetchGamesOld and paged by
 * addMixlistPaginator) or the newer GameListAdapter (fetched with fetchGamesNew). Pull-to-refresh,
 * a first load with no cached games, and updateGames once its 15-minute window has passed all go
 * through fetchGames, which clears the lists and stamps lastRefresh before fetching. onDestroy
 * cancels the campaign countdown and stores scroll states in RedesignedMainHelper, and the next
 * onCreate restores them.
 */
package com.brinetia.brinetia.mixlist

import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.bonus.invite.InviteManager
import com.brinetia.brinetia.bonus.invite.InviteSpecialBottomSheet
import com.brinetia.brinetia.campaigns.CampaignManager
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.fraud.FraudUtils
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.game.search.managers.SearchGamesManager
import com.brinetia.brinetia.game.search.views.SearchGamesActivity
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.main.MainView
import com.brinetia.brinetia.main.RedesignedMainHelper
import com.brinetia.brinetia.mixlist.gamelists.GameListAdapter
import com.brinetia.brinetia.mixlist.gamelists.listholders.KeepPlayingLoader
import com.brinetia.brinetia.shortcuts.GameShortcutManager
import com.brinetia.brinetia.stringutils.CountDownFactory
import com.brinetia.brinetia.timeplay.launchGame
import com.brinetia.brinetia.tutorial.TutorialOverlay
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.utils.Timer
import com.brinetia.brinetia.views.LoaderView
import com.brinetia.brinetia.views.NoAlphaShrinkableConstraintLayout
import com.brinetia.brinetia.views.TouchCaptureConstraintLayout
import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler
import java.util.Date

/**
 * The host drives the screen through the MainView hooks. onCreate sets exactly one of gamesAdapter
 * or gameListAdapter, and later code uses null checks on these fields to tell which list mode is
 * active.
 */
class GamesView(context: Context, attrs: AttributeSet) : TouchCaptureConstraintLayout(context, attrs), MainView {

    companion object {
        /**
         * Assigned to the loader view's delay in onCreate, in milliseconds.
         */
        private const val LOADER_DELAY = 1000L

        /**
         * 1000 × 60 × 15 = 900,000 ms, the minimum age of lastRefresh before updateGames fetches
         * again.
         */
        private const val FIFTEEN_MINUTES_IN_MS = 1000L * 60 * 15

        /**
         * In dp and converted to pixels in addEmptyView; at a density of 2.0 it becomes a top
         * margin of 80 px or -80 px.
         */
        private const val BELOW_KEEP_PLAYING = 40
    }

    private var firstLoad = true
    private var swipeContainer: SwipeRefreshLayout? = null
    private var recyclerView: SmoothPaginatedRecycler? = null
    private var gamesAdapter: GamesAdapter? = null
    private var gameListAdapter: GameListAdapter? = null
    /**
     * Stays null until fetchGames first runs, so updateGames always fetches before that.
     */
    private var lastRefresh: Date? = null
    private var loaderView: LoaderView? = null
    /**
     * Only one countdown should write to the boost timer text, so it is cancelled before being
     * replaced and again in onDestroy.
     */
    private var campaignTimer: CountDownTimer? = null

    /**
     * Fills in the empty-state texts and sets their vertical offset from whether the user has any
     * installs.
     */
    private fun addEmptyView() {
        val emptyView: TextView = findViewById(R.id.empty_games)
        val followUs: TextView = findViewById(R.id.follow_us)

        emptyView.text = context.getString(R.string.no_games)
        followUs.text = context.getString(R.string.follow_us)

        val layoutParams = emptyView.layoutParams as ViewGroup.MarginLayoutParams

        var marginTop = -BELOW_KEEP_PLAYING
        // With at least one install the message moves 40 dp down; with none it moves 40 dp up.
        if (GameManager.getInstance().numberOfInstalls > 0) {
            marginTop = BELOW_KEEP_PLAYING
        }

        val dp = ScreenUtils.getDensity(context)
        layoutParams.topMargin = (marginTop * dp).toInt()
        emptyView.layoutParams = layoutParams
    }

    /**
     * Installs a callback that the paginated recycler calls when it wants more items; only the
     * GamesAdapter mode installs it.
     */
    private fun addMixlistPaginator() {
        recyclerView?.getMoreItems = getMoreItems@{
            val gameManager = GameManager.getInstance()
            // With no games loaded there is nothing to extend, so no request is made.
            if (gameManager.numberOfGames == 0) {
                return@getMoreItems
            }

            val key = GameManager.getInstance().lastEvaluatedKey
            var loading = false
            // A null key means no further page is available, so the callback does nothing.
            if (key != null) {
                // The loader row goes just before the adapter's last item.
                gamesAdapter?.addLoader((gamesAdapter?.itemCount ?: 0) - 1, KeepPlayingLoader())
                loading = true
                GameManager.getInstance().getMoreInstalls(context, key, object :
                    BrinetiaCallback(context) {
                    override fun onSuccess(gs: ArrayList<*>) {
                        super.onSuccess(gs)
                        // The loader is removed before the new games are appended, so they follow
                        // the existing rows and not the placeholder.
                        gamesAdapter?.removeLoader()
                        gamesAdapter?.addAll(gs.map { it as Game })
                    }
                    // Also stops the full-screen loader and the swipe spinner, so whichever
                    // started the request stops showing progress.
                    override fun onFinal() {
                        loading = false
                        loaderView?.cancel()
                        swipeContainer?.isRefreshing = false
                        gamesAdapter?.removeLoader()
                    }
                })
            }
        }
    }

    /**
     * The button is shown only when the game_search feature is on, the tab-based search layout is
     * not in use, and at least one game is loaded.
     */
    private fun addSearchButton() {
        val usingTabLayout = SearchGamesManager.usingTab()
        if (!FeatureManager.checkEnabled("game_search") || usingTabLayout) {
            val searchButton: ViewGroup = findViewById(R.id.searchButton)
            searchButton.visibility = View.GONE
            return
        }

        val gameManager = GameManager.getInstance()
        if (gameManager.numberOfGames > 0) {
            val searchButton: ViewGroup = findViewById(R.id.searchButton)
            searchButton.visibility = View.VISIBLE
            // The same view as searchButton, looked up again with its concrete type so the click
            // listener can be attached.
            val button: NoAlphaShrinkableConstraintLayout = findViewById(R.id.searchButton)
            button.setOnClickListener {
                Analytics.logEvent("GAME_SEARCH_CIRCLE_PRESSED", context)
                context.startActivity(Intent(context, SearchGamesActivity::class.java))
            }
        } else {
            val searchButton: ViewGroup = findViewById(R.id.searchButton)
            searchButton.visibility = View.GONE
        }
    }

    /**
     * Both branches clear both adapters and reset lastRefresh, so updateGames's 15-minute window
     * restarts even when nothing is fetched.
     */
    private fun fetchGames() {
        // On an emulator no request is sent; the lists stay empty, the empty message is shown and
        // both progress indicators are stopped right away.
        if (context != null && FraudUtils.isEmulator(context)) {
            gamesAdapter?.clear(context)
            gameListAdapter?.clear(context)
            lastRefresh = Date()
            addEmptyView()
            loaderView?.cancel()
            swipeContainer?.isRefreshing = false
        } else {
            gamesAdapter?.clear(context)
            gameListAdapter?.clear(context)
            lastRefresh = Date()
            removeEmptyView()

            // onCreate sets only one adapter, so only one of the two fetch paths runs.
            if (gamesAdapter != null) {
                fetchGamesOld()
            }

            if (gameListAdapter != null) {
                fetchGamesNew()
            }
        }
    }

    /**
     * Fetches games and, on success, replaces the whole GameListAdapter with a fresh instance
     * instead of updating the old one.
     */
    private fun fetchGamesNew() {
        GameManager.getInstance().fetchGames(object : BrinetiaCallback(context) {
            override fun onSuccess(gs: ArrayList<*>) {
                // now that we have the data, we will rebuild the list
                loaderView?.cancel()
                swipeContainer?.isRefreshing = false
                // A new adapter is attached, so the recycler rebinds from scratch; the
                // gameListAdapter field now points to it.
                gameListAdapter = GameListAdapter(recyclerView)
                recyclerView?.adapter = gameListAdapter
                gameListAdapter?.addNewGames(context)
                if (TutorialOverlay.shouldShowTutorial(context)) {
                    TutorialOverlay.show(context)
                }

                addSearchButton()
                Analytics.setUserProperties(context, UserManager.localUser())

                // Boost, search button and shortcuts are set up again after each successful fetch,
                // so they follow the data that was just loaded.
                setUpBoost()

                val pinnedShortcut = FeatureManager.getFeature("pinned_shortcut")
                GameShortcutManager(context, pinnedShortcut).updateShortcuts()
            }

            override fun onFinal() {
                loaderView?.cancel()
                swipeContainer?.isRefreshing = false
            }
        })
    }

    /**
     * Fetches games and swaps them into the existing GamesAdapter together with the campaign
     * games.
     */
    private fun fetchGamesOld() {
        GameManager.getInstance().fetchGames(object : BrinetiaCallback(context) {
            override fun onSuccess(gs: ArrayList<*>) {
                loaderView?.cancel()
                swipeContainer?.isRefreshing = false
                val games = gs.map { it as Game }
                gamesAdapter?.replaceAll(context, games, CampaignManager.campaignGames)
                val gameManager = GameManager.getInstance()
                // The empty message appears only when there are neither games nor discoveries; for
                // example 0 games with 3 discoveries keeps it hidden.
                if (games.isEmpty()) {
                    if (gameManager.numberOfDiscoveries == 0) {
                        addEmptyView()
                    } else {
                        removeEmptyView()
                    }
                } else {
                    removeEmptyView()
                }

                if (TutorialOverlay.shouldShowTutorial(context)) {
                    TutorialOverlay.show(context)
                }

                addSearchButton()
                Analytics.setUserProperties(context, UserManager.localUser())

                setUpBoost()

                val pinnedShortcut = FeatureManager.getFeature("pinned_shortcut")
                GameShortcutManager(context, pinnedShortcut).updateShortcuts()
            }

            override fun onFinal() {
                loaderView?.cancel()
                swipeContainer?.isRefreshing = false
            }
        })
    }

    /**
     * A swipe calls fetchGames, which empties the lists immediately; the spinner is stopped later
     * by the fetch callbacks or by the emulator branch.
     */
    private fun initRefreshController() {
        swipeContainer?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                Analytics.logEvent("SWIPE_REFRESH_GAMES")
                fetchGames()
            }
        })

        // The spinner uses the colour of the current theme's colorAccent attribute.
        swipeContainer?.setColorSchemeColors(*intArrayOf(
            context.getAttrColor(R.attr.colorAccent)
        ))
    }

    private fun promptInviteSpecial() {
        val activity = context as? BrinetiaActivity
        // Shown only when hosted by a BrinetiaActivity; the prompt count goes up after each
        // display.
        if (activity != null && InviteManager.shouldShowSecondPrompt()) {
            InviteSpecialBottomSheet().show(activity)
            InviteManager.incrementPrompts()
        }
    }

    /**
     * Blanks the texts instead of hiding the views, so any margin set by addEmptyView stays in
     * place.
     */
    private fun removeEmptyView() {
        val emptyView: TextView = findViewById(R.id.empty_games)
        val followUs: TextView = findViewById(R.id.follow_us)
        emptyView.text = ""
        followUs.text = ""
    }

    /**
     * Shows the global campaign banner with a live countdown, or hides the banner and its shadow
     * when there is no global campaign.
     */
    private fun setUpBoost() {
        val boostLayout: View = findViewById(R.id.boost_layout)
        val boostShadow: View = findViewById(R.id.boost_shadow)

        val campaign = CampaignManager.getGlobalCampaign()
        if (campaign == null) {
            boostLayout.visibility = View.GONE
            boostShadow.visibility = View.GONE
            return
        }

        boostLayout.visibility = View.VISIBLE
        boostShadow.visibility = View.VISIBLE

        val boostTitle: TextView = findViewById(R.id.boost_title)
        val boostTimer: TextView = findViewById(R.id.boost_timer)
        val campaignInfo: TextView = findViewById(R.id.campaign_info)

        // Cancelled before a new timer is made, because setUpBoost runs again after every fetch
        // and two timers would both write to boostTimer.
        campaignTimer?.cancel()
        campaignTimer = null

        boostTitle.text = campaign.campTitle

        // Falls back to the bundled boost explanation when the campaign's own text is empty.
        val explanation = if (campaign.campExplanation.isEmpty()) {
            context.getString(R.string.boost_explanation)
        } else {
            campaign.campExplanation
        }

        campaignInfo.setOnClickListener { v ->
            SimpleDialog(v.context, "CAMPAIGN_EXPLANATION", campaign.campTitle, explanation,
                    v.context.getString(R.string.ok_button), "", null, null, null, null,
                    R.drawable.icon_lightning_bolt).show()
        }

        // Counts down campaign.timeRemaining() with the ends-in label; when it finishes, the
        // banner is hidden and the new-style list is told to rebind.
        campaignTimer = CountDownFactory.getEventTimer(context, boostTimer,
            campaign.timeRemaining(), context.getString(R.string.ends_in)) {
            boostLayout.visibility = View.GONE
            boostShadow.visibility = View.GONE
            gameListAdapter?.notifyDataSetChanged()
        }
        campaignTimer?.start()
    }

    /**
     * Called from onResume only while the tutorial should be shown; if it is already finished, the
     * overlay is dismissed and checked again after the next layout pass.
     */
    private fun tutorialOnResume() {
        if (TutorialOverlay.isTutorialFinished() || !TutorialOverlay.shouldShowTutorial(context)) {
            TutorialOverlay.dismiss()
            addOnLayoutChangeListener (object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    if (TutorialOverlay.shouldShowTutorial(context)) {
                        TutorialOverlay.show(context)
                    } else {
                        TutorialOverlay.dismiss()
                    }
                    // The listener removes itself, so the check runs once per call and not on
                    // every later layout.
                    removeOnLayoutChangeListener(this)
                }
            })
        } else {
            TutorialOverlay.show(context)
        }
    }

    /**
     * Order matters: the adapter and layout manager are set before the saved scroll state is
     * restored, because the layout manager is what applies that state.
     */
    override fun onCreate() {
        // mixlist
        recyclerView = findViewById(R.id.vertical_scroll)
        swipeContainer = findViewById(R.id.swipe_container)
        loaderView = findViewById(R.id.loader)
        loaderView?.delay = LOADER_DELAY

        if (FeatureManager.checkEnabled("game_lists")) {
            gameListAdapter = GameListAdapter(recyclerView)
            recyclerView?.adapter = gameListAdapter
        } else {
            gamesAdapter = createGamesAdapter()
            recyclerView?.adapter = gamesAdapter
            addMixlistPaginator()
        }
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL,
            false)
        if (RedesignedMainHelper.gamesScrollState != null) {
            recyclerView?.layoutManager?.onRestoreInstanceState(RedesignedMainHelper.gamesScrollState)
        }
        // Cleared after use so a saved position is restored only once.
        RedesignedMainHelper.gamesScrollState = null
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                // A pinned-game impression is counted each time scrolling stops with the first row
                // at least partly visible.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager != null) {
                    val firstVisible: Int = layoutManager.findFirstVisibleItemPosition()

                    // impression
                    if (firstVisible == 0) {
                        GameManager.getInstance().incrementPinnedImpression()
                    }
                }
            }
        })

        removeEmptyView()

        // check for first load - only fetch new if we have no games
        val gameManager = GameManager.getInstance()
        // Fetches only when no games are cached; otherwise the cached data is shown and
        // lastRefresh stays null, so the next updateGames will fetch.
        if (gameManager.numberOfGames == 0) {
            firstLoad = false
            loaderView?.show()
            fetchGames()
        } else if (firstLoad) {
            firstLoad = false
        }

        initRefreshController()
        setUpBoost()

        addSearchButton()
        // Runs last, after the list, boost banner and search button are set up.
        promptInviteSpecial()
    }

    /**
     * The saved scroll states live in RedesignedMainHelper so they outlive this view;
     * gamesScrollState is read back in onCreate.
     */
    override fun onDestroy() {
        campaignTimer?.cancel()
        campaignTimer = null
        Timer.cancelAllTimerViews(recyclerView)

        // save the scroll positions of the list before destroying it
        gameListAdapter?.saveAllScrollStates()

        // keep the scroll states so they can be restored when the view is recreated
        val gamesScrollLayoutInstance = recyclerView?.layoutManager?.onSaveInstanceState()
        RedesignedMainHelper.gamesScrollState = gamesScrollLayoutInstance
        RedesignedMainHelper.kpScrollState = gamesAdapter?.getKeepPlayingScrollState()

        // Clears any pending shortcut launch so it cannot fire after this view is gone.
        GameShortcutManager.launchOnResume = null
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * A pending shortcut launch takes priority and returns early, skipping the tutorial update and
     * the impression check.
     */
    override fun onResume() {
        // if the activity was opened as a shortcut, open up the shortcut game once
        // GamesView resumes
        val shortcutGame = GameShortcutManager.launchOnResume
        if (shortcutGame != null) {
            // Cleared before launching so the same game is not launched again on the next resume.
            GameShortcutManager.launchOnResume = null
            launchGame(context, shortcutGame.packageNumber)
            return
        }

        // update the tutorial overlay
        if (TutorialOverlay.shouldShowTutorial(context)) {
            tutorialOnResume()
        }

        // impression
        recyclerView?.post {
            if ((recyclerView?.layoutManager as LinearLayoutManager)
                .findFirstVisibleItemPosition() == 0) {
                GameManager.getInstance().incrementPinnedImpression()
            }
        }
    }

    override fun scrollToTop() {
        super.scrollToTop()
    }

    override fun setUseScrollState(useScrollState: Boolean) {
        super.setUseScrollState(useScrollState)
    }

    /**
     * For example, if the last refresh was 10 minutes ago, 600,000 ms is not above 900,000 ms, so
     * nothing is fetched and the pinned game is rotated instead.
     */
    fun updateGames() {
        // refetch if this view has not refreshed yet or the last refresh was more than 15 minutes ago
        if (lastRefresh == null || Date().time - (lastRefresh?.time ?: 0) > FIFTEEN_MINUTES_IN_MS) {
            loaderView?.show()

            // make API call for new games data
            // delete all games, and when the API call is done, use the replaceAll
            fetchGames()
        } else {
            val gameManager = GameManager.getInstance()
            gameManager.seenAlready = false
            gameManager.rotatePinnedGame()

            // notify RecyclerView of data update
            if (gameManager.numberOfInstalls > 0) {
                gamesAdapter?.notifyKeepPlayingChanged()
            }

            gamesAdapter?.notifyDiscoverWeeklyChanged()
            gamesAdapter?.notifyMixlistChanged()
            gamesAdapter?.executeInstallCheck(context)

            // notify new list of data change
            gameListAdapter?.notifyItemsChanged()

            // check for emtpy view
            if (gamesAdapter != null && (gamesAdapter?.getGameCount() ?: 0) <= 0
                && gameManager.numberOfInstalls > 0
                && gameManager.numberOfDiscoveries == 0) {
                addEmptyView()
            }
        }
    }

    /**
     * The view pager is passed only when the host is a MainActivity; otherwise the adapter gets
     * null.
     */
    private fun createGamesAdapter(): GamesAdapter {
        val gameManager = GameManager.getInstance()
        val activity = context as? MainActivity

        return GamesAdapter(
            gameManager.getMoreGames(),
            CampaignManager.campaignGames,
            recyclerView,
            activity?.viewPager)
    }
}
