/*
 * Shows a star-rating feedback dialog, records the chosen rating, and on submit opens a follow-up
 * chosen by rating: a complaint dialog, a free-text improvements dialog, or an in-app review with
 * a Play Store fallback. The `rating` field is the state shared by the star listeners, the later
 * handler and the submit handler. Submit stays disabled until a star is tapped, so a submitted
 * rating is never 0. The companion gates showing on a 48-hour interval, a finished tutorial and a
 * non-empty `feedbackTrigger` on the local user. `setShowDialogFlag` sets that trigger, and
 * constructing the dialog clears it again.
 */
package com.brinetia.brinetia.main.dialogs

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.play.core.review.ReviewManagerFactory
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.dialogs.GenericDialog
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.dialogs.SimpleEditDialogWithMessage
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.tutorial.TutorialOverlay
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager

/**
 * Preference keys that mark a trigger as already used once, so `setShowDialogFlag` can refuse to
 * repeat it.
 */
const val FEEDBACK_DIALOG_SHOWN_CHAT = "feedback_dialog_shown_chat"
const val FEEDBACK_DIALOG_SHOWN_GAME_LEVEL = "feedback_dialog_shown_game_level"
const val FEEDBACK_DIALOG_SHOWN_LOYALTY = "feedback_dialog_shown_loyalty"
const val FEEDBACK_DIALOG_SHOWN_PLAYER_LEVEL = "feedback_dialog_shown_player_level"
const val FEEDBACK_DIALOG_SHOWN_STREAK = "feedback_dialog_shown_streak"
/**
 * Trigger names passed in as `trigger`; they are logged to analytics and sent with the feedback so
 * each rating can be traced to what prompted it.
 */
const val FEEDBACK_TRIGGER_CHAT = "chat"
const val FEEDBACK_TRIGGER_GAME_LEVEL = "gameLevel"
const val FEEDBACK_TRIGGER_GIFT_APPROVAL = "giftApproval"
const val FEEDBACK_TRIGGER_LOYALTY = "loyalty"
const val FEEDBACK_TRIGGER_MORE_MENU = "more"
const val FEEDBACK_TRIGGER_PLAYER_LEVEL = "playerLevel"
const val FEEDBACK_TRIGGER_STREAK = "streak"

class FeedbackStarDialog(context: Context, trigger: String) : GenericDialog(context, "FEEDBACK_STAR") {

    private val view: View = View.inflate(context, R.layout.dialog_feedback_star, null)
    private val starsHolder = view.findViewById<LinearLayout>(R.id.stars_holder)
    private val submitBtn = view.findViewById<TextView>(R.id.positive)
    private val laterBtn = view.findViewById<TextView>(R.id.negative)
    /**
     * 0 means no star picked yet; a star tap sets it to the star's index plus one, so it ranges
     * from 1 to the number of stars.
     */
    private var rating: Int = 0

    /**
     * Fills every star up to the tapped one, gives the tapped star its own drawable from the
     * array, and empties the rest. Example: tapping index 2 sets rating 3, stars 0 and 1 get the
     * full icon, star 2 gets array entry 2, and later stars get the empty icon.
     */
    private fun getStarClickListener(index: Int) = View.OnClickListener {
        submitBtn.isEnabled = true
        submitBtn.setTextColor(context.getAttrColor(R.attr.colorAccent))
        rating = index + 1

        for (i in 0 until starsHolder.childCount) {
            val star = starsHolder.getChildAt(i) as ImageView
            val starDrawable = when {
                i < index -> R.drawable.icon_star_full_noface
                // The typed array is read for a single entry and recycled straight away; -1 comes
                // back if that entry has no resource.
                i == index -> context.resources.obtainTypedArray(R.array.feedback_star_drawables).let { array ->
                    val resId = array.getResourceId(i, -1)
                    array.recycle()
                    resId
                }
                else -> R.drawable.icon_star_empty_noface
            }
            star.setImageResource(starDrawable)
        }
    }

    private fun onLater(context: Context, trigger: String) {
        // Dismissing without a star logs nothing; with a star, the rating is logged with SUBMITTED
        // false.
        if (rating == 0) return
        val bundle = Bundle().apply {
            putInt("RATING", rating)
            putString("TRIGGER", trigger)
            putBoolean("SUBMITTED", false)
        }
        Analytics.logEvent("FEEDBACK_STAR_RATING", bundle, context)
    }

    private fun onSubmit(context: Context, trigger: String) {
        // Ratings 1–2 open the complaint dialog, 3–4 ask for improvements, and 5 asks for a store
        // review; any other value returns before logging.
        when (rating) {
            1, 2 -> showUnsatisfiedDialog(context, rating, trigger)
            3, 4 -> showImprovementsDialog(context, rating, trigger)
            5 -> showReviewUsDialog(context, trigger)
            else -> return
        }
        val bundle = Bundle().apply {
            putInt("RATING", rating)
            putString("TRIGGER", trigger)
            putBoolean("SUBMITTED", true)
        }
        Analytics.logEvent("FEEDBACK_STAR_RATING", bundle, context)
    }

