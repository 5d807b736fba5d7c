/*
 * Builds and runs the game details screen: a header video or image above a paginated list whose
 * rows are a level section, an optional badge section and a details row that holds the install
 * button. setUpGameDetails must run first, because it stores the host's arguments and state and
 * then sets up the video before the list, and the adapter is built with that video view. The list
 * fills in order: a LEVEL row, then either a badge TITLE row plus an asynchronous badge fetch
 * whose callback appends BADGE rows and then the DETAILS row, or the DETAILS row straight away.
 * Pause flags that callers set gate every video start, and updateBadges later reloads badges
 * either by rewriting the existing badge rows or by building the badge section from scratch.
 */
package com.brinetia.brinetia.gamedetails.gameinfo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.common.game.TimeTracking
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.badges.Badge
import com.brinetia.brinetia.badges.BadgeManager
import com.brinetia.brinetia.badges.EventBadge
import com.brinetia.brinetia.badges.GameBadgesManager
import com.brinetia.brinetia.badges.InAppEventBadge
import com.brinetia.brinetia.badges.TimeBadge
import com.brinetia.brinetia.badges.TimeConditionBadge
import com.brinetia.brinetia.badges.TimeStageBadge
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.gamedetails.gameinfo.levelholders.GameDetailsTopSectionHolder
import com.brinetia.brinetia.gamedetails.loyaltyunits.LoyaltyUnitsActivity
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.signup.permissions.PermissionsBottomSheet
import com.brinetia.brinetia.tutorial.TutorialOverlay
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.video.BrinetiaS3VideoView
import kotlin.properties.Delegates
import org.json.JSONArray
import org.json.JSONObject

class GameDetailsContentImpl : GameDetailsContent{
    /**
     * Only ever cleared here, by the no-argument startVideo().
     */
    override var mPaused = false
    /**
     * mPagePaused and mDialogPaused block both startVideo overloads and are checked again when the
     * delayed start fires, so setting either within the 100 ms window still stops playback.
     */
    override var mPagePaused = false
    override var mDialogPaused = false
    override var currentWebViewScrollY: Int = 0

    private lateinit var layoutInflater: LayoutInflater
    private var activity: Activity? = null
    private var arguments: Bundle? = null
    override var recyclerView: PaginatedRecycler? = null
    override var videoView: BrinetiaS3VideoView? = null
    override lateinit var mGame: Game
    override var adapter: GameDetailsAdapter? = null
    /**
     * Blocks only the no-argument startVideo(); setUpVideo sets it for installed games whose video
     * can play.
     */
    override var mUserPaused = false
    private var isAdded = false
    private var isDetached = false
    /**
     * Makes the "from_unlock_notif" argument act once per setUpGameDetails call, even when badges
     * are fetched again later.
     */
    private var unlockNotifHandled = false
    override var countDownTimer: CountDownTimer? = null
    override var mGameButton: GameDetailsButton? = null
    override lateinit var mContext: Context
    /**
     * Reading this before setUpGameDetails assigns it throws IllegalStateException, and setUpVideo
     * reads it, so the assignment must come first.
     */
    private var isBottomSheet by Delegates.notNull<Boolean>()

