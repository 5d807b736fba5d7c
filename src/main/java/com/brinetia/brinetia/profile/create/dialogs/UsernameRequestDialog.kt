/*
 * Asks the signed-in user for a username and saves it to their server profile. validateUsername
 * checks the input first, and only a name that passes reaches profileInfo. Its handler then either
 * flags the field, opens an error dialog, or stores the returned user and dismisses. The companion
 * flag dialogShowing is shared by all instances and is checked by both shouldShow and show.
 */
package com.brinetia.brinetia.profile.create.dialogs

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.dialogs.SimpleEditDialogWithMessage
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.stringutils.Security
import com.brinetia.brinetia.tutorial.TutorialOverlay
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog

class UsernameRequestDialog(context: Context):
    SimpleEditDialogWithMessage(
        context,
        "USERNAME_REQUEST",
        context.getString(R.string.dialog_username_request_title),
        R.string.dialog_username_request_message,
        0,
        positiveString = R.string.dialog_username_request_positive,
        negativeString = R.string.later_button
    ){

    override val onSubmit: (String) -> Unit = {onSubmitUsername(it)}

    /**
     * Keeps the dialog open after the positive button so validation and server errors can be shown
     * on the field; it is dismissed only from the success or no-user paths.
     */
    override val dismissOnPositive = false

    fun onSubmitCallback(): ((String) -> Unit) {
        return onSubmit
    }

    fun onSubmitUsername(username: String){
        val user = UserManager.localUser()
        if(user != null){
            val error = validateUsername(username)
            if(error != null){
                editText?.error = error
                editText?.requestFocus()
            }else{
                addLoad()
                CommunicationManager.getInstance().profileInfo(
                    context,
                    username,
                    user.avatarUrl,
                    user.bday.toString(),
                    user.gender,
                    user.parentalConsent,
                    user.consentToTerms,
                    object : BrinetiaHttpResponseHandler() {

                        override fun onFailure(error_domain: String, error_msg: String, error_code: Int) {
                            removeLoad()
                            // && binds tighter than ||, so only code 523 in Signup or 565 in User
                            // is shown inline on the field; every other failure goes to a separate
                            // error dialog.
                            if(error_code == 523 && error_domain == "Signup" ||
                                error_code == 565 && error_domain == "User"){
                                editText?.error = error_msg
                                editText?.requestFocus()
                            }else{
                                BrinetiaErrorDialog.createBrinetiaErrorDialog(this@UsernameRequestDialog.context, error_domain, error_msg, error_code)
                            }
                        }

                        override fun onSuccess(response: BrinetiaServerResponse) {
                            removeLoad()
                            Analytics.logEvent("USERNAME_REQUEST_UPDATE")
                            // Only when the response data yields a user object is it saved and the
                            // dialog closed; otherwise the loader is removed but the dialog stays
                            // open.
                            val profile = JSONParser.parseJSONObject(response.data, "user")
                            if (profile != null) {
                                UserManager.saveLocalUser(User(profile))
                                dismiss()
                            }
                        }
                    }
                )
            }
        }else{
            // Without a local user there is nothing to update, so the dialog closes without a
            // request.
            dismiss()
        }
    }

    override fun show(): Boolean {
        if(dialogShowing){
            return false
        }
        dialogShowing = true
        return super.show()
    }

    fun validateUsername(username: String): String?{
        var error = Security.validUsername(context, username)
        // An empty name always reports the required-field message, replacing whatever
        // Security.validUsername returned; a null result means the name is acceptable.
        if(username.isEmpty()){
            error = context.getString(R.string.error_field_required)
        }
        if(error != null){
            return error
        }
        return null
    }

    companion object{
        var dialogShowing = false;

        /**
         * Requires no instance flagged as showing, a finished tutorial, a local user with a null
         * or empty username, and the signup_username feature enabled.
         */
        fun shouldShow(): Boolean{
            val user = UserManager.localUser()
            return !dialogShowing &&
                    TutorialOverlay.isTutorialFinished() &&
                    user != null &&
                    user.username.isNullOrEmpty() &&
                    FeatureManager.checkEnabled("signup_username")
        }
    }
}
