/*
 * Shows the terms-of-use agreement screen inside the profile-creation activity, then records the
 * user's consent or lets them leave. Tapping agree sets consent on the local user. Depending on
 * the signup state, it either sends the profile to the server right away or starts signup through
 * the activity. A successful upload replaces the local user with the server's copy, saves it and
 * moves the activity one step forward. Declining asks for confirmation, then returns to the splash
 * screen and removes the local user. onCreateView must assign root before onActivityCreated or the
 * lazy button reads it.
 */
package com.brinetia.brinetia.profile.create

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.facebook.login.LoginManager
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.SplashActivity
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.pressableviews.PressableButton

class UserAgreementFragment : Fragment() {
    private lateinit var mContext: CreateProfileActivity
    private lateinit var root: View
    /**
     * The lookup happens on first access, so it needs root to be assigned first; touching it
     * before onCreateView throws.
     */
    private val agreeButton by lazy { root.findViewById<PressableButton>(R.id.continue_button) }
    private lateinit var localUser: User
    private var agreePressed = false

    private fun onUserAgreeClick() {
        // A tap while a request is loading is ignored, so no duplicate requests are sent.
        if (agreeButton.isWaiting) {
            return
        }

        // While set and a request is loading, the decline button does nothing, so the user cannot back out mid-request.
        agreePressed = true
        Analytics.logEvent("USER_AGREEMENT_CLICK")

        localUser.consentToTerms = true

        // Consent is stored directly when the screen was not reached from signup, or when signup
        // already finished; otherwise signUp runs and this method does not store consent.
        if (!mContext.didComeFromSignup()) {
            storeConsent()
        } else if (mContext.hasSignedUp())
            storeConsent()
        else {// if we haven't signed up yet
            agreeButton.addLoadDisableOnTest()
            mContext.signUp(false, agreeButton)
        }
    }

    private fun redirect() {
        mContext.goForwardOneStep()
    }

    private fun storeConsent() {
        // The button may already be loading from a signup request, so a second load is not stacked
        // on it.
        if (!agreeButton.isWaiting) {
            agreeButton.addLoad()
        }

        CommunicationManager.getInstance()
            .profileInfo(
                mContext,
                localUser.username,
                localUser.avatarUrl ?: "",
                localUser.bday.toString(),
                localUser.gender,
                localUser.parentalConsent,
                localUser.consentToTerms,
                object : BrinetiaHttpResponseHandler() {

                    override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                        // Responses are dropped once the button is no longer waiting, for example
                        // after onResume cleared it.
                        if (!agreeButton.isWaiting) {
                            return
                        }
                        agreeButton.removeLoad(true)
                        BrinetiaErrorDialog.createBrinetiaErrorDialog(mContext, errorDomain, errorMessage, errCode)
                    }

                    override fun onSuccess(response: BrinetiaServerResponse) {
                        if (!agreeButton.isWaiting) {
                            return
                        }
                        agreeButton.removeLoad(false)

                        Analytics.logEvent("USER_AGREEMENT_UPDATE")
                        val userJson = JSONParser.parseJSONObject(response.data, "user")
                        // If the response has no "user" object, loading stops but the screen stays
                        // put with no redirect.
                        if (userJson != null) {
                            val user = User(userJson)
                            // The new User object built from the server data gets the locally held
                            // password copied onto it.
                            user.password = localUser.password
                            localUser = user
                            UserManager.saveLocalUser(localUser)
                            redirect()
                        }
                    }
                }
            )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Outside CreateProfileActivity, mContext stays unset and setup stops after sending the
        // user elsewhere.
        val tmpActivity = activity as? CreateProfileActivity
        if (tmpActivity != null)
            mContext = tmpActivity
        else {
            AppManager.goToAppropriateScreen(context)
            return
        }

        // The activity's user takes precedence over the stored local user.
        val user = mContext.localUser ?: UserManager.localUser()
        if (user != null)
            localUser = user
        else {
            AppManager.goToAppropriateScreen(mContext)
            return
        }

        val title = root.findViewById<TextView>(R.id.title)
        val body = root.findViewById<TextView>(R.id.body)
        title.text = getString(R.string.user_agreement_title)

        // New signups and returning users see different agreement wording.
        val userAgreementResId = if (mContext.didComeFromSignup()) R.string.user_agreement_agree else R.string.user_agreement_agree_updated
        StringHelper.typesetTermsAndPrivacy(mContext, body, userAgreementResId, R.attr.colorPrimaryText)

        if (arguments?.getBoolean("GUEST_LOGIN", false) == true)
            Analytics.logEvent("GUEST_TERMS")

        agreeButton.setMainString(getString(R.string.agree_continue_button))
        agreeButton.setOnClickListener {
            onUserAgreeClick()
        }

        val declineButton = root.findViewById<TextView>(R.id.decline_button)
        declineButton.text = getString(R.string.decline_button)
        declineButton.bringToFront()
        declineButton.setOnClickListener {
            // Declining is blocked while an agree request is pending, and also while the activity
            // is finishing.
            if (agreePressed && agreeButton.isWaiting)
                return@setOnClickListener
            if (mContext.isFinishing)
                return@setOnClickListener

            Analytics.logEvent("USER_AGREEMENT_DECLINE")

            SimpleDialog(
                mContext,
                "USER_AGREEMENT_LEAVE",
                mContext.getString(R.string.leave_brinetia_title),
                mContext.getString(R.string.leave_brinetia_confirm),
                mContext.getString(R.string.leave_button),
                mContext.getString(R.string.cancel_button),
                View.OnClickListener {
                    // The splash screen starts and the app minimizes before the local user is
                    // destroyed; the Facebook session is logged out only if that destroy succeeds.
                    startActivity(Intent(mContext, SplashActivity::class.java))
                    AppManager.minimize(mContext)
                    UserManager.destroyLocalUser(mContext, object : BrinetiaCallback(mContext) {
                        override fun onSuccess(successMessage: String) {
                            LoginManager.getInstance().logOut()
                            super.onSuccess(successMessage)
                        }
                    })
                }
            ).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Kept in root because onActivityCreated and the lazy button both read views from it.
        root = inflater.inflate(R.layout.activity_user_agreement, container, false)
        return root
    }

    override fun onResume() {
        super.onResume()
        // Each resume clears any leftover loading state on the agree button.
        agreeButton.removeLoad(true)
    }

}
