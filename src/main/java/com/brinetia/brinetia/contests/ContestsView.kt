/*
 * Shows a drop-down panel for the contest that ContestManager reports as relevant, inflating one
 * of five layouts (new, active, lost, won, none) into the contest_holder LinearLayout. onCreate
 * either draws an already known contest at once or fetches contests first, with the loader shown
 * until the success or failure callback runs. Every layout except the empty one goes through
 * addPrize for its button and prize image. The new and active layouts also start a countdown kept
 * in the single contestTimer field, which each rebuild and onDestroy cancel. Detaching from the
 * window runs onDestroy, and a fetch that completes after detach is ignored by the attach check in
 * the success callback.
 */
package com.brinetia.brinetia.contests

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.main.MainView
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.LoaderView
import com.brinetia.brinetia.views.pressableviews.PressableButton

class ContestsView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), MainView {

    /**
     * Binds one criterion row; order is the 1-based number drawn in the row's circle while the
     * criterion is incomplete.
     */
    inner class CriteriaHolder(val view : ConstraintLayout, val order : Int) {

        private val circle : ImageView = view.findViewById(R.id.order_circle)
        private val check : ImageView = view.findViewById(R.id.check)
        private val orderView = view.findViewById<TextView>(R.id.order_number)
        private val image : ImageView = view.findViewById(R.id.image)
        private val costView : TextView = view.findViewById(R.id.unit_cost)
        private val criteriaView : TextView = view.findViewById(R.id.criteria)

        /**
         * A null criteria hides the whole row with GONE so it takes no space in the layout.
         */
        fun setUpCriteria(criteria : Criteria?) {
            if (criteria == null) {
                view.visibility = View.GONE
            } else {
                view.visibility = View.VISIBLE
                image.setImageDrawable(criteria.getImageDrawable(context, false))

                // The if expression also yields the alpha shared by the text and the image: 0.5
                // for a completed criterion, which shows a check instead of the number, and 1
                // otherwise.
                val alpha = if (criteria.isComplete()) {
                    circle.visibility = View.INVISIBLE
                    check.visibility = View.VISIBLE
                    orderView.text = ""
                    0.5f
                } else {
                    circle.visibility = View.VISIBLE
                    check.visibility = View.INVISIBLE
                    orderView.text = "$order"
                    1f
                }

                criteriaView.alpha = alpha
                image.alpha = alpha

                // Only XUnitsCriteria has a unit cost, so the cost label is cleared and removed
                // from layout for every other criteria type.
                if (criteria is Criteria.XUnitsCriteria) {
                    costView.text = "${criteria.unitsCost}"
                    costView.visibility = View.VISIBLE
                } else {
                    costView.text = ""
                    costView.visibility = View.GONE
                }

                criteriaView.text = criteria.getText(context)
                // Text autosizes between 5 and 14 dip in 1 dip steps so long criterion text fits
                // the row.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(criteriaView, 5, 14, 1, TypedValue.COMPLEX_UNIT_DIP)
            }
        }
    }

    /**
     * Fetch callbacks are kept in fields so onDestroy can clear them; onSuccess ignores both
     * contests it receives, and onFailure passes domain, message and code to the error dialog.
     */
    private var onSuccess : ((Contest?, Contest?) -> Unit)? = null
    private var onFailure : ((String?, String?, Int) -> Unit)? = null

    private var loaderView : LoaderView? = null

    /**
     * Only one countdown is kept; setUpContest and setUpTimer cancel the previous one before
     * another is created.
     */
    private var contestTimer : CountDownTimer? = null

    /**
     * Invoked only after a successful fetch has rebuilt the panel, not on failure or when onCreate
     * draws an already known contest.
     */
    var onContestsFetched : (() -> Unit)? = null

    /**
     * Wires the contest_button and prize_image that every contest layout contains. A click logs an
     * analytics event and opens ContestActivity with the contest id, adding participants_arg only
     * when toParticipants is true, then applies a fade-in transition.
     */
    private fun addPrize(contest: Contest, view: View, toParticipants: Boolean) {
        val button = view.findViewById<PressableButton>(R.id.contest_button)
        val prizeImage = view.findViewById<ImageView>(R.id.prize_image)

        button.setOnClickListener(OneTimeClickListener {
            Analytics.logEvent("CONTESTS_DROP_DOWN_DETAILS", contest.contestBundle)
            val intent = Intent(it.context, ContestActivity::class.java)
            intent.putExtra("contest_id", contest.contestId)
            if (toParticipants)
                intent.putExtra("participants_arg", true)
            it.context.startActivity(intent)
            (it.context as? Activity)?.overridePendingTransition(R.anim.fadein, R.anim.nothing)
        })

        // A unit prize and an empty prizeImage URL both fall back to the bundled units chest;
        // otherwise the view is cleared so no drawable from the layout shows while the URL image
        // loads.
        if (contest.isUnitPrize || contest.prizeImage.isEmpty()) {
            prizeImage.setImageResource(R.drawable.units_chest)
        } else {
            prizeImage.setImageDrawable(null)
            ImageHelper.displayImageFromUrl(contest.prizeImage, prizeImage)
        }
    }

