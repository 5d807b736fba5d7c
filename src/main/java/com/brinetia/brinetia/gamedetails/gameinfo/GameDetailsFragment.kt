/*
 * Shows one game's detail screen inside the GameDetails activity. It reads a Game from the
 * fragment arguments, swaps in GameManager's copy, and passes it with the view to setUpGameDetails
 * before adding a scroll-linked background, a boost banner with a countdown and an install banner.
 * State such as mGame, the recycler view, its adapter, the video view, the countdown timer and the
 * pause flags comes from the delegated GameDetailsContentImpl, so every method here works on the
 * same instance. Dialog and page pause calls set separate flags, and onResume restarts the banner
 * video only when all of them are clear. onResume also consumes a pending shortcut launch, applies
 * a stored badge unlock and handles one-time intent extras, while onDestroy stops the video and
 * timers.
 */
package com.brinetia.brinetia.gamedetails.gameinfo

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brinetia.common.game.BaseGame
import com.brinetia.brinetia.R
import com.brinetia.brinetia.badges.BadgeManager
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.extensions.createTintedDrawable
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.game.search.models.SearchGame
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.shortcuts.GameShortcutManager
import com.brinetia.brinetia.stringutils.CountDownFactory
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.timeplay.launchGame
import com.brinetia.brinetia.tutorial.TutorialOverlay
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.BadgeView
import com.brinetia.brinetia.views.SpeechBubbleView

/**
 * Each fragment delegates GameDetailsContent to its own GameDetailsContentImpl, so fields like
 * mGame, adapter and countDownTimer live in that object and are shared by all methods here.
 */
class GameDetailsFragment : Fragment(), GameDetailsContent by GameDetailsContentImpl() {


    /**
     * Sizes are converted through ScreenUtils.getPixels before use; with a boost banner the anchor
     * margin is VIDEO_HEIGHT + BANNER_HEIGHT = 223 + 50 = 273.
     */
    companion object {
        const val BANNER_HEIGHT = 50
        const val DETAILS_REDESIGN_BUTTON_SHIFT = 35
        const val IMAGE_HEIGHT = 223
        const val LOYALTY_UNITS_SIZE = 103
        const val VIDEO_HEIGHT = 223
        const val VIDEO_WIDTH = 0
        const val DETAILS_RATIO = 3f
        const val FADE_TIME = 1000L
    }

    /**
     * Returns without work when no view exists yet. The later steps read shared fields after
     * setUpGameDetails has run: setUpParallaxEffect uses recyclerView and setUpBoost uses
     * mGame.campaign.
     */
    private fun createDetailsFragment() {
        val view = view ?: return
        // The game is read after updateGame, so every setup step gets the GameManager copy.
        updateGame()
        val game = mGame
        setUpGameDetails(
            null,
            view,
            game,
            arguments,
            activity,
            layoutInflater,
            isAdded,
            isDetached
        )
        setUpParallaxEffect(view)
        setUpBoost(view)
    }


    /**
     * Acts only when the host is a GameDetails activity that has an intent. The not-installed
     * dialog takes precedence, and show_permissions is checked only when that flag is false.
     */
    private fun processIntent() {
        (mContext as? GameDetails)?.apply {
            val activityIntent = intent ?: return
            val showNotInstalledDialog = activityIntent.getBooleanExtra("show_not_installed_dialog", false)
            if (showNotInstalledDialog) {
                val dialogTitle = getString(R.string.game_launch_dialog_uninstalled_title)
                val dialogMessage = getString(R.string.game_launch_dialog_uninstalled_body)
                // Falls back to a generic title when choppedTitle is null.
                val gameTitle = mGame.choppedTitle ?: getString(R.string.game_launch_default_title)
                val dialogMessageWithTitle = StringHelper.insertString(dialogMessage, gameTitle)
                val positiveButtonText = getString(R.string.game_launch_dialog_uninstalled_positive)
                val dialog = SimpleDialog(
                    this,
                    "LAUNCH_GAME_NOT_INSTALLED",
                    dialogTitle,
                    dialogMessageWithTitle,
                    positiveButtonText
                )
                dialog.show()
            } else {
                val showPermissions = activityIntent.getBooleanExtra("show_permissions", false)
                if (showPermissions) {
                    mGameButton?.requestGameLaunchPermissions()
                }
            }
            // Both extras are removed, so a later onResume with the same intent does not show the
            // dialog or request permissions again.
            activityIntent.removeExtra("show_not_installed_dialog")
            activityIntent.removeExtra("show_permissions")
        }
    }

