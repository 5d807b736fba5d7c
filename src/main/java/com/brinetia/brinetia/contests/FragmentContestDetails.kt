/*
 * Shows one contest's detail screen, chosen by the "contest_id" fragment argument. onCreateView
 * looks the contest up in ContestManager, stores it in mContest, and picks the paid or unpaid
 * layout from mIsFee. onViewCreated then fills in the prize image and countdown, the description,
 * the action button, the criteria or fee block, the terms link and, if the feature is on, the
 * loyalty bonus line. After a successful join or payment, the button's success callback fetches
 * the contest again and rebuilds the description, button and criteria. mTimer counts down to the
 * contest end, rebuilds itself through its callback, and is cancelled in onDestroy.
 */
package com.brinetia.brinetia.contests

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.bonus.invite.InviteHelper
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.extensions.getResourceId
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.imageutils.ProgressRingDrawable
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatusManager
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.more.WebActivity
import com.brinetia.brinetia.notifications.contest.ContestNotificationManager
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.pressableviews.PressableButton

class FragmentContestDetails : Fragment() {
    /**
     * Snapshot of the contest taken from ContestManager; it is replaced after a join or payment
     * succeeds. It is null when the id is not found, and each setup method then falls back to
     * defaults such as a cost of 0 or a hidden description.
     */
    private var mContest : Contest? = null
    /**
     * Set only in onCreateView and not recomputed when mContest is refreshed, so the inflated
     * layout and the fee-or-criteria branch in setUpCriteriaList always agree.
     */
    private var mIsFee = false

    /**
     * Maps userState to a label resource. States 4 and 5 share the "in" label, and 3 and 6 share
     * "missed out". Null or any unlisted value, such as 7, falls through to "try again".
     */
    private fun getButtonText(userState: Int?) : Int {
        return when (userState) {
            0 -> R.string.button_contest_join //join
            1 -> R.string.button_contest_enter //enter
            2 -> R.string.button_contest_pending//pending
            4 -> R.string.button_contest_in //you're in
            8 -> R.string.button_contest_you_won //you won
            6, 3 -> R.string.button_contest_missed_out
            5 -> R.string.button_contest_in
            else -> R.string.button_contest_try_again
        }
    }

