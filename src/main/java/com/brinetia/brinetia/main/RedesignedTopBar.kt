/*
 * Runs a top bar of tab buttons whose order comes from TopBarConfiguration.configuration: a
 * button's type key is looked up in that list, and its index there picks one of the
 * top_bar_button_1 to top_bar_button_5 views. Tapping a button inflates its layout into the
 * activity's tray view, starts it if it is a MainView, and slides the tray open with a
 * ValueAnimator that drives the tray's bottom margin and the backdrop's alpha. The instance fields
 * currentTray, trayState, trayValue and currentView carry this state between clicks, animations
 * and minimize(). setUpTopBar must run first to fill the buttons and wire the backdrop and
 * fling-to-close handlers. updateButtonTexts refreshes the counts from the server and saves a
 * merged user.
 */
package com.brinetia.brinetia.main

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.analytics.AppsflyerManager
import com.brinetia.brinetia.avatars.AvatarManager
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.FlingView
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.contests.ContestsView
import com.brinetia.brinetia.ledger.GemsLedgerView
import com.brinetia.brinetia.ledger.UnitLedgerView

class RedesignedTopBar(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    /**
     * Ordered button type keys; a key's index in this list is the position of its button layout.
     */
    private val buttonList: List<Int> = TopBarConfiguration.configuration
    private var traySlider: ValueAnimator? = null
    private var maxTextWidth = 0
    /**
     * The MainView shown in the tray; it is destroyed before being replaced and when this bar is
     * detached.
     */
    internal var currentView: MainView? = null

    /**
     * Type key of the last requested tray, or NONE after minimizing; it is set even when
     * animateTray returns early.
     */
    internal var currentTray = NONE
        private set
    private var trayState = CLOSED
    /**
     * Current tray bottom margin in pixels: 0 when closed, moving toward the negative pixel value
     * of TRAY_SIZE dp when opening.
     */
    private var trayValue = 0
    /**
     * Built on first access, so it must not be read before the child views are inflated; positions
     * without a view are skipped, so this list can be shorter than buttonList.
     */
    private val buttonLayouts: List<ConstraintLayout> by lazy {
        val returner = ArrayList<ConstraintLayout>()
        for (buttonKey in buttonList.indices) {
            findViewById<ConstraintLayout?>(getButtonViewId(buttonKey))?.let { returner.add(it) }
        }
        returner
    }

    /**
     * targetValue is in dp and is converted to pixels for the animation end; closing an already
     * closed tray (0 against 0) returns before any animation.
     */
    internal fun animateTray(activity: MainActivity, targetValue: Int, dropDownMenuId: Int) {
        currentTray = dropDownMenuId

        if (targetValue == trayValue) {
            return
        }

        trayState = if (targetValue == 0) CLOSING else OPENING

        // Cancelling first lets the new animation start from whatever trayValue the previous one
        // reached, so reversing mid-slide continues from the current margin.
        traySlider?.cancel()

        traySlider = ValueAnimator.ofInt(trayValue, ScreenUtils.getPixels(context, targetValue))

        traySlider?.duration = TRAY_DURATION

        traySlider?.repeatCount = 0

        val tray = activity.findViewById<ConstraintLayout>(R.id.tray)
        val trayBack = activity.findViewById<View>(R.id.tray_back)
        val trayParams = tray?.layoutParams as? ViewGroup.MarginLayoutParams
        // Pixel margin of a fully open tray, negative because the tray is pulled up by a negative
        // bottom margin.
        val trayMax = ScreenUtils.getPixels(context, -TRAY_SIZE).toFloat()
        traySlider?.addUpdateListener { animation ->
            trayValue = animation.animatedValue as Int

            // trayValue / trayMax runs from 0 closed to 1 fully open, and halving caps the
            // backdrop alpha at 0.5; at half open the ratio is 0.5 and the alpha 0.25.
            val fade = trayValue / trayMax / 2f
            trayBack?.alpha = fade

            trayParams?.bottomMargin = trayValue

            // Reassigning the params makes the tray lay itself out again with the new margin.
            tray?.layoutParams = trayParams
        }
        traySlider?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // A margin within 3 pixels of zero counts as closed; hiding the backdrop then
                // stops it from taking taps.
                if (trayValue in -3..3) {
                    trayBack?.visibility = GONE
                    trayState = CLOSED
                } else {
                    trayState = OPEN
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        // The backdrop is shown before starting so it can fade in while the tray opens.
        trayBack?.visibility = VISIBLE

        traySlider?.start()
    }

    /**
     * Cached after the first positive result: the button width minus TEXT_EXTRA_SPACING dp. A
     * result of zero or less is not kept and is recomputed on each call.
     */
    private fun getMaxTextWidth(context: Context): Int {
        if (maxTextWidth > 0) {
            return maxTextWidth
        }
        maxTextWidth =
            (TopBarConfiguration.getButtonWidth(context) -
                    ScreenUtils.getPixels(context, TEXT_EXTRA_SPACING))
        return maxTextWidth
    }

    internal fun highlightSelectedTab(selectedType: Int) {
        // A negative type, NONE included, selects no tab.
        val selectedTab: ConstraintLayout? = if (selectedType < 0 || buttonList.size < selectedType) {
            null
        } else {
            buttonLayouts[buttonList.indexOf(selectedType)]
        }
        // With NONE every tab is drawn at full alpha; otherwise only the selected tab is full and
        // the rest drop to 0.35.
        for (buttonLayout in buttonLayouts) {
            buttonLayout.alpha = if (buttonLayout == selectedTab || selectedType == NONE) {
                ALPHA_FULL
            } else {
                ALPHA_FADED
            }
        }
    }

    /**
     * True between the start and end of a tray animation; clicks and minimize() ignore input while
     * it holds.
     */
    internal fun isTrayMoving(): Boolean {
        return trayState == CLOSING || trayState == OPENING
    }

    /**
     * Leaves the button untouched when the configuration gives no parameters for this type or no
     * layout exists at its position.
     */
    private fun setUpButton(number: Int, user: User, activity: MainActivity) {
        val buttonParams = TopBarConfiguration.getButtonParams(number, user)
        if (buttonParams != null) {
            val position = buttonList.indexOf(number)
            if (position in buttonLayouts.indices) {
                setUpItem(activity, buttonLayouts[position], buttonParams.imageId, buttonParams.textColor, buttonParams.primaryNumber, buttonParams.slashNumber, buttonParams.layoutId, number)
            }
        }
    }

    /**
     * Fills one button's icon and count and, when clickViewId is not 0, binds the tap that opens
     * its tray layout.
     */
    private fun setUpItem(
            activity: MainActivity,
            container: ConstraintLayout?,
            @DrawableRes imageResId: Int,
            @AttrRes textColor: Int,
            primaryNumber: Int,
            slashNumber: Int,
            clickViewId: Int,
            selectedType: Int
    ) {
        val image: ImageView? = container?.findViewById(R.id.image)
        val number: TextView? = container?.findViewById(R.id.number)
        val buttonToClick: ShrinkableConstraintLayout? = container?.findViewById(R.id.shrink)
        val tray = activity.findViewById<ConstraintLayout>(R.id.tray)

        // This button type uses a fixed 24dp icon
        if (selectedType == 4) {
            val layoutParams = image?.layoutParams
            if (layoutParams != null) {
                layoutParams.height = ScreenUtils.getPixels(context, 24)
                layoutParams.width = ScreenUtils.getPixels(context, 24)
            }
            image?.requestLayout()
        }

        // Auto-size is turned off so that the fixed 24dp size below applies and the measurement
        // reflects it.
        number?.let { TextViewCompat.setAutoSizeTextTypeWithDefaults(it, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE) }

        number?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_MAX_SIZE.toFloat())

        image?.setImageResource(imageResId)
        // A zero slashNumber shows the plain count; otherwise StringHelper combines the count with
        // the slash_number text holding slashNumber, in the hint color at 0.66 scale.
        if (slashNumber == 0) {
            number?.text = primaryNumber.toString()
        } else {
            val numberString = "$primaryNumber::1"
            number?.text = StringHelper.insertFormattedString(
                    activity,
                    numberString,
                    StringHelper.insertString(context.getString(R.string.slash_number), slashNumber.toString()),
                    R.attr.colorHintText,
                    false,
                    0,
                    0.66f
            )
        }
        // A custom text color is applied only in the light theme; other themes keep the layout's
        // color.
        if (number != null && AppManager.isLightTheme()) {
            number.setTextColor(activity.getAttrColor(textColor))
        }

        // Measuring with 0, 0 means unspecified in both dimensions, which gives the text's natural
        // width at 24dp.
        number?.measure(0, 0)
        // Auto-size is enabled only when the text overflows: for example, text measuring 120px
        // against a 100px limit is shrunk between 8dp and 24dp in 1dp steps until it fits.
        if (number != null && number.measuredWidth >= getMaxTextWidth(activity)) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    number,
                    TEXT_MIN_SIZE,
                    TEXT_MAX_SIZE,
                    TEXT_STEP_SIZE,
                    TypedValue.COMPLEX_UNIT_DIP
            )
        }
        number?.invalidate()

        // Type 1 gets a fixed 18dp size, but only when more than four buttons are configured.
        if (selectedType == 1 && buttonList.size > 4) {
            number?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SPECIAL_CONTEST_TEXT_SIZE)
        }

        if (buttonToClick != null) {
            buttonToClick.setRemoveImageOnCancel(true)
        }
        // A clickViewId of 0 means the button has no tray layout, so no click handler is bound.
        if (clickViewId != 0 && buttonToClick != null) {
            buttonToClick.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // A tap is ignored while the tray is moving, and tapping the tab that is
                    // already open closes it.
                    if (isTrayMoving()) {
                        return
                    }

                    if (currentTray == selectedType) {
                        minimize()
                        return
                    }
                    currentView?.onDestroy()

                    tray?.removeAllViews()
                    // The layout is inflated with the tray as parent but not attached, so its
                    // layout params fit the tray; it is added only after its callbacks are set.
                    val newView: View = LayoutInflater.from(context).inflate(clickViewId, tray, false)
                    val visitBundle = Bundle()
                    visitBundle.putInt("DROP_DOWN", selectedType)
                    Analytics.logEvent("REDESIGN_TAB_CLICK", visitBundle)
                    // The ledger views' shop callbacks jump to page 2 at the top and close the
                    // tray; ContestsView refreshes the contest button once its contests are
                    // fetched.
                    if (newView is UnitLedgerView) {
                        newView.onShopClick = {
                            activity.goToPageAtTop(2)
                            minimize()
                        }
                    } else if (newView is GemsLedgerView) {
                        newView.onShopClick = {
                            activity.goToPageAtTop(2)
                            minimize()
                        }
                    } else if (newView is ContestsView) {
                        newView.onContestsFetched = { setUpContestItem(activity) }
                    }

                    highlightSelectedTab(selectedType)

                    tray?.addView(newView)

                    // Only MainView instances get onCreate and are stored in currentView.
                    if (newView is MainView) {
                        newView.onCreate()
                        currentView = newView
                    }

                    // Opens the tray to TRAY_SIZE dp and records this type as currentTray.
                    animateTray(activity, -TRAY_SIZE, selectedType)
                }
            })
        }
    }

    private fun setUpUnitLedgerItem(activity: MainActivity, user: User) {
        setUpButton(3, user, activity)
    }

    /**
     * The type must be in buttonList with a layout at its position, or the list lookup throws.
     */
    fun clickButton(type: Int) {
        buttonLayouts[buttonList.indexOf(type)].findViewById<ShrinkableConstraintLayout>(R.id.shrink).performClick()
    }

    /**
     * Returns the count shown on the type 0 button; a missing button or text that does not parse
     * as an integer gives 0.
     */
    fun getCurrentDailyPlayStreak(): Int {
        val returner = buttonList.indexOf(0)

        return if (returner !in buttonLayouts.indices) {
            0
        } else try {
            buttonLayouts[returner].findViewById<TextView>(R.id.number).text.toString().toInt()
        } catch (e: NumberFormatException) {
            0
        }
    }

    /**
     * Parses the number shown on the type 5 button in the same way, with 0 for an absent type or
     * non-numeric text.
     */
    fun getCurrentLoyaltyStatusImage(): Int {
        val returner = buttonList.indexOf(5)

        return if (returner < 0) {
            0
        } else try {
            buttonLayouts[returner].findViewById<TextView>(R.id.number).text.toString().toInt()
        } catch (e: NumberFormatException) {
            0
        }
    }

    /**
     * Returns true only when a close was started; a closed tray or one still moving returns false.
     */
    fun minimize(): Boolean {
        if (trayValue != 0 && !isTrayMoving()) {
            highlightSelectedTab(NONE)
            (context as? MainActivity)?.let { animateTray(it, 0, NONE) }
            return true
        }
        return false
    }

    /**
     * Cancelling keeps the update listener from resizing the tray after detach, and the tray view
     * is destroyed with the bar.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        traySlider?.cancel()

        currentView?.onDestroy()
    }

    fun setUpBadgesItem(activity: MainActivity, localUser: User) {
        setUpButton(2, localUser, activity)
    }

    fun setUpContestItem(activity: MainActivity) {
        val user = UserManager.localUser()
        if (user != null) {
            setUpButton(1, user, activity)
        }
    }

    fun setUpDailyPlayItem(activity: MainActivity, localUser: User) {
        setUpButton(0, localUser, activity)
    }

    fun setUpGemsLedgerItem(activity: MainActivity, localUser: User) {
        setUpButton(4, localUser, activity)
    }

    fun setUpLoyaltyStatusItem(activity: MainActivity, localUser: User) {
        setUpButton(5, localUser, activity)
    }

    /**
     * Does nothing without a local user. The tray view must be a FlingView, since flinging it up
     * and tapping the backdrop both minimize.
     */
    fun setUpTopBar(activity: MainActivity) {
        val user = UserManager.localUser()
        if (user != null) {
            for (buttonKey in buttonList) {
                setUpButton(buttonKey, user, activity)
            }

            activity.findViewById<View?>(R.id.tray_back)?.visibility = GONE

            activity.findViewById<View>(R.id.tray_back).setOnClickListener { v: View? -> minimize() }
            activity.findViewById<FlingView>(R.id.tray).onFlingUp = { minimize() }
        }
    }

    /**
     * Updates the contest and unit buttons from the cached user at once, then fetches profile
     * stats to refresh features, avatars and the stored user.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun updateButtonTexts(activity: MainActivity, onSuccess: ((User) -> Unit)? = null) {
        setUpContestItem(activity)

        val user = UserManager.localUser()
        if (user != null) {
            setUpUnitLedgerItem(activity, user)


            // A failed request shows an error dialog built from the error domain, message and
            // code.
            CommunicationManager.getInstance().profileStats(activity, object : BrinetiaHttpResponseHandler() {
                override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) {
                    super.onFailure(errorDomain, errorMessage, errCode)

                    BrinetiaErrorDialog.createBrinetiaErrorDialog(this@RedesignedTopBar.context, errorDomain, errorMessage, errCode)
                }

                override fun onSuccess(response: BrinetiaServerResponse) {
                    val featuresJSON = JSONParser.parseJSONObject(response.data, "features")
                    FeatureManager.setFeatures(featuresJSON)

                    AvatarManager.parseAvatars(response.data)

                    val userJson = JSONParser.parseJSONObject(response.data, "user")
                    if (userJson != null) {
                        val freshestUser = User(userJson)

                        val optOut = JSONParser.parseJSONBoolean(userJson, "optout")

                        freshestUser.optOut = optOut

                        AppsflyerManager.optOutOrIn(activity, optOut)

                        setUpUnitLedgerItem(activity, freshestUser)
                        setUpGemsLedgerItem(activity, freshestUser)

                        // These fields are copied from the user captured when the request started,
                        // so they stay as they were locally instead of coming from the server.
                        freshestUser.game = user.game
                        freshestUser.gameLevel = user.gameLevel
                        freshestUser.gameUnits = user.gameUnits
                        freshestUser.playerXPGained = user.playerXPGained
                        freshestUser.playerLevelSeen = user.playerLevelSeen
                        freshestUser.dailyPlayBadge = user.dailyPlayBadge

                        UserManager.saveLocalUser(freshestUser)

                        onSuccess?.invoke(freshestUser)

                        // The activity is told the new unit and gem totals only after the merged
                        // user is saved and onSuccess has run.
                        activity.onUpdateUnits(freshestUser.credits)
                        activity.onUpdateGems(freshestUser.gems)
                    }
                }
            })
        }
    }

    /**
     * Tray states run CLOSED 0, CLOSING 1, OPEN 2 and OPENING 3; NONE (-1) marks no selected tab
     * or tray.
     */
    companion object {
        private const val OPEN = 2
        private const val OPENING = 3
        private const val CLOSING = 1
        private const val CLOSED = 0
        const val NONE = -1


        /**
         * TRAY_SIZE is in dp and is converted by ScreenUtils.getPixels; TRAY_DURATION is in
         * milliseconds.
         */
        const val TRAY_SIZE = 335
        const val TRAY_DURATION = 300L

        private const val ALPHA_FULL = 1.0f
        private const val ALPHA_FADED = 0.35f

        private const val TEXT_MIN_SIZE = 8
        private const val TEXT_MAX_SIZE = 24
        private const val TEXT_STEP_SIZE = 1

        private const val SPECIAL_CONTEST_TEXT_SIZE = 18f

        //Used for measuring
        private const val TEXT_EXTRA_SPACING = 45

        /**
         * Maps a list position to one of five button view ids; any other position falls back to
         * the first button.
         */
        private fun getButtonViewId(position: Int): Int {
            return when (position) {
                0 -> R.id.top_bar_button_1
                1 -> R.id.top_bar_button_2
                2 -> R.id.top_bar_button_3
                3 -> R.id.top_bar_button_4
                4 -> R.id.top_bar_button_5
                else -> R.id.top_bar_button_1
            }
        }

        /**
         * Returns 0 when the type is not in the configuration.
         */
        fun getLayoutIdOfTopBarButton(type: Int): Int {
            val buttonList: List<Int> = TopBarConfiguration.configuration
            val position = buttonList.indexOf(type)
            return if (position in buttonList.indices) {
                getButtonViewId(position)
            } else 0
        }
    }
}
