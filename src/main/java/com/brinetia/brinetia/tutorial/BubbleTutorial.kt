/*
 * Drives a multi-step overlay tutorial by drawing speech bubbles and click-blocking views over
 * whatever screen the given activity shows. render inflates the bubble layout into the activity's
 * tutorial container once per activity, then maps a tutorial state number from 0 to 9 onto one
 * show method. Each show method resets the overlay through showDefaults and places a bubble next
 * to an anchor view looked up in the activity; if that anchor has not been measured yet, the
 * method posts itself on the anchor and retries. States 1 and 7 step through substates that Next
 * advances and onBackPressed rewinds, and leaving the last substate calls
 * TutorialOverlay.incrementTutorialClick. The lateinit views are assigned only by getViews after
 * inflation, so render must inflate before any show method runs.
 */
package com.brinetia.brinetia.tutorial

import android.app.Activity
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.brinetia.brinetia.R
import com.brinetia.brinetia.gamedetails.gameinfo.GameDetailsButton
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.main.TopBarConfiguration
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.BlockView
import com.brinetia.brinetia.views.SpeechBubbleView

class BubbleTutorial: Tutorial {

    /**
     * Because inflate is called with attachToRoot true, it returns the container itself, so this
     * holds the activity's tutorial_container; null means nothing is inflated for any activity.
     */
    var tutorialRoot : ViewGroup? = null
    /**
     * These seven views are assigned in getViews after each inflation; reading one before the
     * first successful render throws UninitializedPropertyAccessException.
     */
    private lateinit var imageBubble : ImageSpeechBubble
    private lateinit var speechBubble: SpeechBubbleView
    private lateinit var clickOverlay: View
    private lateinit var block: BlockView
    private lateinit var blockStart : View
    private lateinit var blockEnd : View
    private lateinit var blockTopBar : View

    /**
     * Handler() binds to the looper of the thread that builds this object; it carries only the
     * delayed teardown of a previous activity's layout.
     */
    private val handler = Handler()
    private var inviteBody: String = ""
    private var inviteListener: MaterialDialog.SingleButtonCallback? = null

    /**
     * Kept across render calls, so returning to state 7 resumes at the last substate reached; it
     * is clamped to 1..2 before use.
     */
    private var gxpSubstate = GXP_SUBSTATE_1
    /**
     * Index of the top bar button being explained, kept across render calls and clamped to
     * 0..numberOfTopBarButtons - 1 before use.
     */
    private var unitsSubstate = 0

    private val buttonList = TopBarConfiguration.configuration
    /**
     * Fixed count of explained buttons; with the loyalty top bar the index is shifted by one, so
     * buttonList then needs at least five entries.
     */
    private val numberOfTopBarButtons = 4

    companion object {
        private const val GXP_SUBSTATE_1 = 1
        private const val GXP_SUBSTATE_2 = 2

        /**
         * Modes for setUpBottomClick that choose how the click overlay is constrained
         * horizontally.
         */
        private const val ALIGN_CENTER = 0
        private const val ALIGN_START = 1

        /**
         * Theme attribute ids, passed to setGradientBackground and to the status bar color.
         */
        const val welcomeColor = R.attr.tutorialWelcomeOverlay
        const val gradientColor = R.attr.tutorialOverlayGradient
        const val clearColor = R.attr.transparentBackground

        const val welcomeStatusBar = R.attr.tutorialWelcomeStatusBar
        const val gradientStatusBar = R.attr.tutorialGradientStatusBar
        const val defaultStatusBar = R.attr.colorStatusBarPrimary
    }