    /**
     * Without a valid campaign, the banner and shadow are hidden and the anchor sits at
     * IMAGE_HEIGHT (223). With one, the anchor moves down to 273 to fit the banner, an info button
     * opens the campaign explanation, and a countdown runs until the campaign ends.
     */
    private fun setUpBoost(view: View) {
        val campaign = mGame.campaign
        val banner = view.findViewById<View>(R.id.boost_banner)
        val shadow = view.findViewById<View>(R.id.boost_shadow)
        val anchor = view.findViewById<View>(R.id.anchor)
        val params = anchor.layoutParams as ConstraintLayout.LayoutParams

        if (campaign == null || !campaign.isValid()) {
            banner.visibility = View.GONE
            shadow.visibility = View.GONE
            params.topMargin = ScreenUtils.getPixels(context, IMAGE_HEIGHT)
            anchor.layoutParams = params
            return
        }

        banner.visibility = View.VISIBLE
        shadow.visibility = View.VISIBLE
        params.topMargin = ScreenUtils.getPixels(context, VIDEO_HEIGHT + BANNER_HEIGHT)
        anchor.layoutParams = params
        val movementFeature = FeatureManager.getFeature("reward_rate")

        var campaignExplanation = campaign.campExplanation
        // An empty campaign text falls back to the boost_explanation string, resolved through the
        // reward_rate feature.
        if (campaignExplanation.isEmpty()) {
            campaignExplanation = movementFeature.getStringById(view.context, R.string.boost_explanation)
        }

        val infoButton = view.findViewById<View>(R.id.campaign_info)

        // This val copy of the var gives the click lambda a fixed value to capture.
        val finalCampaignExplanation = campaignExplanation
        infoButton.setOnClickListener { view ->
            SimpleDialog(
                view.context,
                "CAMPAIGN_EXPLANATION",
                campaign.campTitle,
                finalCampaignExplanation,
                view.context.getString(R.string.ok_button),
                titleImageId = R.drawable.icon_lightning_bolt
            ).show()
        }

        // If the timer view is missing, the countdown is skipped, but the banner and info button
        // stay set up.
        val boostTimerText = view.findViewById<TextView>(R.id.boost_timer) ?: return
        // The timer is stored in countDownTimer so onDestroy can cancel it.
        countDownTimer = CountDownFactory.getEventTimer(
                boostTimerText.context,
                boostTimerText,
                campaign.timeRemaining(),
                boostTimerText.context.getString(R.string.ends_in)) {
            // When the countdown expires, the banner is hidden and the anchor goes back to 223.
            // Reassigning the same params object applies the new margin, and the adapter then
            // resets its boost state.
            banner.visibility = View.GONE
            params.topMargin = ScreenUtils.getPixels(boostTimerText.context, VIDEO_HEIGHT)
            anchor.layoutParams = params
            adapter?.resetBoost()
        }.start()

    }

