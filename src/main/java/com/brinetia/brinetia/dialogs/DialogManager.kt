/*
 * Builds and launches the app's pop-ups: a gems explanation dialog with two tappable phrases that
 * open loyalty screens, a chain of badge and loyalty level-up screens, the email or newsletter
 * result dialog, and a game-not-found dialog. In showDialogs the badge-unlock step always runs
 * first, then the badge-complete step. The level-up screen and the feedback star dialog follow
 * only when no completed badge was pending and no badgePid was passed. Screen launches are posted
 * to the main looper, so they start after the current call returns. Email and newsletter results
 * are read from preferences and used once: both keys are cleared before any dialog is shown.
 */
package com.brinetia.brinetia.dialogs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.LaunchActivity
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.badges.dialogs.BadgeCompletedActivity
import com.brinetia.brinetia.badges.dialogs.BadgesUnlockedActivity
import com.brinetia.brinetia.bonus.newsletter.JoinNewsletterDialog
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.loyaltystatus.LoyaltyGamesActivity
import com.brinetia.brinetia.loyaltystatus.LoyaltyGemsUnlockedActivity
import com.brinetia.brinetia.loyaltystatus.LoyaltyNotificationManager
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatusActivity
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatusLevelUpActivity
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatusManager
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.main.dialogs.FeedbackStarDialog
import com.brinetia.brinetia.profile.VerifyEmailDialog
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.BadgeNotificationManager
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager

object DialogManager {
    /**
     * These three strings are the stored result values that showEmailResultDialog recognises; any
     * other stored value shows no dialog.
     */
    private const val SUCCESS = "success"
    private const val ERROR = "error"
    private const val PREVIOUS = "previous"

    fun createGemsExplanationDialog(context: Context): SimpleDialog {
        // Opens the loyalty games screen. The bundle flag lets analytics tell apart launches that
        // came from this dialog.
        val loyaltyGamesClickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                val bundle = Bundle()
                bundle.putBoolean("FROM_GEMS_EXPLAIN_DIALOG", true)
                Analytics.logEvent("LOYALTY_GAMES_LAUNCHED", bundle)
                context.startActivity(Intent(context, LoyaltyGamesActivity::class.java))

                // The transition override needs an Activity. With any other context the screen
                // still starts, just without the slide animation.
                val activity = context as? Activity
                activity?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            }