    /**
     * Used for userState 3, 6 and 7. contestState 2 is the one case that sends the button to the
     * participants list and relabels it with the winner string; any other contestState keeps the
     * layout's label and opens plain contest details.
     */
    private fun setUpLostContest(contest: Contest, contestHolder: LinearLayout, contestState: Int) {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_lost_contest_drop_down, contestHolder, false)
        contestHolder.addView(view)

        val prizeName = view.findViewById<TextView>(R.id.prize_name)
        val unitImage = view.findViewById<ImageView>(R.id.unit_image)
        val description = view.findViewById<TextView>(R.id.description)

        if (contest.isUnitPrize) {
            unitImage.visibility = View.VISIBLE
        } else {
            unitImage.visibility = View.GONE
        }

        addPrize(contest, view, contestState == 2)

        prizeName.text = contest.prizeTitle
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(prizeName, 10, 22, 1, TypedValue.COMPLEX_UNIT_DIP)

        // Only userState 6 gets the next-contest text; states 3 and 7 get the
        // thanks-for-participating text.
        description.text = context.getString(
            if (contest.userState != 6) {
                R.string.contest_thanks_participating_description
            } else {
                R.string.contest_next_description
            }
        )

        val button = view.findViewById<PressableButton>(R.id.contest_button)

        if (contestState == 2) {
            val string = context.getString(R.string.button_contest_winner)
            button.setMainString(string)
        }
    }

    /**
     * Used for userState 8; here the button always opens the participants list.
     */
    private fun setUpWonContest(contest: Contest, contestHolder: LinearLayout) {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_won_contest_drop_down, contestHolder, false)
        contestHolder.addView(view)

        val prizeName = view.findViewById<TextView>(R.id.prize_name)
        val unitImage = view.findViewById<ImageView>(R.id.unit_image)
        val description = view.findViewById<TextView>(R.id.description)

        if (contest.isUnitPrize) {
            unitImage.visibility = View.VISIBLE
        } else {
            unitImage.visibility = View.GONE
        }

        addPrize(contest, view, true)

        prizeName.text = contest.prizeTitle
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(prizeName, 10, 22, 1, TypedValue.COMPLEX_UNIT_DIP)

        // Devices below Android 7.0 (API 24) get the no_emoji variant of the winner text.
        description.text = context.getString(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                R.string.contest_you_are_winner_description
            else
                R.string.contest_you_are_winner_description_no_emoji
        )
    }

    /**
     * Used for userState 2, 4 and 5; shows the prize, a countdown and up to three criteria rows.
     */
    private fun setUpActiveContest(contest: Contest, contestHolder: LinearLayout) {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_contest_drop_down, contestHolder, false)
        contestHolder.addView(view)

        val prizeName = view.findViewById<TextView>(R.id.prize_name)
        val unitImage = view.findViewById<ImageView>(R.id.unit_image)

        // The layout has exactly three criteria slots numbered 1 to 3; with two criteria,
        // getOrNull(2) returns null and the third row is hidden, and a fourth criterion would
        // never be shown.
        val holders = arrayListOf(
            CriteriaHolder(view.findViewById(R.id.criteria_one), 1),
            CriteriaHolder(view.findViewById(R.id.criteria_two), 2),
            CriteriaHolder(view.findViewById(R.id.criteria_three), 3)
        )

        if (contest.isUnitPrize) {
            unitImage.visibility = View.VISIBLE
        } else {
            unitImage.visibility = View.GONE
        }

        addPrize(contest, view, false)

        prizeName.text = contest.prizeTitle
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(prizeName, 10, 22, 1, TypedValue.COMPLEX_UNIT_DIP)

        setUpTimer(contest, view)

        // Holders without a matching criteria are hidden
        holders.forEachIndexed { index, holder ->
            holder.setUpCriteria(contest.criteria.getOrNull(index))
        }
    }

    /**
     * Cancels any running countdown, then asks ContestHelper for a new one that writes into the
     * ends_in view. The callback handed to the helper calls setUpTimer again with the same contest
     * and view, so the countdown can be rebuilt, each time replacing contestTimer.
     */
    private fun setUpTimer(contest: Contest, view: View) {
        val timeView = view.findViewById<TextView>(R.id.ends_in)

        contestTimer?.cancel()
        contestTimer = null

        val timer = ContestHelper.getContestCountdown(contest, timeView) {
            setUpTimer(contest, view)
        }

        // If the helper returns null, contestTimer stays null and nothing starts.
        contestTimer = timer
        contestTimer?.start()
    }

    /**
     * Used for userState 0 and 1; the enter text falls back to the bundled bonus units description
     * when prizeEnter is empty.
     */
    private fun setUpNewContest(contest: Contest, contestHolder: LinearLayout) {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_new_contest_drop_down, contestHolder, false)
        contestHolder.addView(view)

        val prizeName = view.findViewById<TextView>(R.id.prize_name)
        val unitImage = view.findViewById<ImageView>(R.id.unit_image)
        val enterToWin = view.findViewById<TextView>(R.id.enter_to_win)

        if (contest.isUnitPrize) {
            unitImage.visibility = View.VISIBLE
        } else {
            unitImage.visibility = View.GONE
        }

        addPrize(contest, view, false)

        prizeName.text = contest.prizeTitle
        enterToWin.text = if (contest.prizeEnter.isNotEmpty()) {
            contest.prizeEnter
        } else {
            context.getString(R.string.bonus_units_contest_description_enter)
        }

        setUpTimer(contest, view)
    }

    /**
     * Shown when there is no relevant contest or its userState matches none of the handled values.
     */
    private fun setUpNoContest(contestHolder: LinearLayout) {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_no_contest_drop_down, contestHolder, false)
        contestHolder.addView(view)
    }

    /**
     * Clears the holder and stops the old countdown before inflating, so after each call exactly
     * one layout and at most one timer exist.
     */
    private fun setUpContest() {
        val contestHolder = findViewById<LinearLayout>(R.id.contest_holder)
        contestHolder.removeAllViews()

        contestTimer?.cancel()
        contestTimer = null

        val relevantContest = ContestManager.getRelevantContest()

        // Pick the layout matching the user's state in the contest
        when (relevantContest?.userState) {
            0,
            1 -> setUpNewContest(relevantContest, contestHolder)
            2,
            4,
            5 -> setUpActiveContest(relevantContest, contestHolder)
            6,
            7,
            3 -> setUpLostContest(relevantContest, contestHolder, relevantContest.contestState)
            8 -> setUpWonContest(relevantContest, contestHolder)
            else -> setUpNoContest(contestHolder)
        }
    }

    /**
     * Shows the loader and empties the holder while the fetch runs. On success the panel is
     * rebuilt from ContestManager rather than from the contests passed to the callback, the loader
     * is hidden and onContestsFetched is notified; on failure an error dialog is shown and the
     * loader is hidden.
     */
    private fun loadContests() {
        loaderView?.show()

        val contestHolder = findViewById<LinearLayout>(R.id.contest_holder)
        contestHolder.removeAllViews()

        onSuccess = cb@{ _, _ ->
            if (!isAttachedToWindow) return@cb
            Analytics.logEvent("CONTESTS_DROP_DOWN_SUCCESS")
            setUpContest()

            loaderView?.cancel()
            onContestsFetched?.invoke()
        }

        onFailure = { errDomain, errMessage, code ->
            BrinetiaErrorDialog.createBrinetiaErrorDialog(context, errDomain, errMessage, code)

            loaderView?.cancel()
        }
        Analytics.logEvent("CONTESTS_DROP_DOWN_LOAD")
        ContestManager.fetchContests(context, onSuccess, onFailure)
    }

    /**
     * loaderView is looked up first because loadContests uses it. A null relevant contest triggers
     * a fetch; otherwise the known contest is drawn at once without fetching.
     */
    override fun onCreate() {
        loaderView = findViewById(R.id.loader)

        if (ContestManager.getRelevantContest() == null) {
            loadContests()
        } else {
            setUpContest()
        }
    }

    /**
     * Also reached from onDetachedFromWindow; clearing the fields and cancelling the null-checked
     * timer does nothing harmful when run a second time.
     */
    override fun onDestroy() {
        super.onDestroy()
        onSuccess = null
        onFailure = null
        onContestsFetched = null

        contestTimer?.cancel()
        contestTimer = null
    }

    /**
     * Detaching performs the same cleanup as onDestroy, so the countdown stops once the view is
     * off screen.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        onDestroy()
    }
}