    /**
     * Returns true only when a layout exists and the state is one of 0 to 9; any other number
     * returns false after the layout has been prepared.
     */
    override fun render(activity: Activity, tutorialState: Int): Boolean {
        // A layout is inflated again when there is none or when the container belongs to another
        // activity, compared by its context.
        if (tutorialRoot == null || tutorialRoot?.context != activity) {
            // Remove the bubbles left in the previous activity after a delay
            tutorialRoot?.let { tutorial ->
                handler.postDelayed({
                    // When this runs, tutorialRoot already points at the new container, so the
                    // identity check in destroyTutorial leaves it set and keeps the handler's
                    // other posts; a later destroyTutorial on the current root cancels this post
                    // if it is still pending.
                    destroyTutorial(tutorial)
                }, 1000)
            }

            // Without a container nothing is inflated, and the old root stays set until its
            // delayed teardown runs.
            val root = activity.findViewById<ViewGroup>(R.id.tutorial_container) ?: return false
            // Clearing leftover children first keeps a single tutorial layout in the container.
            if (root.childCount > 0) {
                // Empties a container that still holds views, so only one tutorial layout is ever
                // attached to it.
                destroyTutorial(root)
            }

            tutorialRoot = LayoutInflater.from(activity)
                    .inflate(R.layout.tutorial_bubbles, root, true) as ViewGroup
            // Must follow every inflation; otherwise the lateinit fields keep pointing into the
            // previous activity's layout.
            getViews()
        }

        tutorialRoot ?: return false

        // States map one-to-one onto the show methods below.
        when(tutorialState) {
            0 -> {
                showWelcomeState()
                return true
            }
            1 -> {
                showUnitsState()
                return true
            }
            2 -> {
                showCheckShopState()
                return true
            }
            3 -> {
                showShopState()
                return true
            }
            4 -> {
                showCheckGamesState()
                return true
            }
            5 -> {
                showGamesState()
                return true
            }
            6 -> {
                showUnitMultiplierState()
                return true
            }
            7 -> {
                showGxpState()
                return true
            }
            8 -> {
                showPxpState()
                return true
            }
            9 -> {
                showFinalState()
                return true
            }
        }

        return false
    }

    override fun onHide() {
        destroyTutorial(tutorialRoot)
    }

    /**
     * Resets the status bar of the root's activity and removes all its children; only when the
     * root is the current one does it forget it and cancel every pending handler post, including
     * delayed teardowns.
     */
    internal fun destroyTutorial(root: ViewGroup?) {
        ScreenUtils.setStatusBarColor(root?.context as Activity?, defaultStatusBar)
        root?.removeAllViews()
        if (tutorialRoot == root) {
            tutorialRoot = null
            handler.removeCallbacksAndMessages(null)
        }
    }

    override fun setUpInviteDialog(body: String?, listener: MaterialDialog.SingleButtonCallback?) {
        // A null body is stored as an empty string.
        inviteBody = body ?: ""
        inviteListener = listener
    }

    private fun getViews() {
        tutorialRoot?.let { root ->
            imageBubble = root.findViewById(R.id.image_bubble)
            speechBubble = root.findViewById(R.id.speech_bubble)
            block = root.findViewById(R.id.block_overlay)
            clickOverlay = root.findViewById(R.id.invisible_click)
            blockStart = root.findViewById(R.id.block_start)
            blockEnd = root.findViewById(R.id.block_end)
            blockTopBar = root.findViewById(R.id.block_top_bar)
        }
    }

    /**
     * Only states 1 and 7 consume back presses, read from TutorialOverlay's saved state; for
     * example unitsSubstate 2 drops to 1, shows button 1 and returns true, while 0 drops to -1 and
     * returns false so the caller handles back.
     */
    override fun onBackPressed(): Boolean {
        return when(TutorialOverlay.loadTutorialState()) {
            1-> decrementUnitsSubstate()
            7-> decrementGxpSubstate()
            else -> false
        }
    }

    override fun onShow() {}

    /**
     * Shows the image bubble with a title in place of the speech bubble; its Next button moves on
     * to state 1.
     */
    private fun showWelcomeState() {
        showDefaults()
        speechBubble.visibility = View.GONE
        imageBubble.apply {
            visibility = View.VISIBLE
            showTitle(true)
            showSkipButton(false)
            setTailPosition(0, 0.5f)
            setMessageText(R.string.tutorial_intro)
            setButtonText(context.getString(R.string.letsgo_button))
            nextClickListener = { view ->
                TutorialOverlay.incrementTutorialClick.onClick(view)
            }
            skipClickListener = {
                TutorialOverlay.skipTutorial(speechBubble.context)
            }
            setGradientBackground(welcomeColor, welcomeColor, welcomeStatusBar)
            setImageResource(R.drawable.tutorial_bear_start)
        }
    }