    private fun showUnsatisfiedDialog(context: Context, rating: Int, trigger: String) {
        FeedbackUnsatisfiedDialog(context, rating, trigger).show()
    }

    private fun showImprovementsDialog(context: Context, rating: Int, trigger: String) {
        val title = context.getString(R.string.how_improve_title)

        // Both buttons send the rating with the trigger: the positive one sends the typed text
        // with true, the negative one sends no text with false. Both then show the thank-you
        // toast.
        SimpleEditDialogWithMessage(
            context,
            "FEEDBACK_IMPROVEMENTS",
            title,
            R.string.feedback_below,
            0,
            R.string.empty_string,
            R.string.submit_button,
            R.string.later_button,
            { text: String ->
                CommunicationManager.getInstance().sendFeedback(
                    context,
                    UserManager.localUser()?.uid,
                    rating,
                    null,
                    text,
                    trigger,
                    true
                )
                showToast()
            },
            {
                CommunicationManager.getInstance().sendFeedback(
                    context,
                    UserManager.localUser()?.uid,
                    rating,
                    null,
                    null,
                    trigger,
                    false
                )
                showToast()
            }
        ).show()
    }

    private fun showReviewUsDialog(context: Context, trigger: String) {
        val defaultTitle = StringInterpolator.getString(context, R.string.thats_great_title)
        val defaultMessage = StringInterpolator.getString(context, R.string.review_on_google_play)
        val defaultPositive = StringInterpolator.getString(context, R.string.write_a_review_button)
        val defaultNegative = StringInterpolator.getString(context, R.string.later_button)

        // Each text comes from the remote "feedback_dialog" parameter when it is non-empty,
        // otherwise from the local string resource read above.
        SimpleDialog(
            context,
            "FEEDBACK_REVIEW_US",
            if (FeatureManager.getStringParam("feedback_dialog", "review_us_title").isNotEmpty()) FeatureManager.getStringParam("feedback_dialog", "review_us_title") else defaultTitle,
            if (FeatureManager.getStringParam("feedback_dialog", "review_us_message").isNotEmpty()) FeatureManager.getStringParam("feedback_dialog", "review_us_message") else defaultMessage,
            if (FeatureManager.getStringParam("feedback_dialog", "review_us_positive_btn").isNotEmpty()) FeatureManager.getStringParam("feedback_dialog", "review_us_positive_btn") else defaultPositive,
            if (FeatureManager.getStringParam("feedback_dialog", "review_us_negative_btn").isNotEmpty()) FeatureManager.getStringParam("feedback_dialog", "review_us_negative_btn") else defaultNegative,
            reviewUsPositiveClickListener(trigger),
            reviewUsNegativeClickListener(trigger)
        ).show()
    }

    private fun showToast() {
        Toast.makeText(context, R.string.thank_you_for_feedback, Toast.LENGTH_SHORT).show()
    }

    /**
     * Declining the store review still records the 5-star feedback, with false as the last flag.
     */
    private fun reviewUsNegativeClickListener(trigger: String) = View.OnClickListener {
        CommunicationManager.getInstance().sendFeedback(
            context,
            UserManager.localUser()?.uid,
            5,
            null,
            null,
            trigger,
            false
        )
        showToast()
        Analytics.logEvent("FEEDBACK_GOOGLE_PLAY_LATER", context)
    }

    private fun reviewUsPositiveClickListener(trigger: String) = View.OnClickListener {
        CommunicationManager.getInstance().sendFeedback(
            context,
            UserManager.localUser()?.uid,
            5,
            null,
            null,
            trigger,
            true
        )

        // Taken before the review request, so the elapsed time covers both the request and the
        // review flow.
        val originalMillis = System.currentTimeMillis()

        val manager = ReviewManagerFactory.create(context)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { resultRequest ->
            if (resultRequest.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo = resultRequest.result
                // Launching the review flow needs an Activity, so this cast throws if the dialog
                // was built with any other context.
                val flow = manager.launchReviewFlow(context as Activity, reviewInfo)
                flow.addOnFailureListener {
                    // Fall back to the old fashioned way - go to the Google Play Store
                    redirectAfterReview(true)
                }.addOnCompleteListener {
                    // A failed flow is already handled by the failure listener.
                    if (!it.isSuccessful) return@addOnCompleteListener
                    // A flow that finishes under `IN_APP_REVIEW_TIME_THRESHOLD` sends the user to
                    // the store; a slower one shows the toast. Example: 800 ms redirects, 4000 ms
                    // shows the toast.
                    val timeElapsed = System.currentTimeMillis() - originalMillis
                    // If it took less than `IN_APP_REVIEW_TIME_THRESHOLD` for the flow to finish,
                    // redirect to market
                    redirectAfterReview(timeElapsed < IN_APP_REVIEW_TIME_THRESHOLD)
                }
            } else {
                    // Fall back to the old fashioned way - go to the Google Play Store
                    redirectAfterReview(true)
            }
        }
            // Logged as soon as the request starts, before either asynchronous callback runs.
            Analytics.logEvent("FEEDBACK_GOOGLE_PLAY_SUBMIT", context)
    }