    /**
     * Appends the DETAILS row and sets up the install button inside a temporary loader row that is
     * removed at the end. It runs after the badge fetch settles, or directly when the badge
     * section is off, so the details row always comes after any badge rows.
     */
    private fun addGameDetails(view: View){
        if (adapter != null) {
            val loaderItem: GameDetailsItem = object : GameDetailsItem() {
                override fun isLoader(): Boolean {
                    return true
                }
            }
            adapter!!.addLoader(loaderItem)
        }
        val gameDetailsItem = GameDetailsItem()
        gameDetailsItem.game = mGame
        gameDetailsItem.itemType = GameDetailsItem.ItemType.DETAILS
        adapter?.add(gameDetailsItem)

        val gameWebView = view.findViewById<WebView>(R.id.game_web)
        mGameButton = view.findViewById(R.id.game_details_install_button)
        // The popover is built only when "from_tt_fail" is true; otherwise the button gets null.
        val fromTimeTrackPopover = arguments?.getBoolean("from_tt_fail") ?: false
        val launchedFromGamesList = arguments?.getString("GAME_LIST_ARG") ?: ""

        val showPermissionsBottomSheet = arguments?.getBoolean("show_permissions_sheet") ?: false

        mGameButton?.initializeButton(
            mGame,
            launchedFromGamesList,
            gameWebView,
            if (fromTimeTrackPopover) initializeTimeTrackFailPopover(view) else null,
            detailsBottomSheet = isBottomSheet
        )

        if (showPermissionsBottomSheet) {
            // Inside GameDetails the activity's own sheet is used. Any other host must be a
            // BrinetiaActivity.
            if (activity as? GameDetails != null) {
                (activity as GameDetails).showPermissionsSheet(mGame, launchedFromGamesList, gameWebView)
            } else {
                PermissionsBottomSheet(mGame, launchedFromGamesList, gameWebView).show(activity as BrinetiaActivity)
            }
        }

        // A game that TimeTracking reports as not installed logs an impression here.
        if (!TimeTracking.isGameInstalled(mGame, mContext)) { //instant play game
            Analytics.logEvent("GAME_DETAILS_IMPRESSION", mGame.getGameBundle())
        }

        adapter?.removeLoader()
    }

    /**
     * Maps the "type" field to a badge class: 0 gives TimeBadge and 3 gives InAppEventBadge, and
     * any other value, such as 7, falls through to EventBadge.
     */
    private fun constructBadge(jsonObject: JSONObject): Badge {
        return when (JSONParser.parseJSONInteger(jsonObject, "type")) {
            0 -> TimeBadge(jsonObject)
            1 -> TimeStageBadge(jsonObject)
            2 -> TimeConditionBadge(jsonObject)
            3 -> InAppEventBadge(jsonObject)
            else -> EventBadge(jsonObject)
        }
    }