    /**
     * Places the speech bubble 50 dp from the edge chosen by gravity mode 1, then shows the
     * current top bar button.
     */
    private fun showUnitsState() {
        showDefaults()
        speechBubble.apply {
            setBubbleGravity(1, ScreenUtils.getPixels(context, 50))
            setGradientBackground(clearColor, gradientColor, defaultStatusBar)
        }
        showUnitsSubstate()
    }

    private fun showUnitsSubstate() {
        // Clamping also covers a state that is shown again; after the last Next, unitsSubstate is
        // 4, and rendering state 1 again shows index 3, the last button.
        unitsSubstate = unitsSubstate.coerceIn(0, numberOfTopBarButtons - 1)
        // With the loyalty top bar, index 0 reads buttonList[1], index 3 reads buttonList[4].
        val position = if (TopBarConfiguration.isLoyaltyStatusTopBar) unitsSubstate + 1 else unitsSubstate
        setUpTopBarBubble(buttonList[position], unitsSubstate)
    }

    /**
     * Gets the tail position and message for one button from BubbleTutorialRenderer and rebinds
     * Next, so each click either shows the following button or leaves the state.
     */
    private fun setUpTopBarBubble(type: Int, index: Int) {
        speechBubble.let { bubble ->
            val renderer = BubbleTutorialRenderer(bubble.context, TopBarConfiguration.isLoyaltyStatusTopBar)
            val params = renderer.getTopBarBubbleParams(type, index)
            bubble.apply {
                setTailPosition(1, params.tailPosition)
                setMessageText(params.message)
                // Starting at 3, one click makes unitsSubstate 4, which equals the button count,
                // so the tutorial advances instead of drawing a fifth bubble.
                nextClickListener = { view ->
                    unitsSubstate++
                    val shouldIncrement = unitsSubstate >= numberOfTopBarButtons
                    if (shouldIncrement) {
                        TutorialOverlay.incrementTutorialClick.onClick(view)
                    } else {
                        showUnitsSubstate()
                    }
                }
            }
        }
    }

    /**
     * Returns whether the decremented index is still valid; a -1 left behind is clamped back to 0
     * on the next render.
     */
    private fun decrementUnitsSubstate(): Boolean {
        unitsSubstate--
        val shouldGoBack = unitsSubstate >= 0
        if (shouldGoBack) {
            showUnitsSubstate()
        }
        return shouldGoBack
    }

    /**
     * Offsets the bubble by the anchor's screen top plus a third of its height; for example top
     * 600 and height 90 give 630.
     */
    private fun showGxpState() {
        val anchor: View = (speechBubble.context as Activity).findViewById(TutorialMeasurements.GXP.id)

        anchor.also { view ->
            if (view.height > 0) {
                showDefaults()
                speechBubble.apply {
                    setTailPosition(1, 0.5f)
                    setBubbleGravity(1, view.height / 3 + getLocationTop(view))
                    setGradientBackground(clearColor, gradientColor, defaultStatusBar)
                }
                showGxpSubstate(view)
            } else {
                view.post {
                    showGxpState()
                }
            }
        }
    }

    /**
     * Redraws the whole state when the substate stays at 1 or above; for example 2 becomes 1 and
     * returns true, while 1 becomes 0 and returns false.
     */
    private fun decrementGxpSubstate(): Boolean {
        gxpSubstate--
        val shouldClickBack = gxpSubstate >= GXP_SUBSTATE_1
        if (shouldClickBack) {
            showGxpState()
        }
        return shouldClickBack
    }

