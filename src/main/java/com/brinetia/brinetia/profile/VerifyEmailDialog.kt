/*
 * Shows an edit dialog that asks for an email address and then sends a verification mail, either
 * to a newly typed address or again to the current one. Submitted text goes through positive,
 * which checks it and calls verifyEmail. verifyEmail shows a loading state, picks the change or
 * resend request on CommunicationManager, and on success closes the dialog, calls the success
 * callback and copies the returned email fields into the saved local user. The companion
 * implements EmailResult to show outcome dialogs, and its error dialog can reopen this dialog for
 * the local user.
 */
package com.brinetia.brinetia.profile

import android.content.Context
import android.view.View
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.dialogs.EmailResult
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.dialogs.SimpleEditDialogWithMessage
import com.brinetia.brinetia.extensions.hasContents
import com.brinetia.brinetia.fontviews.EmailEditText
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog

/**
 * invalidEmail marks the stored address as bounced, so submitting it unchanged is refused. The
 * success callback receives the address passed to verifyEmail, which is empty when the mail is
 * resent to the stored address.
 */
class VerifyEmailDialog @JvmOverloads constructor(context: Context,
                                                  private var email: String?,
                                                  private val invalidEmail: Boolean,
                                                  private val success: ((String) -> Unit)? = null,
                                                  private val cancel: (() -> Unit)? = null)
    : SimpleEditDialogWithMessage(context, "VERIFY_EMAIL",
        context.getString(R.string.verify_email_title),
        R.string.verify_email_message, R.string.verify_email_message_extra,
        R.string.verify_email_hint, R.string.verify_email_positive, R.string.empty_string,
            onCancel = cancel) {

    override val onSubmit: (String) -> Unit

    init {
        onSubmit = { positive(it) }
        if (hasContents(email)) {
            editText?.setText(email)
        }
        dialogBuilder.setView(view)
    }

    private fun positive(newEmail: String?) {
        if (newEmail.isNullOrEmpty()) {
            if (email.isNullOrEmpty()) {
                editText?.error = context.getString(R.string.error_field_required)
                return
            } else if (invalidEmail) {
                editText?.error = context.getString(R.string.error_email_bounced)
                return
            }
            verifyEmail("")
        } else {
            // A true result means the field has shown a format error, so submission stops; the
            // check is skipped when editText is not an EmailEditText.
            if((editText as? EmailEditText)?.showEmailErrors() == true) return
            // Retyping the bounced address unchanged would only resend to it, so it gets the same
            // bounced error as an empty field.
            if (invalidEmail && newEmail == email) {
                editText?.error = context.getString(R.string.error_email_bounced)
                return
            }
            verifyEmail(newEmail)
        }
    }

    private fun verifyEmail(c: String) {
        // A typo correction being offered stops the request so the user can review it first; this
        // runs on both the change and resend paths.
        if((editText as? EmailEditText)?.showTypoCorrection() == true) return

        val handler = object : BrinetiaHttpResponseHandler() {
            override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) {
                // removeLoad balances the addLoad below in both outcomes. On failure the dialog
                // stays open, and the error dialog is skipped if AppManager has no context.
                removeLoad()
                AppManager.getContext()?.let {
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(it, errorDomain, errorMessage, errCode)
                }
            }

            override fun onSuccess(response: BrinetiaServerResponse?) {
                removeLoad()
                dismiss()
                // The callback runs before the local user is updated below.
                success?.invoke(c)
                // Only email and needsEmailValidation are copied onto the stored user. Nothing is
                // saved when the response has no "user" object or no local user exists.
                JSONParser.parseJSONObject(response?.data, "user")?.let {
                    val user = User(it)
                    val localUser = UserManager.localUser()
                    if (localUser != null) {
                        localUser.email = user.email
                        localUser.needsEmailValidation = user.needsEmailValidation
                        UserManager.saveLocalUser(localUser)
                    }
                }
            }
        }
        addLoad()
        val communicationManager = CommunicationManager.getInstance()
        // A new address replaces the current one; otherwise the mail is resent to the current address
        if (c.isNotEmpty() && c != email) {
            communicationManager.changeValidationEmail(context,c,handler)
        } else {
            communicationManager.resendValidationEmail(context,handler)
        }
    }

    companion object: EmailResult {
        /**
         * Preference key; a non-empty stored value selects the reward wording in both success
         * dialogs.
         */
        const val EMAIL_VALIDATION_REWARD = "email_validation_pending_for_reward"

        override fun showSuccessDialog(context: Context) {
            // The "" default means a missing preference gives the plain message.
            val validationReward = PrefUtils.getFromPrefs(EMAIL_VALIDATION_REWARD,"")
            val validationMessage = if(validationReward.isEmpty()) {
                R.string.email_redirect_success_message
            } else {
                R.string.email_redirect_success_message_reward
            }

            SimpleDialog(
                context, "VERIFY_EMAIL_REDIRECT_SUCCESS",
                R.string.email_redirect_success_title, validationMessage,
                R.string.email_redirect_success_positive, titleImageId = R.attr.icon_check_redeem_green
            ).setLargeTitleImage().show()
        }

        override fun showErrorDialog(context: Context) {
            SimpleDialog(
                    context, "VERIFY_EMAIL__REDIRECT_FAILURE",
                    R.string.email_redirect_error_title, R.string.email_redirect_error_message,
                    R.string.email_redirect_error_positive,
                    positiveClick = object : View.OnClickListener {
                        override fun onClick(v: View) {
                            val user = UserManager.localUser()
                            user?.let {
                                // Retries with the local user's email and bounce flag, then shows
                                // showEmailSentDialog after a successful send; does nothing if
                                // there is no local user.
                                VerifyEmailDialog(context, it.email, it.invalidEmail, { showEmailSentDialog(context) }).show()
                            }
                        }
                    }, titleImageId = R.drawable.icon_error_x
            ).setLargeTitleImage().show()
        }

        fun showEmailSentDialog(context: Context) {
            SimpleDialog(context, "VERIFY_EMAIL_SUCCESS",
                    R.string.email_sent_title, R.string.email_sent_message,
                    R.string.email_sent_positive).show()
        }

        /**
         * Uses the same reward check as showSuccessDialog, but with the "again" strings.
         */
        override fun showPreviousSuccessDialog(context: Context) {
            val validationReward = PrefUtils.getFromPrefs(EMAIL_VALIDATION_REWARD,"")
            val validationMessage = if(validationReward.isEmpty()) {
                R.string.email_redirect_again_message
            } else {
                R.string.email_redirect_again_message_reward
            }

            SimpleDialog(context, "VERIFY_EMAIL_REDIRECT_AGAIN",
                R.string.email_redirect_again_title, validationMessage,
                R.string.email_redirect_again_positive,
                titleImageId = R.attr.icon_check_redeem_green).setLargeTitleImage().show()
        }
    }
}
