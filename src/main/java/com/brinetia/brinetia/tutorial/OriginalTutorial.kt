/*
 * Drives a step-by-step onboarding overlay, drawn over the host activity from one inflated
 * tutorial layout. render takes a step number, locates the view to highlight and fills the shared
 * overlay views: a hole-punched backdrop, blocking strips, a hint text, a pointer arrow, progress
 * dots and next/skip buttons. Step 0 shows the welcome screen and steps 1 to 9 highlight views.
 * The same views are reused for each step, so each pass must reset whatever the previous step set.
 * The overlay root is kept in tutorialRoot and rebuilt when render is called with a different
 * activity. Teardown goes through destroyTutorial, which also cancels queued handler work.
 */
package com.brinetia.brinetia.tutorial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.text.SpannableString
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.tabs.TabLayout
import com.brinetia.brinetia.R
import com.brinetia.brinetia.campaigns.CampaignPromptManager
import com.brinetia.brinetia.dialogs.PredefinedDialogs
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.imageutils.CircleCount
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.BlockView
import com.brinetia.brinetia.views.HoleView

class OriginalTutorial : Tutorial {
    companion object {
        private const val FIRST_SECTION = 7
        private const val CIRCLE_SIZE = 3.5f
        private const val CALCULATED_CIRCLE_WIDTH = 10
        private const val CALCULATED_CIRCLE_SPACE = 7
        private const val CALCULATED_CIRCLE_PADDING = 4
        private const val HOLE_PADDING = 5
        private const val ARROW_WIDTH = 21
        private const val ARROW_HEIGHT = 30
        private const val ARROW_SPACING = 15
        private const val CIRCLE_SPACING = 5
    }

    /**
     * Created without an explicit looper, so it posts to the looper of the thread that constructs
     * this object; render uses it only for the delayed teardown of a replaced root.
     */
    private val handler: Handler = Handler()
    /**
     * Holds what inflate returned for the current activity; it is cleared by destroyTutorial and
     * compared by identity there.
     */
    private var tutorialRoot: ViewGroup? = null
    private var inviteBody: String = ""
    /**
     * Set through setUpInviteDialog; when non-null, the step 1 click shows the invite bonus dialog
     * instead of advancing straight away.
     */
    private var inviteListener: MaterialDialog.SingleButtonCallback? = null

    /**
     * Returns null, so getWelcomeView leaves the progress image as it is and setUpIdView hides it.
     */
    private val tutorialCircles: CircleCount?
        get() = null

    /**
     * The context is cast to Activity, so this relies on render having inflated the root from an
     * activity.
     */
    override fun onShow() {
        ScreenUtils.setStatusBarColor(tutorialRoot?.context as Activity?, R.attr.colorStatusBarTutorial)
    }

    override fun onHide() {
        destroyTutorial(tutorialRoot)
    }