    /**
     * Substate 1 advances within the same state without calling showDefaults, so bubble placement
     * stays as set by showGxpState; substate 2 moves the tutorial on.
     */
    private fun showGxpSubstate(gxpView: View) {
        gxpSubstate = gxpSubstate.coerceIn(GXP_SUBSTATE_1, GXP_SUBSTATE_2)
        when (gxpSubstate) {
            GXP_SUBSTATE_1 -> {
                speechBubble.setMessageText(R.string.tutorial_details_gxp_message, R.string.tutorial_details_gxp_name)
                speechBubble.nextClickListener = {
                    gxpSubstate++
                    showGxpSubstate(gxpView)
                }
            }
            GXP_SUBSTATE_2 -> {
                speechBubble.setMessageText(R.string.tutorial_details_gxp_message2)
                speechBubble.nextClickListener = { view ->
                    TutorialOverlay.incrementTutorialClick.onClick(view)
                }
            }
        }
    }

    /**
     * The offset for gravity mode 2 is the distance from the anchor's top to the screen bottom
     * including the navigation bar; for example 1920 + 126 - 1500 gives 546.
     */
    private fun showPxpState() {
        val anchor: View = (speechBubble.context as Activity).findViewById(TutorialMeasurements.PXP_MULTIPLIER.id)

        anchor.also { view ->
            if (view.height > 0) {
                showDefaults()
                speechBubble.apply {
                    setTailPosition(2, 0.5f)
                    setMessageText(R.string.tutorial_details_pxp_message, R.string.tutorial_details_pxp_name)
                    setBubbleGravity(2, ScreenUtils.getScreenHeightPixels(context) +
                            ScreenUtils.getNavBarHeight(context as? Activity) - getLocationTop(view))
                    setGradientBackground(gradientColor, clearColor, defaultStatusBar)
                }
            } else {
                view.post {
                    showPxpState()
                }
            }
        }
    }

    /**
     * Aligns the bubble's offset with the anchor's screen top; the default Next listener from
     * showDefaults advances the tutorial.
     */
    private fun showUnitMultiplierState() {
        val anchor: View = (speechBubble.context as Activity).findViewById(TutorialMeasurements.UNIT_MULTIPLIER.id)

        anchor.also { view ->
            if (view.height > 0) {
                showDefaults()
                speechBubble.apply {
                    setTailPosition(1, 0.5f)
                    setBubbleGravity(1, getLocationTop(view))
                    setMessageText(R.string.tutorial_details_um_message, R.string.tutorial_details_um_name)
                    setGradientBackground(clearColor, gradientColor, defaultStatusBar)
                }
            } else {
                view.post {
                    showUnitMultiplierState()
                }
            }
        }
    }

    /**
     * The Next button is hidden, so this step ends only through input that the unblocked areas let
     * through, while the top bar and the bottom bar stay covered.
     */
    private fun showGamesState() {
        val anchor: View = (speechBubble.context as Activity).findViewById(TutorialMeasurements.CHECK_GAMES.id)

        anchor.also { view ->
            if (view.height > 0) {
                showDefaults()
                speechBubble.apply {
                    setTailPosition(2, 0.5f)
                    setBubbleGravity(1, ScreenUtils.getPixels(context, 12))
                    setMessageText(R.string.tutorial_games_tab_message, R.string.tutorial_games_name, R.attr.icon_games, true)
                    showNextButton(false)
                    setGradientBackground(gradientColor, clearColor, gradientStatusBar)
                }
                block.allowClicks = true
                blockTopBar.visibility = View.VISIBLE
                // Covers a strip as tall as the anchor.
                coverBottomBar(view.height)
            } else {
                view.post { showGamesState() }
            }
        }
    }

    /**
     * Chains blockStart and blockEnd against each other across the full width, each as tall as the
     * given height; unlike setUpBottomClick it leaves no gap for the click overlay, which is
     * hidden.
     */
    private fun coverBottomBar(height: Int) {
        clickOverlay.visibility = View.GONE
        blockStart.visibility = View.VISIBLE
        val params1 = blockStart.layoutParams as ConstraintLayout.LayoutParams
        params1.height = height
        params1.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        params1.endToStart = blockEnd.id
        blockStart.layoutParams = params1
        blockEnd.visibility = View.VISIBLE
        val params2 = blockEnd.layoutParams as ConstraintLayout.LayoutParams
        params2.height = height
        params2.startToEnd = blockStart.id
        params2.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        blockEnd.layoutParams = params2
    }