    /**
     * Only states 0 and 1 leave the pressable button visible and clickable. State 2 shows the
     * locked button on a dark background, and every other state, including null, shows it in gray.
     * Both buttons get the getButtonText label at the end, whichever branch ran.
     */
    private fun setUpButton(view: View) {
        val button = view.findViewById<PressableButton>(R.id.contest_button)
        val lockedButton = view.findViewById<TextView>(R.id.contest_locked_button)
        val userState = mContest?.userState

        when (userState) {
            0 -> { //join
                lockedButton.visibility = View.GONE
                button.visibility = View.VISIBLE
                button.setTextColor(view.context.getAttrColor(R.attr.colorButtonText))
                button.isClickable = true
                button.isFocusable = true

                // Acts only while the button still shows its loading state, so a callback that
                // arrives when no load is shown does nothing.
                val onSuccess = {
                    if (button.isWaiting) {
                        button.removeLoad(false)
                        // Fetches the contest again so the rebuilt views show the joined state and
                        // not the stale snapshot.
                        mContest = ContestManager.getContestById(mContest?.contestId ?: "")
                        setUpDescription(view)
                        // Calling setUpButton again replaces this click listener with the one for
                        // the new userState.
                        setUpButton(view)
                        setUpCriteriaList(view)
                        // Passes the refreshed contest up only when the host is a ContestActivity;
                        // any other host is skipped.
                        mContest?.let {
                            (view.context as? ContestActivity)?.updateContest(it)
                        }
                        ContestNotificationManager.cancelNotification(view.context, 7)
                    }
                }
                // Clears the loading state and shows the server error, but only if the button is
                // still waiting.
                val onFailure = { errDomain : String?, errMessage: String?, code: Int ->
                    if (button.isWaiting) {
                        button.removeLoad(true)
                        BrinetiaErrorDialog.createBrinetiaErrorDialog(view.context, errDomain, errMessage, code)
                    }
                }

                // The join runs inside the callback given to promptSignupWall, not directly on
                // click.
                button.setOnClickListener {
                    UserManager.promptSignupWall(view.context, "GUEST_CONVERT_CONTEST"){
                        Analytics.logEvent("CONTESTS_DETAILS_JOIN", mContest?.contestBundle)
                        // Both the join path and the pay path call fixSize before addLoad.
                        button.fixSize()
                        button.addLoad()
                        ContestManager.joinContest(view.context, mContest?.contestId ?: "", onSuccess, onFailure)
                    }
                }
            }
            1 -> { //enter
                lockedButton.visibility = View.GONE
                button.visibility = View.VISIBLE
                button.setTextColor(button.context.getAttrColor(R.attr.colorButtonText))
                button.isClickable = true
                button.isFocusable = true

                // Unlike the join success, this does not notify ContestActivity or cancel a
                // notification; it only refreshes this screen.
                val onSuccess = {
                    if (button.isWaiting) {
                        button.removeLoad(false)
                        mContest = ContestManager.getContestById(mContest?.contestId ?: "")
                        setUpDescription(view)
                        setUpButton(view)
                        setUpCriteriaList(view)
                    }
                }
                val onFailure = { errDomain : String?, errMessage: String?, code: Int ->
                    if (button.isWaiting) {
                        button.removeLoad(true)
                        BrinetiaErrorDialog.createBrinetiaErrorDialog(view.context, errDomain, errMessage, code)
                    }
                }

                button.setOnClickListener {
                    UserManager.promptSignupWall(view.context, "GUEST_CONVERT_CONTEST"){
                        Analytics.logEvent("CONTESTS_DETAILS_PAY_BUTTON", mContest?.contestBundle)
                        // Payment starts only from the confirm action of this dialog. The
                        // explanation text has the contest cost inserted, which is 0 if mContest
                        // is null.
                        SimpleDialog(it.context,
                            "CONTEST_ENTRY_FEE",
                            it.context.getString(R.string.x_units_explanation_title),
                            StringHelper.insertString(it.context.getString(R.string.x_units_explanation), (mContest?.cost ?: 0).toString()),
                            it.context.getString(R.string.yes_button),
                            it.context.getString(R.string.cancel_button),
                            {
                                Analytics.logEvent("CONTESTS_DETAILS_PAY_CONFIRM", mContest?.contestBundle)
                                button.fixSize()
                                button.addLoad()

                                ContestManager.payContest(view.context, mContest?.contestId ?: "", onSuccess, onFailure)

                            }).show()
                    }
                }
            }
            2 -> { //pending
                // INVISIBLE rather than GONE keeps the pressable button's space in the layout
                // while the locked button is shown.
                button.visibility = View.INVISIBLE
                button.isClickable = false
                button.isFocusable = false
                lockedButton.visibility = View.VISIBLE
                lockedButton.setBackgroundResource(button.context.getResourceId(R.attr.button_very_round_dark))
                lockedButton.setTextColor(button.context.getAttrColor(R.attr.colorPrimary))
            }
            else -> {
                button.visibility = View.INVISIBLE
                button.isClickable = false
                button.isFocusable = false
                lockedButton.visibility = View.VISIBLE
                lockedButton.setBackgroundResource(button.context.getResourceId(R.attr.button_very_round_gray))
                lockedButton.setTextColor(button.context.getAttrColor(R.attr.colorSecondaryText))
            }
        }

        // The label is set on both buttons, so whichever one is visible shows the text for the
        // current state.
        button.setMainString(view.context.getString(getButtonText(userState)))
        lockedButton.setText(getButtonText(userState))
    }