    /**
     * Returns true only when a step was drawn; false means there is no local user, no tutorial
     * container, an unknown step, no games on step 5, or a missing target view.
     */
    override fun render(activity: Activity, tutorialState: Int): Boolean {
        // No tutorial is drawn until a local user exists.
        UserManager.localUser() ?: return false
        // The overlay is rebuilt on first use and whenever the caller passes an activity other
        // than the one that owns the current root.
        if (tutorialRoot == null || tutorialRoot?.context != activity) {
            // The old root is torn down one second later instead of now. If the new root is
            // destroyed before then, destroyTutorial's removeCallbacksAndMessages drops this
            // pending teardown.
            tutorialRoot?.let { oldRoot ->
                handler.postDelayed({ destroyTutorial(oldRoot) }, 1000)
            }
            val tutorialContainer =
                activity.findViewById<ViewGroup>(R.id.tutorial_container) ?: return false
            // Whatever the container already holds has its children removed before the layout is
            // inflated again, so stale overlay views do not pile up.
            if (tutorialContainer.childCount > 0) {
                val existingRoot = tutorialContainer.getChildAt(0) as ViewGroup
                destroyTutorial(existingRoot)
            }
            // With attachToRoot true, LayoutInflater.inflate returns the container itself, so
            // tutorialRoot refers to tutorial_container and destroyTutorial on it empties the
            // container.
            tutorialRoot = LayoutInflater.from(activity)
                .inflate(R.layout.tutorial, tutorialContainer, true) as ViewGroup
        }

        tutorialRoot?.let { root ->
            if (tutorialState == 0) {
                return getWelcomeView(activity, root)
            }

            val tutorialText: SpannableString
            val measurements: TutorialMeasurements
            val circleProgress = tutorialCircles
            val showNext: Boolean
            val listener: View.OnClickListener?
            val useOverlay: Boolean
            // Each branch picks the hint text, the highlight geometry, whether the Next button
            // shows, and whether the tap target is the highlighted area (useOverlay) or the Next
            // button.
            when (tutorialState) {
                1 -> {
                    tutorialText = StringHelper.insertBoldString(
                        activity,
                        activity.getString(R.string.tutorial_units),
                        activity.getString(R.string.units)
                    )
                    measurements = TutorialMeasurements.UNITS
                    showNext = true
                    useOverlay = false
                    // On the first click with an invite pending, the hint and arrow are blanked
                    // and the success dialog opens. Because show() returned a dialog, the click
                    // then stops without advancing; the dialog's positive callback is
                    // inviteListener.
                    listener = View.OnClickListener {
                        val currentInviteListener = inviteListener

                        // Copied to a local so the null check and the onPositive call see the same
                        // value.
                        if (currentInviteListener != null) {
                            val overlayText =
                                root.findViewById<TextView>(R.id.tutorial_text)
                            overlayText.text = ""
                            val overlayArrow = root.findViewById<View>(R.id.tutorial_arrow)
                            overlayArrow.visibility = View.INVISIBLE
                            val dialog = PredefinedDialogs
                                .getSuccessDialog(it.context)
                                .setTitle(it.context.getString(R.string.invite_bonus))
                                .setDescription(inviteBody)
                                .setPositiveText(it.context.getString(R.string.sweet_confirm))
                                .onPositive(currentInviteListener)
                                .show()
                            if (dialog != null) {
                                return@OnClickListener
                            }
                        }
                        TutorialOverlay.incrementTutorialClick.onClick(it)
                    }
                }

                2 -> {
                    tutorialText = StringHelper.insertBoldString(
                        activity,
                        activity.getString(R.string.tutorial_check_shop),
                        activity.getString(R.string.reward_shop)
                    )
                    measurements = TutorialMeasurements.CHECK_SHOP
                    showNext = false
                    useOverlay = true
                    // Only a MainActivity can switch pages. From any other context the click does
                    // nothing, so the tutorial stays on this step.
                    listener = View.OnClickListener {
                        val context = it.context
                        if (context !is MainActivity) {
                            return@OnClickListener
                        }
                        context.goToPage(2)
                        TutorialOverlay.incrementTutorialClick.onClick(it)
                    }
                }

                3 -> {
                    tutorialText = StringHelper.insertBoldString(
                        activity,
                        activity.getString(R.string.tutorial_shop),
                        activity.getString(R.string.reward_shop)
                    )
                    measurements = TutorialMeasurements.SHOP
                    showNext = true
                    useOverlay = false
                    // Plain steps advance through the shared increment listener attached to the
                    // Next button.
                    listener = TutorialOverlay.incrementTutorialClick
                }

                4 -> {
                    tutorialText = SpannableString(activity.getString(R.string.tutorial_check_games))
                    measurements = TutorialMeasurements.CHECK_GAMES
                    showNext = false
                    useOverlay = true
                    listener = View.OnClickListener {
                        val context = it.context
                        if (context !is MainActivity) {
                            return@OnClickListener
                        }
                        // The campaign notification is scheduled before the page switch and before
                        // the step counter moves.
                        CampaignPromptManager.scheduleNotification(context)
                        context.goToPage(0)
                        TutorialOverlay.incrementTutorialClick.onClick(it)
                    }
                }

                5 -> {
                    val gameCount = GameManager.getInstance().numberOfGames
                    // Step 5 points at a game, so with zero games render returns false and nothing
                    // is redrawn.
                    if (gameCount <= 0) {
                        return false
                    } else {
                        tutorialText = StringHelper.insertBoldString(
                            activity,
                            activity.getString(R.string.tutorial_pick_game),
                            activity.getString(R.string.tutorial_games)
                        )
                        measurements = TutorialMeasurements.GAMES
                        showNext = false
                        useOverlay = false
                        // No listener and no Next button, so neither the button nor the highlight
                        // advances this step; the arrow keeps bouncing.
                        listener = null
                    }
                }

                6 -> {
                    // The reward_rate feature supplies the raw string for this resource id, and
                    // StringInterpolator expands it before "units" is made bold.
                    val rewardRate = FeatureManager.getFeature("reward_rate")

                    tutorialText = StringHelper.insertBoldString(
                        activity,
                        StringInterpolator.interpolateString(
                            activity,
                            rewardRate.getStringById(activity, R.string.tutorial_unit_multiplier)
                        ),
                        activity.getString(R.string.units)
                    )
                    measurements = TutorialMeasurements.UNIT_MULTIPLIER
                    showNext = true
                    useOverlay = false
                    listener = TutorialOverlay.incrementTutorialClick
                }

                7 -> {
                    tutorialText = StringHelper.insertBoldString(
                        activity,
                        activity.getString(R.string.tutorial_gxp),
                        activity.getString(R.string.gxp)
                    )
                    measurements = TutorialMeasurements.GXP
                    showNext = true
                    useOverlay = false
                    listener = TutorialOverlay.incrementTutorialClick
                }

                // Step 8 reuses the GXP geometry of step 7 and only changes the text.
                8 -> {
                    tutorialText = StringHelper.insertBoldString(
                        activity,
                        StringInterpolator.getString(activity, R.string.tutorial_gxp2),
                        activity.getString(R.string.units)
                    )
                    measurements = TutorialMeasurements.GXP
                    showNext = true
                    useOverlay = false
                    listener = TutorialOverlay.incrementTutorialClick
                }

                9 -> {
                    tutorialText = StringHelper.insertBoldString(
                        activity,
                        activity.getString(R.string.tutorial_pxp_multiplier),
                        activity.getString(R.string.pxp)
                    )
                    measurements = TutorialMeasurements.PXP_MULTIPLIER
                    showNext = true
                    useOverlay = false
                    listener = TutorialOverlay.incrementTutorialClick
                }

                else -> return false
            }

            // circleProgress comes from tutorialCircles, so it is null here as well.
            return setUpIdView(
                activity,
                root,
                tutorialText,
                measurements,
                circleProgress,
                showNext,
                listener,
                useOverlay
            )
        }

        return false
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    /**
     * A null body is stored as an empty string, so the dialog description is never null.
     */
    override fun setUpInviteDialog(body: String?, listener: MaterialDialog.SingleButtonCallback?) {
        inviteBody = body ?: ""
        inviteListener = listener
    }

    /**
     * Resets the shared overlay into the welcome layout: the greeting and intro are shown, the
     * block covers the full height, the highlight is removed and only the Next button advances.
     * Returns false only when there is no local user.
     */
    private fun getWelcomeView(context: Context, tutorialView: View): Boolean {
        val user = UserManager.localUser() ?: return false
        tutorialView.findViewById<TextView>(R.id.tutorial_welcome).let {
            it.visibility = View.VISIBLE
            it.text =
                StringHelper.insertString(context.getString(R.string.tutorial_welcome), user.name)
        }

        // A MATCH_PARENT block makes the whole screen modal while the welcome text is up.
        tutorialView.findViewById<BlockView>(R.id.tutorial_block).let {
            val layoutParams = it.layoutParams
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            it.layoutParams = layoutParams
        }

        tutorialView.findViewById<TextView>(R.id.tutorial_intro).let {
            it.visibility = View.VISIBLE
            it.text = context.getString(R.string.tutorial_intro)
        }

        tutorialView.findViewById<TextView>(R.id.tutorial_next).let {
            it.visibility = View.VISIBLE
            it.text = context.getString(R.string.letsgo_button)
        }

        showSkip(tutorialView)

        // Progress
        tutorialView.findViewById<ImageView>(R.id.tutorial_progress)
            .let {
                // Width formula with total = 3: 4 + 10 * 3 + 7 * 2 = 48, which is then passed
                // through ScreenUtils.getPixels.
                val dots = tutorialCircles
                val layoutParams = it.layoutParams as RelativeLayout.LayoutParams
                if (dots != null) {
                    it.visibility = View.VISIBLE
                    val total: Int = dots.totalCircles
                    layoutParams.width = ScreenUtils.getPixels(
                        context,
                        CALCULATED_CIRCLE_PADDING + CALCULATED_CIRCLE_WIDTH * total + CALCULATED_CIRCLE_SPACE * (total - 1)
                    )
                    it.layoutParams = layoutParams
                    it.setImageDrawable(dots)
                }
            }

        // Hide arrow
        tutorialView.findViewById<View>(R.id.tutorial_arrow).let {
            it.clearAnimation()
            it.visibility = View.GONE
        }

        // Hide text
        tutorialView.findViewById<View>(R.id.tutorial_text).visibility = View.GONE

        // Clear button click
        tutorialView.findViewById<View>(R.id.tutorial_button).setOnClickListener(null)

        // Hide the highlight
        tutorialView.findViewById<HoleView>(R.id.tutorial_back).let {
            // A zero-sized hole means no area of the backdrop is cut out.
            it.setParameters(0, 0, 0, 0)
            it.invalidate()
        }

        // Show custom "Next" button
        tutorialView.findViewById<View>(R.id.tutorial_next_button).let {
            it.visibility = View.VISIBLE
            // The shared overlay tap target had its listener cleared above, so only this button
            // moves to step 1.
            it.setOnClickListener(TutorialOverlay.incrementTutorialClick)
        }

        return true
    }

    /**
     * Highlights one view described by tutorialMeasurements and lays out the hint text, arrow,
     * dots and buttons around that rectangle. It returns false when the id is non-zero but the
     * view cannot be found, for instance when the RecyclerView row at recyclerPosition is not laid
     * out yet.
     */
    private fun setUpIdView(
        activity: Activity,
        tutorialView: View,
        text: SpannableString,
        tutorialMeasurements: TutorialMeasurements,
        tutorialCircles: CircleCount?,
        showNext: Boolean,
        listener: View.OnClickListener?,
        isOverlay: Boolean
    ): Boolean {
        // The target is found in one of four ways: an id of 0 means no view and fixed geometry; on
        // GameDetails it is a child of a RecyclerView row; with a negative tabPosition it is a
        // plain view by id; otherwise it is a tab inside a TabLayout.
        val focusView = when {
            tutorialMeasurements.id == 0 ->
                null
            activity is GameDetails -> {
                val viewPager = activity.getViewPager()
                val gameDetailsFragment = viewPager?.gameDetailsFragment
                val recycler =
                    gameDetailsFragment?.view?.findViewById<RecyclerView>(R.id.content_view)
                val manager = recycler?.layoutManager
                val holder = manager?.findViewByPosition(tutorialMeasurements.recyclerPosition)

                holder?.findViewById<View>(tutorialMeasurements.id)
            }
            // For tabs, child 0 of the TabLayout is taken as the strip holding the tab views, and
            // the tab at tabPosition is picked from it.
            tutorialMeasurements.tabPosition < 0 ->
                activity.findViewById<View>(tutorialMeasurements.id)
            else ->
                (activity.findViewById<View>(tutorialMeasurements.id) as? TabLayout)
                    ?.getChildAt(0)
                    ?.let {
                        (it as? ViewGroup)
                    }?.getChildAt(tutorialMeasurements.tabPosition)
        }
        if (focusView == null && (tutorialMeasurements.id != 0)) {
            return false
        }
        // The array stays at 0,0 when focusView is null, but those coordinates are not used in
        // that case.
        val viewInWindowLocation = intArrayOf(0, 0)
        focusView?.getLocationOnScreen(viewInWindowLocation)

        val padding = ScreenUtils.getPixels(activity, HOLE_PADDING)
        val screenWidth = ScreenUtils.getScreenWidthPixels(activity)
        val screenHeight = ScreenUtils.getScreenHeightPixels(activity)
        val statusBarHeight = ScreenUtils.getStatusBarHeight(activity)
        val top: Int
        val left: Int
        val width: Int
        val height: Int
        // Without a target, the hole spans the screen width inset by the padding on each side,
        // with top and height taken from the measurements.
        if (focusView == null) {
            top = tutorialMeasurements.getTop(activity)
            left = padding
            width = screenWidth - padding * 2
            height = screenHeight - ScreenUtils.getPixels(activity, tutorialMeasurements.height)
        } else {
            // A hole is padded on all sides when the step is not a tab (tabPosition -1) or the
            // view nearly fills the screen width. Other tabs are outlined flush so that
            // neighbouring tabs are not covered.
            val isSpanning =
                tutorialMeasurements.tabPosition == -1 || focusView.measuredWidth + padding * 2 >= screenWidth
            val topPadding = if (isSpanning) padding else 0
            val sidePadding = if (isSpanning) padding else 0
            // Screen coordinates include the status bar, so its height is subtracted. For example,
            // a view at y 300 with a 60 px status bar and 13 px padding gives a top of 227.
            top = viewInWindowLocation[1] - statusBarHeight - topPadding
            left = viewInWindowLocation[0] - sidePadding
            // A wide measurement stretches the hole across the screen whatever the target's own
            // width.
            width =
                if (tutorialMeasurements.wide) screenWidth - padding * 2 else (focusView.measuredWidth + sidePadding * 2)
            height = focusView.measuredHeight + topPadding * 2
        }

        tutorialView.findViewById<HoleView>(R.id.tutorial_back).let {
            it.setParameters(
                top,
                left,
                width,
                height
            )
        }

        // getBlockHeight is called twice. A result of 0 is read as "fill the parent"; any other
        // value is used as the height.
        tutorialView.findViewById<BlockView>(R.id.tutorial_block).let {
            val layoutParams = it.layoutParams
            layoutParams.height =
                if (tutorialMeasurements.getBlockHeight(activity) == 0)
                    ViewGroup.LayoutParams.MATCH_PARENT
                else
                    tutorialMeasurements.getBlockHeight(activity)
            it.layoutParams = layoutParams
        }

        // The bottom block takes getBottomBlockHeight as is, so 0 collapses it.
        tutorialView.findViewById<BlockView>(R.id.tutorial_bottom_block).let {
            val layoutParams = it.layoutParams
            layoutParams.height = if (tutorialMeasurements.getBottomBlockHeight(activity) == 0) 0
            else tutorialMeasurements.getBottomBlockHeight(
                activity
            )
            it.layoutParams = layoutParams
        }

        // Set up button behavior
        val overlay = tutorialView.findViewById<View>(R.id.tutorial_button)
        val next = tutorialView.findViewById<View>(R.id.tutorial_next_button)
        // In overlay mode the transparent tap target is moved and resized to the hole through its
        // margins, so tapping the highlighted view runs the listener. The Next button's listener
        // is cleared so only the hole advances.
        if (isOverlay) {
            overlay.setOnClickListener(listener)
            val overlayParams = overlay.layoutParams as ViewGroup.MarginLayoutParams
            overlayParams.width = width
            overlayParams.height = height
            overlayParams.topMargin = top
            overlayParams.leftMargin = left
            overlay.layoutParams = overlayParams
            next.setOnClickListener(null)
        } else {
            overlay.setOnClickListener(null)
            next.setOnClickListener(listener)
        }

        // Set up text
        val overlayText = tutorialView.findViewById<TextView>(R.id.tutorial_text)
        overlayText.visibility = View.VISIBLE
        overlayText.text = text
        val overlayTextParams = overlayText.layoutParams as RelativeLayout.LayoutParams
        // Alignment: 0 = start, 1 = center, 2 = end
        when (tutorialMeasurements.alignment) {
            // Passing 0 to addRule removes CENTER_HORIZONTAL, which an earlier centred step may
            // have left on these reused params.
            0 -> {
                overlayText.gravity = Gravity.START
                overlayTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0)
            }
            1 -> {
                overlayText.gravity = Gravity.CENTER
                overlayTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
            2 -> {
                overlayText.gravity = Gravity.END
                overlayTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0)
            }
        }

        // Direction 0 places the text below the arrow, anything else above it
        if (tutorialMeasurements.direction != 0) {
            // Each branch removes the opposite anchor rule. The params persist between steps, and
            // keeping both BELOW and ABOVE would pin the text between them.
            overlayTextParams.addRule(RelativeLayout.BELOW, 0)
            overlayTextParams.addRule(RelativeLayout.ABOVE, R.id.tutorial_arrow)
            // The bottom margin shrinks as the hole moves down the screen; for example, with a 90
            // px arrow, 45 px spacing and top 500 it comes to 90 - 500 + 90 = -320.
            overlayTextParams.bottomMargin =
                ScreenUtils.getPixels(activity, ARROW_HEIGHT) - top + ScreenUtils.getPixels(
                    activity,
                    ARROW_SPACING
                ) * 2
            overlayTextParams.topMargin = 0
        } else {
            overlayTextParams.addRule(RelativeLayout.BELOW, R.id.tutorial_arrow)
            overlayTextParams.addRule(RelativeLayout.ABOVE, 0)
            overlayTextParams.topMargin = ScreenUtils.getPixels(activity, ARROW_SPACING)
            overlayTextParams.bottomMargin = 0
        }

        overlayText.layoutParams = overlayTextParams

        // Set up arrow
        tutorialView.findViewById<ImageView>(R.id.tutorial_arrow).let {
            it.setImageDrawable(createDrawable(activity, R.attr.icon_tut_arrow))
            it.visibility = View.VISIBLE
            val layoutParams = (it.layoutParams as RelativeLayout.LayoutParams)
            val arrowWidth = ScreenUtils.getPixels(activity, ARROW_WIDTH)
            val arrowSpacing = ScreenUtils.getPixels(activity, ARROW_SPACING)
            val halfScreen = screenWidth / 2
            // With a hole wider than half the screen, the arrow sits at a quarter or three
            // quarters of the width for start or end alignment; otherwise it is centred on the
            // hole. For a 1080 px screen and a 63 px arrow: start gives 207, end gives 747, and a
            // hole at left 100 with width 300 gives 219.
            layoutParams.leftMargin =
                if (width > halfScreen && tutorialMeasurements.alignment == 0)
                    halfScreen / 2 - arrowWidth
                else if (width > halfScreen && tutorialMeasurements.alignment == 2)
                    screenWidth * 3 / 4 - arrowWidth
                else
                    left + width / 2 - arrowWidth / 2

            // With direction 0 the arrow sits one spacing below the hole; otherwise it sits its
            // own height plus one spacing above the hole.
            layoutParams.topMargin =
                if (tutorialMeasurements.direction == 0)
                    top + height + arrowSpacing
                else
                    top - ScreenUtils.getPixels(activity, ARROW_HEIGHT) - arrowSpacing
            it.layoutParams = layoutParams
            // Only direction 1 flips the arrow. Other non-zero directions place the text above the
            // arrow but leave it unrotated.
            it.rotation = if (tutorialMeasurements.direction == 1) 180f else 0f

            // Since && binds tighter than ||, the arrow stays still when a Next button carries the
            // listener, or during tests. It bounces for overlay steps and for steps with no
            // listener.
            if (!isOverlay && listener != null || (CommunicationManager.isRunningTest())) {
                it.clearAnimation()
            } else {
                val animation = AnimationUtils.loadAnimation(activity, R.anim.bounce)
                it.startAnimation(animation)
            }
        }

        // Tutorial progress
        val dots = tutorialView.findViewById<ImageView>(R.id.tutorial_progress)
        // Dots are hidden both when no CircleCount is given and when it reports zero circles.
        if (tutorialCircles == null || tutorialCircles.totalCircles <= 0) {
            dots.visibility = View.GONE
        } else {
            dots.visibility = View.VISIBLE
            val total: Int = tutorialCircles.totalCircles
            (dots.layoutParams as RelativeLayout.LayoutParams).let {
                it.width = ScreenUtils.getPixels(
                    activity,
                    CALCULATED_CIRCLE_PADDING + CALCULATED_CIRCLE_WIDTH * total + CALCULATED_CIRCLE_SPACE * (total - 1)
                )
                dots.layoutParams = it
            }

            dots.setImageDrawable(tutorialCircles)
        }

        val skipNext = tutorialView.findViewById<TextView>(R.id.tutorial_next)
        if (showNext) {
            next.visibility = View.VISIBLE
            skipNext.text = skipNext.context.getString(R.string.next_button)
        } else {
            // The label is blanked as well as hidden, so a later step that shows the button again
            // sets its own text.
            skipNext.text = ""
            next.visibility = View.GONE
        }

        // The welcome and intro texts are shown only by getWelcomeView, so every step after it
        // hides them.
        tutorialView.findViewById<View>(R.id.tutorial_welcome).visibility = View.GONE
        tutorialView.findViewById<View>(R.id.tutorial_intro).visibility = View.GONE

        tutorialView.invalidate()
        tutorialView.findViewById<View>(R.id.tutorial_back).invalidate()
        // After the welcome screen the skip control loses its text and click handler, but its
        // visibility is left unchanged.
        hideSkip(tutorialView)

        return true
    }