    /**
     * Same blocking as the games state, with the CHECK_GAMES anchor giving only the covered
     * strip's height.
     */
    private fun showShopState() {
        val anchor: View = (speechBubble.context as Activity).findViewById(TutorialMeasurements.CHECK_GAMES.id)

        anchor.also { view ->
            if (view.height > 0) {
                showDefaults()
                speechBubble.apply {
                    setTailPosition(1, 0.5f)
                    setBubbleGravity(2, ScreenUtils.getPixels(context, 12))
                    setMessageText(R.string.tutorial_shop_tab_message, R.string.tutorial_shop_name)
                    setGradientBackground(clearColor, gradientColor, gradientStatusBar)
                }
                block.allowClicks = true
                blockTopBar.visibility = View.VISIBLE
                coverBottomBar(view.height)
            } else {
                view.post { showShopState() }
            }
        }
    }

    /**
     * Shows the closing image bubble over the game details screen and lays a full-width overlay
     * over the install button, so touches reach the button and finish the tutorial.
     */
    private fun showFinalState() {
        val anchor: GameDetailsButton = (speechBubble.context as Activity).findViewById(R.id.game_details_install_button)

        anchor.also { view ->
            if (view.height > 0) {
                showDefaults()
                speechBubble.visibility = View.GONE
                imageBubble.apply {
                    visibility = View.VISIBLE
                    showTitle(false)
                    showSkipButton(false)
                    setTailPosition(2, 0.5f)
                    setMessageText(R.string.tutorial_details_end_message)
                    setButtonText(context.getString(R.string.tutorial_details_end_button))
                    nextClickListener = { v ->
                        TutorialOverlay.incrementTutorialClick.onClick(v)
                    }
                    setGradientBackground(gradientColor, clearColor, defaultStatusBar)
                    setImageResource(R.drawable.tutorial_bear_end)
                }
                clickOverlay.let { overlay ->
                    overlay.visibility = View.VISIBLE
                    val params = overlay.layoutParams as ConstraintLayout.LayoutParams
                    params.height = view.height
                    params.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                    // Copies the install button's bottom margin so the overlay keeps the same
                    // bottom offset as the button.
                    params.bottomMargin = (view.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
                    overlay.layoutParams = params
                    // This runs for every touch event the overlay receives, and only the final
                    // up event advances the tutorial. Each event is first forwarded to the install
                    // button. Its return
                    // value decides whether the overlay keeps getting the rest of the gesture.
                    overlay.setOnTouchListener { v, event ->
                        val handled = view.onTouchEvent(event)
                        // actionMasked removes the pointer index bits, so a multi-touch gesture is
                        // also checked against ACTION_UP correctly.
                        if (event.actionMasked == MotionEvent.ACTION_UP) {
                            TutorialOverlay.incrementTutorialClick.onClick(v)
                        }
                        handled
                    }
                }
            } else {
                view.post { showFinalState() }
            }
        }
    }

    /**
     * Leaves a centered gap the size of the anchor open; a click there switches MainActivity to
     * page 2 and advances the tutorial.
     */
    private fun showCheckShopState() {
        val anchor: View = (speechBubble.context as Activity).findViewById(TutorialMeasurements.CHECK_SHOP.id)

        anchor.also { view ->
            if (view.height > 0) {
                showDefaults()
                speechBubble.apply {
                    setTailPosition(2, 0.5f)
                    setBubbleGravity(2, view.height)
                    setMessageText(R.string.tutorial_check_shop_message, R.string.tutorial_shop_name, R.attr.icon_shop, true)
                    showNextButton(false)
                    setGradientBackground(gradientColor, clearColor, gradientStatusBar)
                }
                // Pins the overlay to both parent edges, which centers it, with the blocks
                // constrained to either side.
                setUpBottomClick(view.height, view.width, ALIGN_CENTER)
                clickOverlay.setOnClickListener { v ->
                    (v.context as MainActivity).goToPage(2)
                    TutorialOverlay.incrementTutorialClick.onClick(v)
                }
            } else {
                view.post { showCheckShopState() }
            }
        }
    }

    /**
     * Leaves a gap the size of the anchor at the start edge; a click there switches MainActivity
     * to page 0 and advances the tutorial.
     */
    private fun showCheckGamesState() {
        val anchor: View = (speechBubble.context as Activity).findViewById(TutorialMeasurements.CHECK_GAMES.id)

        anchor.also { view ->
            if (view.height > 0) {
                showDefaults()
                speechBubble.apply {
                    setTailPosition(2, 0.1f)
                    setBubbleGravity(2, view.height)
                    setMessageText(R.string.tutorial_check_games_message, R.string.tutorial_games_name, R.attr.icon_games, true)
                    showNextButton(false)
                    setGradientBackground(gradientColor, clearColor, gradientStatusBar)
                }
                clickOverlay.let { overlay ->
                    overlay.visibility = View.VISIBLE
                    val params = overlay.layoutParams as ConstraintLayout.LayoutParams
                    params.height = view.height
                    params.width = view.width
                    params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    params.endToEnd = ConstraintLayout.LayoutParams.UNSET
                    overlay.layoutParams = params
                    overlay.setOnClickListener { v ->
                        (overlay.context as MainActivity).goToPage(0)
                        TutorialOverlay.incrementTutorialClick.onClick(v)
                    }
                }
                // Reapplies size and constraints with the start alignment and places the blocks
                // around the overlay.
                setUpBottomClick(view.height, view.width, ALIGN_START)
            } else {
                view.post { showCheckGamesState() }
            }
        }
    }

    /**
     * Hides every optional view, turns off allowClicks and resets the speech bubble's Next, so
     * each state starts from the same baseline; click listeners and layout params on the hidden
     * views keep their old values.
     */
    private fun showDefaults() {
        imageBubble.visibility = View.GONE
        clickOverlay.visibility = View.GONE
        blockStart.visibility = View.GONE
        blockEnd.visibility = View.GONE
        blockTopBar.visibility = View.GONE
        block.allowClicks = false
        speechBubble.apply {
            visibility = View.VISIBLE
            showNextButton(true)
            nextClickListener = { view ->
                TutorialOverlay.incrementTutorialClick.onClick(view)
            }
        }
    }

    /**
     * Sizes the click overlay to h by w and places blockStart and blockEnd on its two sides, each
     * h tall, so only the overlay's area stays open.
     */
    private fun setUpBottomClick(h: Int, w: Int, align: Int) {
        clickOverlay.visibility = View.VISIBLE
        val params = clickOverlay.layoutParams as ConstraintLayout.LayoutParams
        params.height = h
        params.width = w
        // Clears the bottom margin that showFinalState may have copied onto the overlay.
        params.bottomMargin = 0
        when(align) {
            ALIGN_START-> {
                params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                params.endToEnd = ConstraintLayout.LayoutParams.UNSET
            }
            ALIGN_CENTER-> {
                params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            }
        }
        clickOverlay.layoutParams = params

        blockStart.visibility = View.VISIBLE
        val params1 = blockStart.layoutParams as ConstraintLayout.LayoutParams
        params1.height = h
        params1.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        params1.endToStart = clickOverlay.id
        blockStart.layoutParams = params1

        blockEnd.visibility = View.VISIBLE
        val params2 = blockEnd.layoutParams as ConstraintLayout.LayoutParams
        params2.height = h
        params2.startToEnd = clickOverlay.id
        params2.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        blockEnd.layoutParams = params2
    }

    /**
     * Returns the view's top in screen coordinates, which counts the status bar, unlike a
     * parent-relative top.
     */
    private fun getLocationTop(view: View): Int {
        val xy = IntArray(2)
        view.getLocationOnScreen(xy)
        return xy[1]
    }
}