    private fun redirectAfterReview(redirect: Boolean) {
        if (redirect) {

            val intent = Intent(Intent.ACTION_VIEW)
            // Opens this app's page through the `market` scheme; NEW_TASK lets the call start an
            // activity from a context that is not an Activity.
            intent.data = Uri.parse("market://details?id=com.brinetia.brinetia")
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
            // With no app that can handle the store link, the exception is caught and nothing is
            // shown.
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
        } else {
            showToast()
        }
    }

    init {
        view.findViewById<TextView>(R.id.title).text = context.getString(R.string.hows_brinetia)

        (0 until starsHolder.childCount).forEach { i ->
            starsHolder.getChildAt(i).setOnClickListener(getStarClickListener(i))
        }

        submitBtn.apply {
            // The submit button starts greyed and disabled; the first star tap enables it and
            // changes its colour.
            this@FeedbackStarDialog.submitBtn.isEnabled = false
            this@FeedbackStarDialog.submitBtn.setTextColor(ContextCompat.getColor(context, R.color.grey88))
            this@FeedbackStarDialog.submitBtn.setText(R.string.submit_button)
            this@FeedbackStarDialog.setPositiveClickListener(this, View.OnClickListener {
                onSubmit(context, trigger)
                this@FeedbackStarDialog.dismiss()
            })
        }

        laterBtn.apply {
            this@FeedbackStarDialog.laterBtn.setText(R.string.later_button)
            this@FeedbackStarDialog.setNegativeClickListener(this, View.OnClickListener {
                onLater(context, trigger)
                this@FeedbackStarDialog.dismiss()
            })
        }

        // Only automatic triggers stamp the time, so opening the dialog from the more menu does
        // not restart the 48-hour wait checked in `shouldShow`.
        if (trigger != FEEDBACK_TRIGGER_MORE_MENU) {
            PrefUtils.saveToPrefs(
                FEEDBACK_DIALOG_LAST_TRIGGERED,
                System.currentTimeMillis().toString()
            )
        }

        // Not cancelable, so the dialog closes only through one of the two buttons, and each
        // button runs its own logging.
        dialogBuilder.setCancelable(false)
        dialogBuilder.setView(view)

        // Clearing the trigger makes `shouldShow` return false until `setShowDialogFlag` sets a
        // new one.
        UserManager.localUser()?.let {
            it.feedbackTrigger = ""
            UserManager.saveLocalUser(it)
        }
    }

    companion object {
        /**
         * 1000 * 60 * 60 * 48 = 172,800,000 ms, which is 48 hours and still fits in an Int.
         */
        const val FEEDBACK_DIALOG_INTERVAL = 1000 * 60 * 60 * 48
        const val FEEDBACK_DIALOG_LAST_TRIGGERED = "feedback_dialog_last_triggered"
        var FEEDBACK_DIALOG_PLAYER_LEVELS = listOf(3, 5, 7, 10)
        var FEEDBACK_DIALOG_GAME_LEVEL = 3
        /**
         * Milliseconds, compared against the time the in-app review took from request to
         * completion.
         */
        const val IN_APP_REVIEW_TIME_THRESHOLD = 1500

        /**
         * True only when at least the interval has passed since the last stamped trigger, the
         * tutorial is finished and the user has a pending trigger.
         */
        fun shouldShow(context: Context, user: User): Boolean {
            val isTimeOver = System.currentTimeMillis() - PrefUtils.getLong(
                FEEDBACK_DIALOG_LAST_TRIGGERED
            ) >= FEEDBACK_DIALOG_INTERVAL
            return isTimeOver &&
                    TutorialOverlay.isTutorialFinished() &&
                    user.feedbackTrigger.isNotEmpty()
        }

        /**
         * Triggers with a one-time key fire once: the first call sets the trigger and saves the
         * key, and later calls clear the trigger instead. Triggers without a key, such as the more
         * menu, player level or gift approval, are set on every call. Example: the first "streak"
         * call sets the trigger, and a second call clears it.
         */
        fun setShowDialogFlag(trigger: String) {
            val flagKey = when (trigger) {
                FEEDBACK_TRIGGER_GAME_LEVEL -> FEEDBACK_DIALOG_SHOWN_GAME_LEVEL
                FEEDBACK_TRIGGER_LOYALTY -> FEEDBACK_DIALOG_SHOWN_LOYALTY
                FEEDBACK_TRIGGER_CHAT -> FEEDBACK_DIALOG_SHOWN_CHAT
                FEEDBACK_TRIGGER_STREAK -> FEEDBACK_DIALOG_SHOWN_STREAK
                else -> null
            }
            // With no local user, nothing is changed, and the one-time key is not saved either.
            UserManager.localUser()?.let {
                if (flagKey != null && PrefUtils.getBoolean(flagKey)) {
                    it.feedbackTrigger = ""
                } else {
                    it.feedbackTrigger = trigger
                    flagKey?.let { key -> PrefUtils.saveBooleanToPrefs(key, true) }
                }
                UserManager.saveLocalUser(it)
            }
        }
    }
}