    /**
     * Returns quietly when the layout has no skip view.
     */
    private fun hideSkip(root: View) {
        val mSkip: TextView = root.findViewById(R.id.tutorial_skip) ?: return

        mSkip.text = ""
        mSkip.setOnClickListener(null)
    }

    private fun showSkip(root: View) {
        val mSkip: TextView = root.findViewById(R.id.tutorial_skip) ?: return

        mSkip.visibility = View.VISIBLE
        mSkip.setText(R.string.skip_button)
        // The tutorial is ended through TutorialOverlay using the root's context, not the activity
        // that rendered the step.
        mSkip.setOnClickListener { TutorialOverlay.skipTutorial(root.context) }
    }

    /**
     * Restores the primary status bar colour and empties the given root. Only when that root is
     * the current one does it forget the root and cancel queued handler work, so tearing down an
     * old root leaves the current one's pending callbacks in place.
     */
    fun destroyTutorial(root: ViewGroup?) {
        ScreenUtils.setStatusBarColor(root?.context as Activity?, R.attr.colorStatusBarPrimary)

        // A null root skips the view cleanup; the status bar call still receives a null activity.
        root?.removeAllViews()

        // Compared by reference, because the delayed teardown from render passes a root that may
        // no longer be the current one.
        val isCurrentRoot = tutorialRoot === root
        if (isCurrentRoot) {
            tutorialRoot = null
        }

        // When the current root is torn down, this drops every pending callback on this handler,
        // including any delayed teardown queued by render.
        if (isCurrentRoot) {
            handler.removeCallbacksAndMessages(null)
        }
    }
}