    /**
     * Shows the loyalty bonus line only when the bonus is positive. On an early return the view
     * keeps its visibility from the layout. Example: a bonus of 5 on a fee contest uses the paid
     * string with "5" inserted, then the units icon is inserted at 9 by 10 converted through
     * getPixels.
     */
    private fun setUpContestBonusUnits(view: View) {
        val context = view.context
        val loyaltyStatus = LoyaltyStatusManager.loyaltyStatus
        val contestBonus = loyaltyStatus?.getContestBonusUnits() ?: 0
        if (contestBonus <= 0) return

        val contestBonusUnits = view.findViewById<TextView>(R.id.contest_bonus_units)
        var string = context.getString(
            if (mIsFee) R.string.loyalty_status_contest_bonus_units_paid
            else R.string.loyalty_status_contest_bonus_units_non_paid
        )

        string = StringHelper.insertString(
            string,
            contestBonus.toString(),
        )

        contestBonusUnits.text = StringHelper.insertDrawable(
            string,
            context.createDrawable(R.drawable.icon_units),
            ScreenUtils.getPixels(context, 9),
            ScreenUtils.getPixels(context, 10)
        )
        contestBonusUnits.visibility = View.VISIBLE
    }

    /**
     * Fills one criteria row in one of three states: not joined, joined and complete, or joined
     * and in progress. order is the 1-based slot shown as the row number.
     */
    private fun setUpCriteriaItem(criteria: Criteria?, view: View, order: Int, joined: Boolean) {
        val shrinkable = view.findViewById<ShrinkableConstraintLayout>(R.id.shrinkable)
        val progressCircle = view.findViewById<ImageView>(R.id.progress_circle)
        val check = view.findViewById<ImageView>(R.id.check)
        val image = view.findViewById<ImageView>(R.id.image)
        val criteriaText = view.findViewById<TextView>(R.id.criteria)
        val info = view.findViewById<TextView>(R.id.info)
        val orderNumber = view.findViewById<TextView>(R.id.order_number)

        // A null criteria, which happens when the contest has fewer criteria than slots, hides the
        // whole row.
        if (criteria == null) {
            view.visibility = View.GONE
            return
        }

        view.visibility = View.VISIBLE

        shrinkable.removeImage()
        shrinkable.setNeverRemoveImage(true)
        // Picks a dialog by criteria subtype. XLevelCriteria opens the install dialog, and any
        // subtype not listed gets the plain explanation dialog.
        shrinkable.setOnClickListener {
            Analytics.logEvent("CONTESTS_DETAILS_CRITERIA", criteria.getCriteriaBundle(mContest))
            if (criteria is Criteria.XInvitesCriteria) {
                showInviteDialog(it.context, criteria)
            }
            else if (criteria is Criteria.XTimeCriteria) {
                showTimeDialog(it.context, criteria)
            }
            else if (criteria is Criteria.XLevelCriteria) {
                showInstallDialog(it.context, criteria)
            }
            else if (criteria is Criteria.XFollowsCriteria) {
                showFollowersDialog(it.context, criteria)
            }
            else {
                showRegularDialog(it.context, criteria)
            }
        }

        // Autosize bounds use unit 1 (dp) with a step of 1: 14 to 15 while the shrink animation
        // runs, and 5 to 14 once it ends.
        shrinkable.setOnAnimationStartListener {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(criteriaText, 14, 15, 1, 1)
        }
        shrinkable.setOnAnimationEndListener {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(criteriaText, 5, 14, 1, 1)
        }

        // A new ring drawable is built on every call. The complete branch never attaches it,
        // because that state shows the check instead.
        val drawable = ProgressRingDrawable(
            view.context,
            R.attr.contestAccent,
            ScreenUtils.getPixels(view.context, PROGRESS_LENGTH),
            ScreenUtils.getPixels(view.context, PROGRESS_WIDTH),
            R.attr.drawableBackground
        ).removeBackground(true)

        // Not joined: the ring is shown at 0 percent and the text, image, info and number are
        // dimmed to half alpha.
        if (!joined) { //they are not joined
            progressCircle.visibility = View.VISIBLE
            check.visibility = View.GONE
            criteriaText.alpha = 0.5f
            image.setImageDrawable(criteria.getImageDrawable(view.context, true))
            image.alpha = 0.5f
            info.alpha = 0.5f
            orderNumber.text = order.toString()
            orderNumber.alpha = 0.5f
            drawable.setFinalPercentage(0f)
            progressCircle.setImageDrawable(drawable)
        }
        else if (criteria.isComplete()) { //they are joined and complete, progress ring is done
            progressCircle.visibility = View.GONE
            check.visibility = View.VISIBLE
            criteriaText.alpha = 0.5f
            image.setImageDrawable(criteria.getImageDrawable(view.context, false))
            image.alpha = 0.5f
            info.alpha = 1f
            orderNumber.text = ""
        }
        else { //they are still receiving progress
            progressCircle.visibility = View.VISIBLE
            check.visibility = View.GONE
            criteriaText.alpha = 1f
            image.setImageDrawable(criteria.getImageDrawable(view.context, false))
            image.alpha = 1f
            info.alpha = 1f
            orderNumber.text = order.toString()
            orderNumber.alpha = 1f
            drawable.setFinalPercentage(criteria.getProgress())
            progressCircle.setImageDrawable(drawable)
        }

        criteriaText.text = criteria.getText(view.context)
    }