            override fun updateDrawState(paint: TextPaint) {
                // Drops the default link underline so the phrase shows only the colour applied by
                // insertColoredStrings.
                paint.isUnderlineText = false
            }
        }

        val brinetiaStatusClickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                Analytics.logEvent("LOYALTY_STATUS_ACTIVITY_LAUNCHED")
                context.startActivity(Intent(context, LoyaltyStatusActivity::class.java))

                val activity = context as? Activity
                activity?.overridePendingTransition(R.anim.fadein, R.anim.nothing)
            }

            override fun updateDrawState(paint: TextPaint) {
                paint.isUnderlineText = false
            }
        }

        return SimpleDialog(
            context,
            "GEMS_EXPLAIN",
            context.getString(R.string.gems_ledger_title),
            StringHelper.insertColoredStrings(
                context,
                context.getString(R.string.gems_explanation_dialog),
                listOf(
                    context.getString(R.string.gems_explanation_dialog_select_games),
                    context.getString(R.string.gems_explanation_dialog_loyalty_status)
                ),
                listOf<ClickableSpan>(loyaltyGamesClickable, brinetiaStatusClickable),
                R.attr.colorAccent,
                false
            ),
            context.getString(R.string.got_it_no_period)
        ).allowMessageLinks(true)
    }

    /**
     * badgePid defaults to empty. A non-empty value suppresses the completed-badge screen for that
     * same badge and also skips the level-up and feedback steps.
     */
    fun showDialogs(
        activity: Activity,
        badgePid: String = ""
    ) {
        // Dialogs are shown only while the activity is not finishing, and for a BrinetiaActivity
        // only while it is active.
        if (!activity.isFinishing && (activity !is BrinetiaActivity || activity.active)) {
            showBadgeUnlock(activity)
            // Example: if a completed-badge bundle is pending, showBadgeComplete returns true and
            // this block is skipped for this call. If none is pending and badgePid is "", the
            // level-up and feedback dialogs run.
            if (!showBadgeComplete(activity, badgePid) && badgePid.isEmpty()) {
                showLoyaltyStatusLevelUp(activity)

                UserManager.localUser()?.let { user ->
                    if (FeedbackStarDialog.shouldShow(activity, user)) {
                        FeedbackStarDialog(activity, user.feedbackTrigger).show()
                    }
                }
            }
        }
    }

    // Returns true when a badge-completed notification was pending and has been scheduled
    private fun showBadgeComplete(activity: Activity, badgePid: String): Boolean {
        // The result reports whether a bundle existed, even when its screen is skipped. For
        // example, with a pending pid "x" and badgePid "x", the tabs are refreshed, no activity
        // starts, and the method still returns true.
        val badgeNotificationManager = BadgeNotificationManager.getInstance()
        badgeNotificationManager.run {
            val bundle = nextBadgeCompleteNotification
            bundle?.run {
                // Posting to the main looper defers the tab refresh and the launch until after the
                // current work, on the UI thread.
                Handler(Looper.getMainLooper()).post {
                    val mainActivity = activity as? MainActivity
                    mainActivity?.refreshTabs()
                    if (this.pid != badgePid) {
                        activity.startActivity(
                            Intent(
                                activity,
                                BadgeCompletedActivity::class.java
                            ).putExtra(
                                "BADGE_COMPLETED_BUNDLE",
                                this
                            )
                        )
                    }
                }
            }
            return bundle != null
        }
    }

    private fun showBadgeUnlock(activity: Activity) {
        val badgeNotificationManager = BadgeNotificationManager.getInstance()
        badgeNotificationManager.run {
            val bundle = nextBadgeUnlockNotification
            bundle?.run {
                // The game lookup runs immediately, before the post. An unknown pid leaves
                // isLoyalty null, which falls through to the generic unlocked screen.
                val game = GameManager.getInstance().getGame(this.pid)
                val isLoyalty = game?.isLoyalty
                Handler(Looper.getMainLooper()).post {
                    val mainActivity = activity as? MainActivity
                    mainActivity?.refreshTabs()
                    // The gems-unlocked screen needs both the "loyalty_gems" feature to be on and
                    // a loyalty game. Every other case uses BadgesUnlockedActivity, each with its
                    // own extra key.
                    if (FeatureManager.checkEnabled("loyalty_gems") && isLoyalty == true) {
                        activity.startActivity(
                            Intent(
                                activity,
                                LoyaltyGemsUnlockedActivity::class.java
                            ).putExtra("badge_bundle", this)
                        )
                    } else {
                        activity.startActivity(
                            Intent(
                                activity,
                                BadgesUnlockedActivity::class.java
                            ).putExtra("BADGE_UNLOCKED_BUNDLE", this)
                        )
                    }
                }
            }
        }
    }

    fun showGlobalDialogs() {
        // The AppManager context is used as an Activity here. No dialog is shown while it is
        // finishing or while it is the launch screen.
        AppManager.getContext()?.let { activity ->
            if (!activity.isFinishing && activity !is LaunchActivity) {
                showEmailResultDialog(activity)
            }
        }
    }

    private fun showEmailResultDialog(context: Context) {
        // Pairs the object that will show the dialog (VerifyEmailDialog or JoinNewsletterDialog,
        // both typed as EmailResult) with the stored result string.
        var dialogPair: Pair<EmailResult, String>? = null
        val emailResult =
            PrefUtils.getFromPrefs("email_validation_result", null as String?)

        // The email validation result takes precedence over the newsletter confirmation
        if (emailResult != null) {
            dialogPair = Pair(VerifyEmailDialog, emailResult)
        } else {
            val newsletterResult =
                PrefUtils.getFromPrefs("newsletter_confirmation_result", null as String?)
            if (newsletterResult != null) {
                dialogPair = Pair(JoinNewsletterDialog, newsletterResult)
            }
        }

        dialogPair?.run {
            val dialog = first
            val result = second

            // Both keys are cleared together. If both results were stored, the newsletter one is
            // dropped without ever being shown, and an unrecognised result is also discarded.
            PrefUtils.removeFromPrefs("email_validation_result")
            PrefUtils.removeFromPrefs("newsletter_confirmation_result")

            when (result) {
                SUCCESS -> dialog.showSuccessDialog(context)
                ERROR -> dialog.showErrorDialog(context)
                PREVIOUS -> dialog.showPreviousSuccessDialog(context)
            }
        }
    }

    fun showLaunchGameNotFoundDialog(context: Context) {
        SimpleDialog(
            context,
            "LAUNCH_GAME_NOT_FOUND",
            R.string.game_launch_dialog_dne_title,
            R.string.game_launch_dialog_dne_body,
            R.string.game_launch_dialog_dne_positive
        ).show()
    }

    fun showLoyaltyStatusLevelUp(activity: Activity) {
        // Nothing happens without a local user, or when the notification manager returns an empty
        // string for that user's uid.
        UserManager.localUser()?.let { user ->
            val activityStr = LoyaltyNotificationManager.getLoyaltyStatusLevelUpActivity(user.uid)
            if (activityStr.isNotEmpty()) {
                // If the stored previous level is "bronze", the feedback star flag is set with
                // "loyalty" before the level-up screen is posted.
                val lastStatus = PrefUtils.getFromPrefs(LoyaltyStatusManager.loyaltyStatusLevelKey(user), "")
                if (lastStatus == "bronze") {
                    FeedbackStarDialog.setShowDialogFlag("loyalty")
                }
                Handler(Looper.getMainLooper()).post {
                    activity.startActivity(Intent(
                        activity,
                        LoyaltyStatusLevelUpActivity::class.java
                    ))
                }
            }
        }
    }
}
