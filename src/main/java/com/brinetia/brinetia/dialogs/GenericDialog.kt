/*
 * Base for app dialogs that wraps one AlertDialog.Builder. Subclasses set the view, click handlers
 * and listeners on it during construction, and show() later builds a fresh AlertDialog from it.
 * Each step (show, positive or negative click, dismiss, cancel and caught failures) is logged
 * through Analytics with dialogType and an event suffix. A showing flag blocks a second show()
 * until dismiss(), cancel() or the dismiss listener clears it. When the context is a
 * BrinetiaActivity, dismiss and cancel also reset OneTimeClickListener.
 */
package com.brinetia.brinetia.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.listeners.OneTimeClickListener

abstract class GenericDialog(val context: Context,
                                    protected val dialogType: String) {

    /**
     * Null until the first successful show(), and replaced on each later one, so cancel(),
     * dismiss() and setCancellableOnTouchOutside act only on the latest dialog and do nothing
     * before any show.
     */
    private var dialog: AlertDialog? = null
    /**
     * Listeners and views set here reach only dialogs created after the call, so they must be set
     * before show().
     */
    private val builder: AlertDialog.Builder = AlertDialog.Builder(context)
    /**
     * Never changed in this class, so the default is cancellable; subclasses override
     * shouldPreventCancel instead.
     */
    private var preventCancel: Boolean = false
    private var showing = false

    protected val dialogBuilder: AlertDialog.Builder
        get() = builder

    /**
     * These defaults log the event and reset OneTimeClickListener for a BrinetiaActivity.
     * setCancelListener and setDismissListener replace them, so they repeat both steps.
     */
    init {
        // Also runs when the user dismisses by back press or outside touch, which keeps showing in
        // step with the real dialog state.
        builder.setOnDismissListener {
            showing = false
            Analytics.logEvent(dialogType, "_DIALOG_DISMISS", context)
            (context as? BrinetiaActivity)?.let { OneTimeClickListener.reset(it) }
        }

        // Android cancel also dismisses the dialog, so a cancel logs both _DIALOG_CANCEL and
        // _DIALOG_DISMISS, and the dismiss listener clears showing.
        builder.setOnCancelListener {
            Analytics.logEvent(dialogType, "_DIALOG_CANCEL", context)
            (context as? BrinetiaActivity)?.let { OneTimeClickListener.reset(it) }
        }

    }

    fun cancel() {
        try {
            // Cleared before the call, so a throwing cancel still leaves the dialog showable
            // again.
            showing = false
            if (dialog != null) {
                dialog!!.cancel()
            }
        } catch (e: Throwable) {
            // Failures are logged as _DIALOG_CANCEL_EX and not rethrown to the caller.
            Analytics.logEvent(dialogType, "_DIALOG_CANCEL_EX", context)
        }
    }

    /**
     * Read by show() on every call, after the dialog is created and before it is shown.
     */
    protected open fun shouldPreventCancel(): Boolean {
        return preventCancel
    }

    /**
     * The event is logged before the caller's listener runs, so it is recorded even if that
     * listener throws.
     */
    protected fun setNegativeClickListener(textView: TextView, listener: View.OnClickListener) {
        textView.setOnClickListener { v ->
            Analytics.logEvent(dialogType, "_DIALOG_NEGATIVE", context)
            listener.onClick(v)
        }
    }

    open fun dismiss() {
        try {
            // As in cancel(), the flag is cleared first, so a failed dismiss logs
            // _DIALOG_DISMISS_EX and still lets show() run again.
            showing = false
            if (dialog != null) {
                dialog!!.dismiss()
            }
        } catch (e: Throwable) {
            Analytics.logEvent(dialogType, "_DIALOG_DISMISS_EX", context)
        }
    }

    /**
     * Replaces the default cancel listener set in init, so it repeats the logging and reset before
     * delegating.
     */
    protected fun setCancelListener(listener: DialogInterface.OnCancelListener) {
        builder.setOnCancelListener { dialog ->
            Analytics.logEvent(dialogType, "_DIALOG_CANCEL", context)
            (context as? BrinetiaActivity)?.let { OneTimeClickListener.reset(it) }
            listener.onCancel(dialog)
        }
    }

    protected fun setDismissListener(listener: DialogInterface.OnDismissListener) {
        // Replaces the default dismiss listener, so it must clear showing itself, or show() would
        // refuse to run after this dialog closes.
        builder.setOnDismissListener { dialog ->
            showing = false
            Analytics.logEvent(dialogType, "_DIALOG_DISMISS", context)
            (context as? BrinetiaActivity)?.let { OneTimeClickListener.reset(it) }
            listener.onDismiss(dialog)
        }
    }

    /**
     * Same wrapping as the negative listener, but with the _DIALOG_POSITIVE event.
     */
    protected fun setPositiveClickListener(textView: TextView, listener: View.OnClickListener) {
        textView.setOnClickListener { v ->
            Analytics.logEvent(dialogType, "_DIALOG_POSITIVE", context)
            listener.onClick(v)
        }
    }

    fun setCancellableOnTouchOutside(cancel: Boolean) {
        // Only touches the current dialog; show() builds a new one each time, so this setting does
        // not carry over to the next show.
        dialog?.setCanceledOnTouchOutside(cancel)
    }

    open fun show(): Boolean {
        // Returns false without logging when already showing or when an Activity context is
        // finishing; a non-Activity context skips the finishing check.
        if (!showing && (context !is Activity || !context.isFinishing)) {
            try {
                dialog = builder.create()

                if (shouldPreventCancel()) {
                    // Both are set because setCancelable(false) alone does not stop outside
                    // touches from cancelling.
                    dialog?.setCanceledOnTouchOutside(false)
                    dialog?.setCancelable(false)
                }

                dialog?.show()
                // Set only after show() returns; if creating or showing throws, showing stays
                // false, _DIALOG_SHOW_EX is logged and the method returns false.
                showing = true
                Analytics.logEvent(dialogType, "_DIALOG_SHOW", context)
                return true
            } catch (e: Exception) {
                Analytics.logEvent(dialogType, "_DIALOG_SHOW_EX", context)
            }

        }
        return false
    }

    /**
     * Values that callers pass as dialogType, which each analytics event carries next to its
     * suffix.
     */
    companion object {
        const val USAGE_TYPE = "USAGE"
        const val REPORT_TYPE = "REPORT"
        const val BLOCK_USER_TYPE = "BLOCK_USER"
        const val UNBLOCK_USER_TYPE = "UNBLOCK_USER"
        const val GOD_CHAT_TYPE = "GOD_CHAT"
        const val MISTLINK_TYPE = "MISTLINK"
        const val VERIFY_EMAIL = "VERIFY_EMAIL"
        const val VERIFY_EMAIL_REDIRECT_AGAIN = "VERIFY_EMAIL_REDIRECT_AGAIN"
        const val VERIFY_EMAIL_SUCCESS = "VERIFY_EMAIL_SUCCESS"
        const val VERIFY_EMAIL_REDIRECT_SUCCESS = "VERIFY_EMAIL_REDIRECT_SUCCESS"
        const val VERIFY_EMAIL_REDIRECT_ERROR = "VERIFY_EMAIL__REDIRECT_FAILURE"
        const val ACCOUNT_ON_HOLD = "ACCOUNT_ON_HOLD"
        const val UNIT_BALANCE = "UNIT_BALANCE"
        const val FEEDBACK_UNSATISFIED = "FEEDBACK_UNSATISFIED"
        const val FEEDBACK_IMPROVEMENTS = "FEEDBACK_IMPROVEMENTS"
        const val FEEDBACK_STAR = "FEEDBACK_STAR"
        const val FEEDBACK_REVIEW_US = "FEEDBACK_REVIEW_US"
        const val ROOT_DETECTED = "ROOT_DETECTED"
        const val USERNAME_REQUEST = "USERNAME_REQUEST"
        const val PURCHASE_PENDING = "PURCHASE_PENDING"
        const val FEEDBACK_TIPS = "FEEDBACK_TIPS"
        const val SOCIAL_MEDIA_FOLLOW = "SOCIAL_MEDIA_FOLLOW"
        const val NOTIFICATION_TRIGGERED = "NOTIFICATION_TRIGGERED"
        const val EMAIL_CHANGE_VALIDATE = "EMAIL_CHANGE_VALIDATE"
        const val CRITERIA_EXPLANATION = "CRITERIA_EXPLANATION"
        const val REWARD_PURCHASE_CONFIRM = "REWARD_PURCHASE_CONFIRM"
        const val REWARD_PURCHASE_EMAIL = "REWARD_PURCHASE_EMAIL"
        const val GEMS_EXPLAIN = "GEMS_EXPLAIN"
        const val UNFOLLOW_USER = "UNFOLLOW_USER"
        const val CONTEST_ENTRY_FEE = "CONTEST_ENTRY_FEE"
        const val INSTALL_TYPE = "INSTALL"
        const val BADGE_REDEEM_TYPE = "BADGE_REDEEM"
        const val BADGE_UNLOCKED_TYPE = "BADGE_UNLOCKED"
        const val POWER_SAVER = "POWER_SAVER"
        const val UNIT_MULT_EXPLAIN = "UNIT_MULT_EXPLAIN"
        const val LOYALTY_STATUS_EXPLAIN = "LOYALTY_STATUS_EXPLAIN"
        const val NEW_USER_TIP_DAY_1 = "NEW_USER_TIP_DAY_1"
        const val NEW_USER_TIP_DAY_2 = "NEW_USER_TIP_DAY_2"
        const val CAMPAIGN_EXPLANATION = "CAMPAIGN_EXPLANATION"
        const val CHAT_OPTIONS_TYPE = "CHAT_OPTIONS"
        const val BRINETIA_UNAVAILABLE = "BRINETIA_UNAVAILABLE"
        const val REWARD_TERMS_AND_CONDITIONS = "REWARD_TERMS_AND_CONDITIONS"
        const val PURCHASE_TERMS_AND_CONDITIONS = "PURCHASE_TERMS_AND_CONDITIONS"
        const val GEM_BALANCE = "GEM_BALANCE"
        const val LEVEL_UP_INVITE_TYPE = "LEVEL_UP_INVITE"
        const val VPN_DETECTED = "VPN_DETECTED"
        const val AUTO_CLICKER_DIALOG = "AUTO_CLICKER_DIALOG"
        const val UNITS_DROP_TYPE = "UNITS_DROP"
        const val LAUNCH_GAME_NOT_FOUND = "LAUNCH_GAME_NOT_FOUND"
        const val LAUNCH_GAME_NOT_INSTALLED = "LAUNCH_GAME_NOT_INSTALLED"
        const val NEWSLETTER_JOIN = "NEWSLETTER_JOIN"
        const val BLOCKED_USER_ALERT = "BLOCKED_USER_ALERT"
        const val GAME_ROOM_LEAVE = "GAME_ROOM_LEAVE"
        const val GAME_ROOM_KICK_OUT = "GAME_ROOM_KICK_OUT"
        const val GAME_ROOM_DELETE = "GAME_ROOM_DELETE"
        const val GAME_ROOM_JOIN_REQUEST = "GAME_ROOM_JOIN_REQUEST"
        const val LOYALTY_DROP_DOWN_EXPLAIN = "LOYALTY_DROP_DOWN_EXPLAIN"
        const val COMBINED_PERMISSIONS = "COMBINED_PERMISSIONS"
        const val LINK_ACCOUNTS = "LINK_ACCOUNTS"
        const val PRIVACY_CHANGE_CONFIRM = "PRIVACY_CHANGE_CONFIRM"
        const val PRIVACY_CHANGE_USERNAME_REQUIRED = "PRIVACY_CHANGE_USERNAME_REQUIRED"
        const val USER_AGREEMENT_LEAVE = "USER_AGREEMENT_LEAVE"
    }
}