    private fun setUpParallaxEffect(view: View) {
        val backgroundImage = view.findViewById<ImageView>(R.id.game_details_background_image)
        val backgroundParams = backgroundImage.layoutParams as ConstraintLayout.LayoutParams

        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Moves the background image at a third of the scroll speed
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Example: a scroll offset of 600 px gives 600 / 3 = 200, so the image's bottom
                // margin becomes 200.
                val bottomMargin = recyclerView.computeVerticalScrollOffset() / DETAILS_RATIO
                backgroundParams.bottomMargin = bottomMargin.toInt()
                // Reassigning layoutParams requests a new layout; changing the params object alone
                // would not.
                backgroundImage.layoutParams = backgroundParams
            }
        })

        // Runs on the first layout only, because the listener removes itself at the end. If the
        // tutorial is due, the list first scrolls so the content reaches the tutorial's minimum
        // screen size.
        recyclerView?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                if (TutorialOverlay.shouldShowTutorial(context)) {
                    // Example: a converted minimum of 900 px on a 780 px screen gives 120, so the
                    // list scrolls down 120 px; a zero or negative difference means no scroll.
                    val heightDifference =
                        ScreenUtils.getPixels(context, TutorialOverlay.getMinScreenSize(mGame)) - ScreenUtils.getScreenHeightPixels(context)
                    if (heightDifference > 0) {
                        recyclerView?.scrollBy(0, heightDifference)
                    }

                    TutorialOverlay.show(context)
                }

                recyclerView?.removeOnLayoutChangeListener(this)
            }
        })
    }

    private fun showInstallBannerIfNeeded(view: View) {
        val localUser = UserManager.localUser()
        // A local user who is not newish returns here; when there is no local user, the feature
        // checks still run.
        if (localUser != null && !localUser.isNewishUser) return

        val feature = FeatureManager.getFeature("permissions_v2")
        val message = feature.getStringParam("install_banner_message")
        // All four conditions must hold: the feature is enabled, the message is non-empty, the
        // install_banner int flag reads as true, and the banner has not been seen.
        val displayBanner =
            feature.enabled && message.isNotEmpty() && FeatureManager.getBooleanFromIntParam(
                "permissions_v2",
                "install_banner"
            ) && !SpeechBubbleView.getInstallBannerSeen() // if == false, show the banner

        if (displayBanner) {
            view.findViewById<TextView>(R.id.message_install_banner).apply {
                text = message
                visibility = View.VISIBLE
            }

            view.findViewById<View>(R.id.install_banner).apply {
                visibility = View.VISIBLE
            }
            view.findViewById<View>(R.id.x_button).apply {
                visibility = View.VISIBLE
            }

            // The normal speech-bubble content is hidden so only the install message shows, and
            // the bubble and its tail are tinted warningRed to match it.
            view.findViewById<View>(R.id.next_button).visibility = View.GONE
            view.findViewById<TextView>(R.id.message).visibility = View.GONE

            val color = ContextCompat.getColor(mContext, R.color.warningRed)

            view.findViewById<View>(R.id.bubble).background =
                context?.createTintedDrawable(R.drawable.speech_bubble_rectangle, color)
            view.findViewById<View>(R.id.bottom_tail).background =
                context?.createTintedDrawable(R.drawable.speech_bubble_tail, color)
        }

    }

    /**
     * A SearchGame is kept as it is; any other game is replaced by GameManager's copy when one
     * exists, and left unchanged when none does.
     */
    private fun updateGame() {
        if (mGame is SearchGame) return
        if (GameManager.getInstance().getGame(mGame.packageNumber) == null) return

        val updatedGame = GameManager.getInstance().getGame(mGame.packageNumber)
        if (updatedGame != null) {
            mGame = updatedGame
        } else {
            (context as Activity).finish()
        }

    }

    /**
     * Scrolls so list position 1 sits at the top with no offset.
     */
    fun scrollToBadges() {
        (recyclerView?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(1, 0)
    }

    fun scrollToLoyalty() {
        // Uses the same position as scrollToBadges, moved down from the top by LOYALTY_UNITS_SIZE
        // (103) after conversion.
        val offset = ScreenUtils.getPixels(context, LOYALTY_UNITS_SIZE)
        (recyclerView?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(1, offset)
    }

    /**
     * dialogPause and pagePause each set their own flag plus mPaused. onResume restarts the video
     * only when mPaused is set and mUserPaused, mDialogPaused and mPagePaused are all clear.
     */
    fun dialogPause() {
        mDialogPaused = true
        mPaused = true
        videoView?.pauseVideo(false, mUserPaused)
    }

    fun pagePause() {
        mPagePaused = true
        mPaused = true
        videoView?.pauseVideo(false, mUserPaused)
    }

    fun dialogStart() {
        // Clears only the dialog flag before startVideo; the page flag keeps whatever value it
        // has.
        mDialogPaused = false
        startVideo()
    }

    fun pageStart() {
        mPagePaused = false
        startVideo()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept in mContext for processIntent and the install banner's tint colour.
        mContext = context
    }

    // region Lifecycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view: ViewGroup? = null
        // If inflation throws, the host activity is finished and null is returned, so Android does
        // not call onViewCreated.
        try {
            view = inflater.inflate(R.layout.fragment_game_details, container, false) as ViewGroup
        } catch (inflateException: InflateException) {
            val activity: Activity? = context as? Activity
            activity?.finish()
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = arguments
        if (arguments != null) {
            // mGame must be set here before createDetailsFragment, because updateGame and every
            // setup step read it.
            mGame = arguments.getSerializable("com.brinetia.brinetia.GAME_DETAILS") as Game
            createDetailsFragment()
            showInstallBannerIfNeeded(view)
        } else {
            (context as Activity).finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the video, stops the boost countdown and the level holder's timer, and clears
        // any pending shortcut launch so it cannot fire in a later onResume.
        videoView?.destroy()
        countDownTimer?.cancel()
        adapter?.gameDetailsLevelHolder?.cancelTimer()
        GameShortcutManager.launchOnResume = null
    }

    override fun onPause() {
        super.onPause()
        mGameButton?.onPause()
        mPaused = true
        videoView?.pauseVideo(true, true, true)
    }

    override fun onResume() {
        super.onResume()
        // The pending shortcut launch is cleared before launching so it runs only once; returning
        // here skips the video, badge and intent handling for this resume.
        val gameToLaunch = GameShortcutManager.launchOnResume
        if (context != null && gameToLaunch != null) {
            GameShortcutManager.launchOnResume = null
            launchGame(requireContext(), gameToLaunch.packageNumber)
            return
        }
        mGameButton?.removeLoad(true)
        val bannerVideo = videoView
        if (bannerVideo != null && mPaused && !mUserPaused && !mDialogPaused && !mPagePaused) {
            if (bannerVideo.canPlayVideo()) {
                val gameDetails = activity as? GameDetails
                // The video restarts only when the details page is the GameDetails activity's
                // current page.
                if (gameDetails != null && gameDetails.getPage() == GameDetails.DETAILS_PAGE) {
                    mPaused = false
                    bannerVideo.startLoader()
                }
            }
        }

        // refresh mGame from GameManager
        if (mGame !is SearchGame) {
            GameManager.getInstance().getGame(mGame.packageNumber)?.let { updatedGame ->
                mGame = updatedGame
            }
        }

        val localUser = UserManager.localUser()
        if (localUser != null) {
            // A local user without a uid ends onResume here, so badge and intent handling are
            // skipped.
            val uid = localUser.uid ?: return
            // Example: uid "u1" and packageNumber 7 give the key "u17-BU". A stored "true" is
            // removed once read, so the unlock is applied only once.
            val placeholder = uid + mGame.packageNumber + "-BU"
            if (PrefUtils.getFromPrefs(placeholder, "") == "true") {
                PrefUtils.removeFromPrefs(placeholder)
                mGame.badgesUnlocked = true
                mGame.badgesStatus = BaseGame.BADGES_UNLOCKED
                GameManager.getInstance().updateKeepPlayingList(mGame, false)
            }
            // Badges are refreshed only when BadgeManager flags this game, its badges are
            // unlocked, and the badge feature is enabled.
            if (BadgeManager.needsUpdating(mGame.packageNumber) && mGame.badgesUnlocked && FeatureManager.checkEnabled(
                    "badge"
                )
            ) {
                view?.let {
                    updateBadges(it)
                }
            }

            // An overlay that is no longer due is dismissed on each resume.
            if (!TutorialOverlay.shouldShowTutorial(context)) {
                TutorialOverlay.dismiss()
            }
            BadgeView.resetClickFlag()
            processIntent()
        }
    }


    // endregion

    fun updateGame(game: Game) {
        // Unlike updateGame(), this takes the given game as it is and refreshes the level progress
        // bar when a local user exists.
        mGame = game
        val localUser = UserManager.localUser()
        if (localUser != null) {
            adapter?.gameDetailsLevelHolder?.setUpProgressBar(mGame, localUser)
        }
    }
}
