/*
 * Shows a full-screen sheet where the given user can sign in with Facebook or Google, or move on
 * to the regular login screen. onViewCreated puts click handlers on the view model. Google sign-in
 * goes through startActivityForResult and comes back in onActivityResult. Facebook results are
 * passed through facebookCallbackManager to the registered FacebookCallback. Both providers end in
 * a UserManager login call with the provider token. On success the user is saved and proceed runs;
 * a "signupRequired" reply converts the guest user with the same token instead. The lateinit
 * fields are set only in onViewCreated, so every handler depends on it having run.
 */
package com.brinetia.brinetia.login

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.brinetia.common.pagination.BrinetiaModel
import com.brinetia.brinetia.LoginActivity
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.databinding.BottomSheetSignupBinding
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.profile.create.dialogs.BrinetiaSignInHubActivity
import com.brinetia.brinetia.sheets.GenericBottomSheet
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.ErrorResponses
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.ShrinkableBrinetiaButton
import com.brinetia.brinetia.views.pressableviews.PressableButton

/**
 * user is the account handed to convertGuest, convertEvent is the analytics event name for each
 * tracked click and each completed sign-in, and postLogin runs once the sheet has been dismissed
 * after a successful login or conversion.
 */
class SignupWallSheet(val user: User, val convertEvent: String?, val postLogin: () -> Unit) : GenericBottomSheet() {

    override val layout: Int = R.layout.bottom_sheet_signup
    override val allowScroll: Boolean = true

    /**
     * Created in onViewCreated only when a context is present; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var signupViewModel: SignupViewModel

    lateinit var facebookButton: PressableButton
    lateinit var googleButton: PressableButton

    /**
     * SDK login button that actually starts the Facebook flow; the visible facebookButton triggers
     * it through performClick.
     */
    lateinit var invisibleFacebookButton: LoginButton

    lateinit var loginButton: ShrinkableBrinetiaButton

    /**
     * Factory taking the provider name and its token: type picks which button's spinner onFinal
     * clears and which TYPE proceed logs, and token is kept for a possible guest conversion.
     */
    private val loginCallback = { type: String, token: String -> object : BrinetiaCallback(context) {
            override fun onSuccess(result: BrinetiaModel) {
                val user = result as User
                UserManager.saveLocalUser(user)
                super.onSuccess(user)

                proceed.invoke(type)
            }

            // A list reply is read as field messages in the order email, username, password, so it
            // must hold at least three strings. Only the email entry is acted on: "signupRequired"
            // converts the current guest with the same provider and token, and convertCallback
            // finishes the flow.
            override fun onSuccess(result: ArrayList<*>) {
                super.onSuccess(result)

                val errors = result.map { it as String }
                val email = errors[0]
                val username = errors[1]
                val password = errors[2]

                if (email == "signupRequired")
                    UserManager.convertGuest(context, type, token, user, convertCallback.invoke(type))
            }

            override fun onFinal() {
                super.onFinal()

                // Only "facebook" and "google" clear a spinner; any other type leaves both buttons
                // as they are.
                when(type) {
                    "facebook" -> facebookButton.removeLoad(true)
                    "google" -> googleButton.removeLoad(true)
                }
            }
        }
    }

    /**
     * Used after a guest conversion: it saves the returned user and runs proceed, so a converted
     * guest ends the same way as a direct login.
     */
    private val convertCallback = { type: String -> object : BrinetiaCallback(context) {
            override fun onSuccess(result: BrinetiaModel) {
                val user = result as User
                UserManager.saveLocalUser(user)

                proceed.invoke(type)
            }

            override fun onFinal() {
                super.onFinal()

                when(type) {
                    "facebook" -> facebookButton.removeLoad(true)
                    "google" -> googleButton.removeLoad(true)
                }
            }
        }
    }

    /**
     * Logs convertEvent with TYPE set to the provider, e.g. "google", then dismisses the sheet
     * before postLogin so the follow-up runs with the sheet already closed.
     */
    val proceed = { type: String ->
        val params = Bundle()
        params.putString("TYPE", type)
        Analytics.logEvent(convertEvent, params)

        dismiss()
        postLogin.invoke()
    }

    private fun onGoogleLoggedIn(context: Context, account: GoogleSignInAccount) {
        // Without an ID token no login call is made.
        account.idToken?.let {
            UserManager.loginWithGoogle(context, it, loginCallback.invoke("google", it))
        }
    }

    //FACEBOOK
    val facebookCallbackManager = CallbackManager.Factory.create()