    private fun showRegularDialog(context: Context, criteria: Criteria) {
        val title = criteria.getText(context, true)
        val description = criteria.getExplanation(context)
        val ok = context.getString(R.string.ok_button)
        SimpleDialog(context,
            "CRITERIA_EXPLANATION",
            title,
            description,
            ok
        ).show()
    }

    /**
     * The invite action goes through the signup wall, then fetches the invite URL asynchronously
     * and offers it as plain text through a system share chooser.
     */
    private fun showInviteDialog(context: Context, criteria: Criteria) {
        val title = criteria.getText(context, true)
        val description = criteria.getExplanation(context)
        val invite = context.getString(R.string.invite_button)
        val later = context.getString(R.string.later_button)
        SimpleDialog(context,
            "CRITERIA_EXPLANATION",
            title,
            description,
            invite,
            later,
            {
                UserManager.promptSignupWall(context, "GUEST_CONVERT_CONTEST"){
                    InviteHelper.getInviteURLAsync(context) {
                        Analytics.logEvent("CONTEST_INVITE_POP_UP")
                        val sendIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(Intent.EXTRA_TEXT, it)
                            type = "text/plain"
                        }
                        val shareIntent = Intent.createChooser(sendIntent, context.getString(R.string.invite_using))
                        context.startActivity(shareIntent)
                    }
                }
            }
        ).show()
    }

    /**
     * Opens MainActivity for the game whose pid the time criteria carries. FLAG_ACTIVITY_NEW_TASK
     * lets startActivity work from any Context.
     */
    private fun showTimeDialog(context: Context, criteria: Criteria.XTimeCriteria) {
        val title = criteria.getText(context, true)
        val description = criteria.getExplanation(context)
        val playTheGame = context.getString(R.string.play_game_button)
        val later = context.getString(R.string.later_button)
        SimpleDialog(context,
            "CRITERIA_EXPLANATION",
            title,
            description,
            playTheGame,
            later,
            {
                Analytics.logEvent("CONTEST_PLAY_GAME_CLICK")
                val intent = Intent(context, MainActivity::class.java)
                    .putExtra("pid", criteria.pid)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                // The slide animation is applied only when the context is an Activity, since
                // overridePendingTransition exists only there.
                if (context is Activity) {
                    context.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
                }
            }
        ).show()
    }

    private fun showInstallDialog(context: Context, criteria: Criteria) {
        val title = criteria.getText(context, true)
        val description = criteria.getExplanation(context)
        val installTheGame = context.getString(R.string.install_game_button)
        val later = context.getString(R.string.later_button)
        SimpleDialog(context,
            "CRITERIA_EXPLANATION",
            title,
            description,
            installTheGame,
            later,
            {
                Analytics.logEvent("CONTEST_INSTALL_GAME_CLICK")
                // Opens MainActivity with page_extra 0 and no pid.
                val intent = Intent(context, MainActivity::class.java)
                    .putExtra("page_extra", 0)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                if (context is Activity) {
                    context.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
                }
            }
        ).show()
    }

    private fun showFollowersDialog(context: Context, criteria: Criteria) {
        val title = criteria.getText(context, true)
        val description = criteria.getExplanation(context)
        val getFollowers = context.getString(R.string.get_followers_button)
        val later = context.getString(R.string.later_button)
        SimpleDialog(context,
            "CRITERIA_EXPLANATION",
            title,
            description,
            getFollowers,
            later,
            {
                Analytics.logEvent("CONTEST_GET_FOLLOWERS_CLICK")
                // If the user has any keep-playing games, opens the first one by package number;
                // otherwise opens MainActivity with page_extra 5.
                val keepPlayingGames = GameManager.getInstance().getKeepPlayingGames(true)
                if (keepPlayingGames.size > 0) {
                    val intent = Intent(context, MainActivity::class.java)
                        .putExtra("pid", keepPlayingGames[0].packageNumber)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
                else {
                    val intent = Intent(context, MainActivity::class.java)
                        .putExtra("page_extra", 5)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
                if (context is Activity) {
                    context.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
                }
            }
        ).show()
    }

    /**
     * Fee contests show the fee block instead of criteria, and the criteria views are never
     * touched.
     */
    private fun setUpCriteriaList(view: View) {
        if (mIsFee) {
            setUpFee(view)
            return
        }

        val entryCriteria = view.findViewById<TextView>(R.id.entry_criteria)
        entryCriteria.alpha = if (mContest?.joined == true) 1f else 0.5f

        val criteriaComplete = view.findViewById<TextView>(R.id.criteria_complete)
        // When joined, the total is placed into the criteria_complete string, then the completed
        // count is inserted with formatting, for example 2 out of 3. When not joined, the text is
        // empty.
        criteriaComplete.text =
            if (mContest?.joined == true) {
                StringHelper.insertFormattedString(view.context,
                StringHelper.insertString(view.context.getString(R.string.criteria_complete),
                "::1/${mContest?.totalCriteria ?: 0}"),
                (mContest?.completedCriteria ?: 0).toString(),
                R.attr.colorPrimaryText, false, 0, 1.5f)
            } else {
                ""
            }

        val criteriaOne = view.findViewById<View>(R.id.criteria_one)
        val criteriaTwo = view.findViewById<View>(R.id.criteria_two)
        val criteriaThree = view.findViewById<View>(R.id.criteria_three)
        // Only the first three criteria are shown, in fixed slots numbered 1 to 3. Any criteria
        // past the third are ignored, and a missing one hides its slot.
        setUpCriteriaItem(mContest?.criteria?.getOrNull(0), criteriaOne, 1, mContest?.joined == true)
        setUpCriteriaItem(mContest?.criteria?.getOrNull(1), criteriaTwo, 2, mContest?.joined == true)
        setUpCriteriaItem(mContest?.criteria?.getOrNull(2), criteriaThree, 3, mContest?.joined == true)
    }

    /**
     * For a null contest or a non-unit prize, the unit image is hidden and the prize name is
     * stretched across with 30-unit margins and centered. Here context is the fragment's context,
     * read through getContext().
     */
    private fun setUpDescription(view: View) {
        val prizeName = view.findViewById<TextView>(R.id.prize_name)
        val unitImage = view.findViewById<ImageView>(R.id.unit_image)
        if (mContest == null || mContest?.isUnitPrize != true) {
            //remove unit image, set prize name to center
            unitImage.visibility = View.GONE
            (prizeName.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                // The margin values go through getPixels before being applied.
                marginStart = ScreenUtils.getPixels(context, 30)
                marginEnd = ScreenUtils.getPixels(context, 30)
                width = ViewGroup.LayoutParams.MATCH_PARENT
                prizeName.layoutParams = this
            }
            prizeName.gravity = Gravity.CENTER_HORIZONTAL
        }
        prizeName.text = mContest?.prizeTitle

        val description = view.findViewById<TextView>(R.id.contest_description)
        mContest?.let {
            description.text = ContestHelper.getContestDescription(description.context, it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        // A missing argument becomes an empty id. The contest must be loaded here because mIsFee
        // decides which layout is inflated.
        mContest = ContestManager.getContestById(arguments?.getString("contest_id") ?: "")
        mIsFee = mContest?.isUnitFee == true

        if (mIsFee) {
            return inflater.inflate(R.layout.fragment_paid_contest_details, container, false)
        }
        return inflater.inflate(R.layout.fragment_contest_details, container, false)
    }

    /**
     * Shows the entry cost and dims the fee block when the user has joined or contestState is not
     * 0. A null contest counts as not 0, so it is dimmed too.
     */
    private fun setUpFee(view: View) {
        val entryFee = view.findViewById<TextView>(R.id.entry_fee)
        val feeImage = view.findViewById<ImageView>(R.id.fee_image)
        val feeCost = view.findViewById<TextView>(R.id.fee_cost)
        feeCost.text = (mContest?.cost ?: 0).toString()
        val alpha = if (mContest?.joined == true || mContest?.contestState != 0) 0.5f else 1f
        entryFee.alpha = alpha
        feeImage.alpha = alpha
        feeCost.alpha = alpha
    }

    /**
     * A unit prize or a missing image URL shows the bundled chest. Otherwise the image is cleared
     * before the URL load, so a previous drawable is not left in place. This method also starts
     * the countdown.
     */
    private fun setUpImage(view: View) {
        val prizeImage = view.findViewById<ImageView>(R.id.prize_image)
        val imageUrl = mContest?.prizeImage
        if (mContest?.isUnitPrize == true || imageUrl.isNullOrEmpty()) {
            prizeImage.setImageResource(R.drawable.units_chest)
        }
        else {
            prizeImage.setImageDrawable(null)
            mContest?.let {
                ImageHelper.displayImageFromUrl(it.prizeImage, prizeImage)
            }
        }
        setUpTimer(view)
    }

    private fun setUpTermsAndConditions(view: View) {
        val terms = view.findViewById<View>(R.id.terms_button)
        // OneTimeClickListener wraps the handler that opens the terms page in WebActivity, with
        // the contest id appended.
        terms.setOnClickListener(
            OneTimeClickListener {
                Analytics.logEvent("CONTESTS_DETAILS_TERMS", mContest?.contestBundle)
                val intent = Intent(context, WebActivity::class.java)
                intent.putExtra("com.brinetia.brinetia.MoreFragment.EXTRA_MESSAGE","contests/terms?page=" + (mContest?.contestId ?: ""))
                view.context.startActivity(intent)
            }
        )
    }

    /**
     * The countdown currently running for this screen, or null if none has started.
     */
    private var mTimer : CountDownTimer? = null
    /**
     * Cancels any running countdown before making a new one, so at most one timer writes to
     * ends_in. The callback passed to getContestCountdown calls setUpTimer again, which replaces
     * the timer.
     */
    private fun setUpTimer(view: View) {
        val timer = view.findViewById<TextView>(R.id.ends_in)
        mTimer?.cancel()
        mTimer = null

        mContest?.let {
            mTimer = ContestHelper.getContestCountdown(it, timer) {
                setUpTimer(view)
            }
            mTimer?.start()
        }
    }

    /**
     * Stops the countdown so it does not keep ticking or rebuild itself after the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mTimer?.cancel()
    }

    /**
     * setUpImage runs first and also starts the timer. The rest reads mContest and mIsFee, which
     * onCreateView has already set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpImage(view)
        setUpDescription(view)
        setUpButton(view)
        setUpCriteriaList(view)
        setUpTermsAndConditions(view)
        // The loyalty bonus line is set up only when the "loyalty_status" feature is enabled.
        if (FeatureManager.checkEnabled("loyalty_status")) {
            setUpContestBonusUnits(view)
        }
    }

    companion object {
        /**
         * Ring length and stroke width, converted through ScreenUtils.getPixels when each criteria
         * ring is built.
         */
        private const val PROGRESS_LENGTH = 15f
        private const val PROGRESS_WIDTH = 3f
    }
}
