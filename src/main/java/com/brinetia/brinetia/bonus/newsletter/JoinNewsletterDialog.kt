/*
 * Shows a newsletter sign-up dialog whose layout depends on whether the local user has an email
 * and whether a join was already recorded in preferences. The positive button and the email
 * field's keyboard action both run positive(). When the user has no email, positive() first checks
 * the typed address; then joinNewsletter stores a send timestamp, dismisses the dialog and posts
 * the request. Success copies the server's user fields onto the local user, and failure clears the
 * timestamp unless a newer one replaced it.
 */
package com.brinetia.brinetia.bonus.newsletter

import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.dialogs.EmailResult
import com.brinetia.brinetia.dialogs.GenericDialog
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.fontviews.EmailEditText
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.NumberedListTextView

class JoinNewsletterDialog(context: Context) : GenericDialog(context, "NEWSLETTER_JOIN") {

    /**
     * Empty means the user has no email, which picks both the layout and the positive path. It
     * must stay declared above view, since initLayout reads it while view is being initialized.
     */
    private val localEmail = UserManager.localUser()?.email ?: ""
    private val view: View = initLayout(context)

    init {
        setPositiveClickListener(view.findViewById<TextView>(R.id.positive)) {
            positive()
        }

        setNegativeClickListener(view.findViewById<TextView>(R.id.negative)) {
            dismiss()
        }

        dialogBuilder.setView(view)
    }

    /**
     * With the default empty email, onSuccess leaves the local user alone. The timestamp is saved
     * before the request, so a dialog opened while the request is pending already picks the sent
     * layout.
     */
    private fun joinNewsletter(email: String = "") {
        val now = System.currentTimeMillis().toString()
        PrefUtils.saveToPrefs(NEWSLETTER_EMAIL_SENT, now)
        dismiss()

        CommunicationManager.getInstance().joinNewsletter(context, email, object : BrinetiaHttpResponseHandler() {
            override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) {
                AppManager.getContext()?.let {
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(it, errorDomain, errorMessage, errCode)
                    val sentString = PrefUtils.getFromPrefs(NEWSLETTER_EMAIL_SENT, "")
                    // Keeps the key if a later attempt overwrote it. With equal digit counts,
                    // string order is numeric order, so a stored 2000 against this attempt's 1000
                    // compares greater and stays.
                    if (sentString.compareTo(now) <= 0) {
                        PrefUtils.removeFromPrefs(NEWSLETTER_EMAIL_SENT)
                    }
                }
            }

            override fun onSuccess(response: BrinetiaServerResponse?) {
                Toast.makeText(this@JoinNewsletterDialog.context, R.string.newsletter_sent_toast, Toast.LENGTH_SHORT).show()
                // Only a newly entered email changes the account, so only then are the returned
                // fields copied and saved.
                if (email.isNotEmpty()) {
                    JSONParser.parseJSONObject(response?.data, "user")?.let {
                        val newUser = User(it)
                        UserManager.localUser()?.let { user ->
                            user.email = newUser.email
                            user.newsletterBonus = newUser.newsletterBonus
                            user.needsEmailValidation = newUser.needsEmailValidation

                            // Save value to local user
                            UserManager.saveLocalUser(user)
                        }
                    }
                }
            }
        })
    }

    private fun positive() {
        if (localEmail.isEmpty()) {
            updateEmailAndJoinNewsletter()
        } else {
            joinNewsletter()
        }
    }

    private fun updateEmailAndJoinNewsletter() {
        val input = view.findViewById<EmailEditText>(R.id.input)
        // Joins only when both checks return false.
        if (!input.showEmailErrors() && !input.showTypoCorrection()) {
            joinNewsletter(input.getEmail())
        }
    }

    /**
     * EmailResult callbacks that report the outcome of confirming the newsletter email, each a
     * SimpleDialog with its own tag, strings and large title image.
     */
    companion object : EmailResult {
        const val NEWSLETTER_EMAIL_SENT = "newsletter_email_sent"

        override fun showErrorDialog(context: Context) {
            SimpleDialog(
                context,
                "VERIFY_EMAIL__REDIRECT_FAILURE",
                R.string.email_redirect_error_title,
                R.string.newsletter_confirm_error_message,
                R.string.email_redirect_error_positive,
                titleImageId = R.drawable.icon_error_x
            ).setLargeTitleImage().show()
        }

        override fun showPreviousSuccessDialog(context: Context) {
            SimpleDialog(
                context,
                "VERIFY_EMAIL_REDIRECT_AGAIN",
                R.string.email_redirect_again_title,
                R.string.newsletter_confirm_again_message,
                R.string.email_redirect_again_positive,
                titleImageId = R.attr.icon_check_redeem_green
            ).setLargeTitleImage().show()
        }

        override fun showSuccessDialog(context: Context) {
            SimpleDialog(
                context,
                "VERIFY_EMAIL_REDIRECT_SUCCESS",
                R.string.email_redirect_success_title,
                R.string.newsletter_confirm_success_message,
                R.string.email_redirect_success_positive,
                titleImageId = R.attr.icon_check_redeem_green
            ).setLargeTitleImage().show()
        }
    }

    fun initLayout(context: Context): View {
        // Order matters: a missing email wins even after a recorded send, and the sent layout
        // needs the timestamp that joinNewsletter stored.
        val layout = when {
            localEmail.isEmpty() -> R.layout.dialog_newsletter_email
            PrefUtils.getFromPrefs(NEWSLETTER_EMAIL_SENT, "").isNotEmpty() -> R.layout.dialog_newsletter_sent
            else -> R.layout.dialog_newsletter_join
        }

        val view = View.inflate(context, layout, null)
        // Safe calls are used because each layout holds only some of these views.
        view.findViewById<TextView>(R.id.email)?.apply {
            text = localEmail
        }
        view.findViewById<EmailEditText>(R.id.input)?.apply {
            // Runs the positive-button path and returns true to mark the keyboard action as
            // handled.
            setKeyboardAction {
                positive()
                true
            }
        }
        view.findViewById<NumberedListTextView>(R.id.list)?.apply {
            setText(listOf(
                context.getString(R.string.newsletter_dialog_sent_step_one),
                context.getString(R.string.newsletter_dialog_sent_step_two),
                context.getString(R.string.newsletter_dialog_sent_step_three)
            ))
        }

        return view
    }
}