    /**
     * Does nothing once the view is gone. For the Google request code, RESULT_OK extracts the
     * account, and a failed result or any other result code clears the Google spinner. Every other
     * request code is passed to the Facebook callback manager, which invokes facebookCallback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        view?.let {
            if (resultCode == RESULT_OK && requestCode == signupViewModel.GOOGLE_SIGN_IN) {
                try {
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    val result: GoogleSignInAccount? = task.getResult(ApiException::class.java)

                    result?.let { account -> onGoogleLoggedIn(it.context, account) }
                } catch(e: ApiException) {
                    val error = ErrorResponses.GOOGLE_LOGIN_ERROR
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(it.context, error.domain, e.toString(), error.code)
                    googleButton.removeLoad(true)
                }
            } else if (requestCode == signupViewModel.GOOGLE_SIGN_IN) {
                googleButton.removeLoad(true)
            } else if (facebookCallbackManager != null) {
                facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        (context as? BrinetiaActivity)?.let {
            // Resets the OneTimeClickListener state for the host, only when the host is a
            // BrinetiaActivity.
            OneTimeClickListener.reset(it)
        }
    }

    override fun onStart() {
        super.onStart()

        // Stretches the dialog window to fill the screen in both directions; it is skipped while
        // no dialog exists.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let { ctx ->
            signupViewModel = SignupViewModel(ctx)

            // The binding exposes the view model to the layout, so the click lambdas set below are
            // what the bound buttons call.
            DataBindingUtil.bind<BottomSheetSignupBinding>(view)?.let {
                it.signupViewModel = signupViewModel
            }

            facebookButton = view.findViewById(R.id.facebookButton)
            invisibleFacebookButton = view.findViewById(R.id.invisibleFacebookButton)
            googleButton = view.findViewById(R.id.googleButton)
            loginButton = view.findViewById(R.id.loginButton)

            //GOOGLE
            signupViewModel.createGoogleSignInClient(activity as Activity)

            //FACEBOOK
            signupViewModel.facebookCallback = object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    val token = loginResult.accessToken.token
                    UserManager.loginWithFacebook(ctx, token, loginCallback.invoke("facebook", token))
                }

                override fun onCancel() {
                    facebookButton.removeLoad(true)
                }

                override fun onError(exception: FacebookException) {
                    facebookButton.removeLoad(true)

                    val error = ErrorResponses.FACEBOOK_LOGIN_ERROR
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(ctx, error.domain, exception.toString(), error.code)
                }
            }

            // Logs the Google TYPE when the click happens, before any result, so a completed
            // sign-in logs convertEvent twice: here and in proceed.
            signupViewModel.googleCallback = {
                googleButton.addLoad()
                signupViewModel.googleSignInClient?.let { client ->
                    val params = Bundle()
                    params.putString("TYPE", "google")
                    Analytics.logEvent(convertEvent, params)

                    // Signs out first so the sign-in flow does not reuse the previously chosen
                    // account. The intent is redirected to BrinetiaSignInHubActivity, and its
                    // result returns under GOOGLE_SIGN_IN.
                    client.signOut().addOnCompleteListener(activity as Activity, OnCompleteListener<Void> {
                        // setClass swaps the target component for BrinetiaSignInHubActivity but
                        // keeps the sign-in intent's extras.
                        val signInActivity = client.signInIntent?.apply { setClass(ctx, BrinetiaSignInHubActivity::class.java) }
                        startActivityForResult(signInActivity, signupViewModel.GOOGLE_SIGN_IN)
                    })
                }
            }

            //FACEBOOK INVISIBLE BUTTON
            invisibleFacebookButton.setPermissions(listOf("email"))

            // Makes the Facebook SDK start login from this fragment, so its result comes back
            // through this fragment's onActivityResult and reaches facebookCallbackManager.
            invisibleFacebookButton.setFragment(this)

            // Registration must happen before any performClick on the hidden button, or the
            // Facebook result would have no callback to reach.
            invisibleFacebookButton.registerCallback(facebookCallbackManager, signupViewModel.facebookCallback)


            // Shows the spinner first, then starts the real Facebook login by clicking the hidden
            // SDK button.
            signupViewModel.facebookOnClick = {
                facebookButton.addLoad()

                invisibleFacebookButton.performClick()

                val params = Bundle()
                params.putString("TYPE", "facebook")
                Analytics.logEvent(convertEvent, params)
            }

            signupViewModel.googleOnClick = {
                signupViewModel.googleCallback.invoke()
            }

            // The legacy path opens LoginActivity and dismisses the sheet without calling
            // postLogin or proceed.
            signupViewModel.loginOnClick = {
                val params = Bundle()
                params.putString("TYPE", "legacy")
                Analytics.logEvent(convertEvent, params)

                val intent = Intent(ctx, LoginActivity::class.java)
                startActivity(intent)
                dismiss()
            }
        }
    }

    companion object {
        const val SIGNUP_WALL_EXTRA = "signup_wall"
    }
}