    /**
     * Shows a loader while badges load. Each callback ends in addGameDetails so the DETAILS row
     * follows the BADGE rows just appended; a null array in onBadgesHit adds no badges but still
     * adds the details.
     */
    private fun getBadges(view: View) {
        if (adapter != null) {
            val loaderItem: GameDetailsItem = object : GameDetailsItem() {
                override fun isLoader(): Boolean {
                    return true
                }
            }
            adapter!!.addLoader(loaderItem)
        }
        BadgeManager.fetchBadges(
            mContext,
            mGame.packageNumber,
            object : BadgeManager.BadgesHttpResponseHandler() {
                override fun onBadgesHit(jsonBadges: JSONArray?) {
                    if (jsonBadges != null) {
                        onBadgeRetrievalSuccess(jsonBadges, false)
                    }
                    addGameDetails(view)
                }

                override fun onSuccess(response: BrinetiaServerResponse?) {
                    val jsonBadges =
                        JSONParser.parseJSONArray(response?.data, "badgeStatuses")
                    // The fetched array is stored under the game's packageNumber before its rows
                    // are built.
                    BadgeManager.setBadges(mGame.packageNumber, jsonBadges)
                    onBadgeRetrievalSuccess(jsonBadges, false)
                    addGameDetails(view)
                }

                override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(
                        mContext,
                        errorDomain,
                        errorMessage,
                        errCode
                    )
                    // On failure an error dialog is shown and no badges are added, but the details
                    // row and install button are still added.
                    adapter?.removeLoader()
                    addGameDetails(view)
                }
            })
    }

    /**
     * Returns null when the host is not added, is detached, or has a destroyed activity, so no
     * view is inflated into a dead screen.
     */
    private fun initializeTimeTrackFailPopover(view: View): View? {
        //add popover if we just came from a Time Track Fail notification
        if (isAdded && !isDetached && (activity == null || !activity!!.isDestroyed)) {
            val popoverBackground =
                layoutInflater.inflate(R.layout.dialog_rectangle_bubble, view as? ViewGroup, false)
            (view as? ViewGroup)?.addView(popoverBackground)

            // Inflating with the parent but attachToRoot false gives ConstraintLayout params only
            // if the root view is a ConstraintLayout; any other root makes this cast throw.
            val mConstraintLayout = popoverBackground.layoutParams as ConstraintLayout.LayoutParams
            // Margins are given in dp and turned into pixels: 11 start, 13 top, 13 end, 0 bottom.
            mConstraintLayout.setMargins(
                ScreenUtils.getPixels(mContext, 11),
                ScreenUtils.getPixels(mContext, 13),
                ScreenUtils.getPixels(mContext, 13),
                0
            )
            // Places the bubble just above button_background and centres it across the parent.
            mConstraintLayout.bottomToTop = R.id.button_background
            mConstraintLayout.startToStart = ConstraintSet.PARENT_ID
            mConstraintLayout.endToEnd = ConstraintSet.PARENT_ID
            popoverBackground.layoutParams = mConstraintLayout
            // A tap hides the bubble for good; it is not removed from the hierarchy.
            popoverBackground.setOnClickListener { v -> v.visibility = View.GONE }
            return popoverBackground
        }
        return null
    }

    private fun setUpTextViews(view: View, gameDetailsBottomSheet: GameDetailsBottomSheet?) {
        recyclerView = view.findViewById(R.id.content_view)
        recyclerView?.layoutManager =
            LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
        // With no item animator, rows swapped through setItem or setBadge change without
        // animation.
        val anim: RecyclerView.ItemAnimator? = null
        recyclerView?.itemAnimator = anim

        //set text data into views
        val gameDetailContent =
            emptyList<GameDetailsItem>()
        // The adapter starts empty and learns whether it sits in a bottom sheet; the dismiss
        // lambda does nothing when no sheet was passed.
        adapter = GameDetailsAdapter(
            mContext,
            gameDetailsBottomSheet != null,
            {gameDetailsBottomSheet?.dismiss()},
            gameDetailContent,
            this,
            mGame,
            videoView
        )
        recyclerView?.adapter = adapter
        val gameDetailsItem = GameDetailsItem()
        gameDetailsItem.game = mGame
        // LEVEL is always position 0, so the badge TITLE row, when present, is position 1, which
        // the scroll helpers target.
        gameDetailsItem.itemType = GameDetailsItem.ItemType.LEVEL
        adapter?.add(gameDetailsItem)

        // The badge section needs both the game flag and the "badge" feature; otherwise the
        // details row follows the level row directly.
        if (mGame.badgesUnlocked && FeatureManager.checkEnabled("badge")) {
            val badgeItem = GameDetailsItem()
            badgeItem.itemType = GameDetailsItem.ItemType.TITLE
            adapter?.add(badgeItem)
            getBadges(view)
        } else {
            addGameDetails(view)
        }
    }

    private fun setUpVideo(view: View) {
        val image: ImageView = view.findViewById(R.id.game_details_background_image)
        val videoLoader: ImageView = view.findViewById(R.id.video_loader)
        val dimmer: View = view.findViewById(R.id.video_dimmer)
        val playSymbol: ImageView = view.findViewById(R.id.play_symbol)
        val videoHolder: ConstraintLayout = view.findViewById(R.id.video_holder)

        val playSymbolParams: ViewGroup.MarginLayoutParams =
            playSymbol.layoutParams as ViewGroup.MarginLayoutParams
        // Raises the play symbol and the loader by 35 dp, turned into pixels.
        playSymbolParams.bottomMargin = ScreenUtils.getPixels(
            playSymbol.context,
            DETAILS_REDESIGN_BUTTON_SHIFT
        )
        playSymbol.layoutParams = playSymbolParams
        val videoLoaderParams: ViewGroup.MarginLayoutParams =
            videoLoader.layoutParams as ViewGroup.MarginLayoutParams
        videoLoaderParams.bottomMargin = ScreenUtils.getPixels(
            videoLoader.context,
            DETAILS_REDESIGN_BUTTON_SHIFT
        )
        videoLoader.layoutParams = videoLoaderParams

        // A non-empty detailsHigh URL is shown directly; otherwise the best fit from imgList is
        // used, and nothing loads when that list is null or empty.
        val hiresUrl = mGame.detailsHigh ?: ""
        if ("" != hiresUrl) {
            ImageHelper.displayImageFromUrl(mGame.detailsHigh, image)
        } else {
            //fall back on getting game image if we don't have a hires image
            val extraImages = mGame.imgList
            if (!(extraImages == null || extraImages.isEmpty())) {
                ImageHelper.insertBestFit(image, extraImages, DETAILS_RATIO, VIDEO_WIDTH)
            }
        }

        // Made before setUpTextViews runs, because the adapter is built with this instance.
        videoView = BrinetiaS3VideoView(
            mContext,
            mGame.videoURL ?: "",
            FADE_TIME,
            VIDEO_WIDTH,
            VIDEO_HEIGHT,
            isBottomSheet
        )

        videoView?.clearFadeViews()
        videoView?.addFadeView(image)
        // Once loaded, a game that is not an install autoplays when the user hasn't paused and the
        // GameDetails host is on its details page; every game also autoplays inside a bottom sheet
        // or when playBeforeLoad is set.
        videoView?.let { loadedVideoView ->
            loadedVideoView.onLoadedListener = {
                if (!mGame.isInstall) { //instant play game
                    if (!mUserPaused && (activity as? GameDetails)?.getPage() == GameDetails.DETAILS_PAGE) {
                        startVideo(true, false)
                    }else if (isBottomSheet || loadedVideoView.playBeforeLoad) {
                        startVideo(true, false)
                    }
                } else if (isBottomSheet || loadedVideoView.playBeforeLoad) {
                    startVideo(true, false)
                }
            }
        }
        videoView?.onFadeOutListener = {
            val launchedFromGamesList = arguments?.getString("GAME_LIST_ARG") ?: ""
            Analytics.logEvent(
                "GAME_DETAILS_INSTANT_PLAY",
                mGame.getGameBundle(launchedFromGamesList)
            )
        }
        // Every playback error is reported as handled by returning true.
        videoView?.setOnErrorListener { _, _, _ -> true }
        videoView?.playButton = playSymbol
        playSymbol.setImageDrawable(mContext.createDrawable(R.attr.button_play_circle))
        videoView?.loader = videoLoader
        videoView?.dimmer = dimmer

        //if we are going from game install to details we also show play button
        if (mGame.isInstall && videoView != null && videoView!!.canPlayVideo()) {
            playSymbol.visibility = View.VISIBLE
            mUserPaused = true
        }
        videoView?.let { 
            // Clears the holder first so a repeated setup doesn't stack video views.
            videoHolder.removeAllViews()
            videoHolder.addView(it)
            it.setUpData()
        }
    }

    /**
     * Turns badge JSON into BADGE rows. Entries that aren't objects, and TimeConditionBadges that
     * are multi or weekender, are skipped. When fromUpdate is set, rows are rewritten by badge
     * index instead of appended: for [TimeBadge, multi TimeConditionBadge, EventBadge] the first
     * and third go to indexes 0 and 1.
     */
    fun onBadgeRetrievalSuccess(jsonBadges: JSONArray, fromUpdate: Boolean) {
        var index = 0
        for (i in 0 until jsonBadges.length()) {
            val jsonBadge: JSONObject = JSONParser.parseJSONObject(jsonBadges, i) ?: continue
            val badgeDetailsItem = GameDetailsItem()
            badgeDetailsItem.itemType = GameDetailsItem.ItemType.BADGE
            badgeDetailsItem.badgeInfo = constructBadge(jsonBadge)
            if (badgeDetailsItem.badgeInfo is TimeConditionBadge &&
                ((badgeDetailsItem.badgeInfo as TimeConditionBadge).isMulti() ||
                        (badgeDetailsItem.badgeInfo as TimeConditionBadge).isWeekender())
            ) {
                continue
            }
            //add new badge details items
            if (fromUpdate) {
                adapter?.setBadge(badgeDetailsItem, index)
                index++
            } else {
                adapter?.add(badgeDetailsItem)
            }

            //mark the game as having an active chat badge if a chat badge isn't completed
            if (badgeDetailsItem.badgeInfo is EventBadge) {
                val badge: EventBadge? = badgeDetailsItem.badgeInfo as? EventBadge
                if (badge!!.isChatBadge && !badge.isCompleted) {
                    BadgeManager.setActiveChatBadge(mGame.packageNumber, true)
                }
            }
        }

        // The count uses the raw array length, skipped entries included: three entries with one
        // skipped store numBadges as 3.
        if (jsonBadges.length() != mGame.numBadges) {
            mGame.numBadges = jsonBadges.length()
            GameManager.getInstance().updateKeepPlayingList(mGame, false)
            GameBadgesManager.clearInstalls()
        }

        // Only reached through badge retrieval, so a notification argument does nothing when the
        // badge section is not loaded. It is handled once per setup, not on later badge updates.
        val unlockNotif = if (unlockNotifHandled) null else arguments?.getString("from_unlock_notif")
        // Marked before the switch so the argument is acted on at most once even if a branch
        // throws.
        unlockNotifHandled = true
        when (unlockNotif) {
            "badge" -> scrollToBadges()
            "loyalty" -> scrollToLoyalty()
            "loyalty_earned" -> {
                // The pair's first value goes to "multiplier_extra" and its second to "max_extra";
                // the !! assumes the helper returns a pair.
                val multiplier = GameDetailsTopSectionHolder.getLoyaltyMultiplierAndMax(
                    mGame.unitMultiplier,
                    FeatureManager.checkEnabled("loyalty_gems")
                )
                Analytics.logEvent(
                    "LOYALTY_UNITS_LAUNCHED_NOTIF",
                    mGame.getGameBundle()
                )
                val newActivity = Intent(mContext, LoyaltyUnitsActivity::class.java)
                newActivity.putExtra(
                    "game_name_extra",
                    mGame.title
                )
                newActivity.putExtra("multiplier_extra", multiplier!!.first)
                newActivity.putExtra("max_extra", multiplier.second)
                newActivity.putExtra("game_pid", mGame.packageNumber)
                mContext.startActivity(newActivity)
                (mContext as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            }
            else -> {}
        }
    }

    /**
     * Position 1 is the badge TITLE row, placed flush with the top of the list.
     */
    fun scrollToBadges() {
        (recyclerView?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(
            1,
            0
        )
    }

    /**
     * The offset puts the top of position 1 at 103 dp below the list's top edge, so the last 103
     * dp of the LEVEL row at position 0 stays in view.
     */
    fun scrollToLoyalty() {
        (recyclerView?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(
            1,
            ScreenUtils.getPixels(mContext, LOYALTY_UNITS_SIZE)
        )
    }

    /**
     * Stores the host's state, then builds the video before the list; the adapter needs the video
     * view, and both steps read isBottomSheet.
     */
    override fun setUpGameDetails(
        gameDetailsBottomSheet: GameDetailsBottomSheet?,
        view: View,
        game: Game,
        arguments: Bundle?,
        activity: Activity?,
        layoutInflater: LayoutInflater,
        isAdded: Boolean,
        isDetached: Boolean
    ) {
        this.arguments = arguments
        // Reset so a new setup can act on its own unlock notification argument.
        unlockNotifHandled = false
        this.activity = activity
        this.layoutInflater = layoutInflater
        this.isAdded = isAdded
        this.isDetached = isDetached

        mGame = game
        isBottomSheet = gameDetailsBottomSheet != null
        setUpVideo(view)
        setUpTextViews(view, gameDetailsBottomSheet)
    }

    /**
     * A user, dialog or page pause stops playback here; otherwise it plays at once with autoplay.
     */
    override fun startVideo() {
        if (mUserPaused || mDialogPaused || mPagePaused) {
            return
        }
        mPaused = false
        startVideo(true, true)
    }

    /**
     * Dialog or page pauses and a pending tutorial stop playback, but mUserPaused does not. A
     * start that isn't instant shows the loader and plays 100 ms later.
     */
    override fun startVideo(autoPlay: Boolean, instantly: Boolean) {
        if (mDialogPaused || mPagePaused || TutorialOverlay.shouldShowTutorial(mContext)) {
            return
        }
        videoView?.let { videoView ->
            if (videoView.canPlayVideo()) {
                if (instantly) {
                    videoView.startVideo(autoPlay)
                } else {
                    // Handler() posts to the calling thread's looper; the delayed block checks the
                    // pause flags again and uses whatever videoView the field holds by then.
                    val handler = Handler()
                    videoView.startLoader()
                    handler.postDelayed({
                        if (!mDialogPaused && !mPagePaused) {
                            this.videoView?.startVideo(autoPlay)
                        }
                    }, 100)
                }
            }
        }
    }

    /**
     * An item count of 2 means only the LEVEL and DETAILS rows exist with no badge section, so
     * position 1 becomes a TITLE row and a fresh build follows. Any other count means badge rows
     * exist, and they are rewritten in place.
     */
    override fun updateBadges(view: View) {
        adapter?.let {adapter ->
            val currentBadgeSize = adapter.itemCount
            if (currentBadgeSize == 2) {
                val titleItem = GameDetailsItem()
                titleItem.itemType = GameDetailsItem.ItemType.TITLE
                adapter.setItem(titleItem, 1)
                val loaderItem: GameDetailsItem = object : GameDetailsItem() {
                    override fun isLoader(): Boolean {
                        return true
                    }
                }
                adapter.addLoader(loaderItem)
            }
            BadgeManager.fetchBadges(
                mContext,
                mGame.packageNumber,
                object : BadgeManager.BadgesHttpResponseHandler() {
                    override fun onSuccess(response: BrinetiaServerResponse?) {
                        val jsonBadges =
                            JSONParser.parseJSONArray(response?.data, "badgeStatuses")
                        BadgeManager.setBadges(mGame.packageNumber, jsonBadges)
                        // A fresh build appends the badge rows and then adds the details row back;
                        // otherwise the existing badge rows are overwritten by index.
                        if (currentBadgeSize == 2) {
                            onBadgeRetrievalSuccess(jsonBadges, false)
                            addGameDetails(view)
                        } else {
                            onBadgeRetrievalSuccess(jsonBadges, true)
                        }
                    }

                    override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                        BrinetiaErrorDialog.createBrinetiaErrorDialog(
                            mContext,
                            errorDomain,
                            errorMessage,
                            errCode
                        )
                        // The details row was replaced by the badge title above, so it comes back
                        // after the loader goes.
                        if (currentBadgeSize == 2) {
                            adapter.removeLoader()
                            addGameDetails(view)
                        }
                    }
                })
        }
    }

    companion object{
        private const val BANNER_HEIGHT = 50
        /**
         * In dp; raises the play symbol and the video loader.
         */
        private const val DETAILS_REDESIGN_BUTTON_SHIFT = 35

        private const val DETAILS_RATIO = 3f
        /**
         * VIDEO_HEIGHT and VIDEO_WIDTH are passed with FADE_TIME to the video view; VIDEO_WIDTH
         * and DETAILS_RATIO also drive the best-fit image fallback.
         */
        private const val VIDEO_HEIGHT = 223
        private const val VIDEO_WIDTH = 0
        private const val IMAGE_HEIGHT = 223
        private const val FADE_TIME: Long = 1000

        private const val MARGIN_SMALL = 11
        private const val MARGIN_MEDIUM = 13

        /**
         * In dp; the scroll offset scrollToLoyalty uses.
         */
        private const val LOYALTY_UNITS_SIZE = 103
    }
}
