/*
 * Runs the app's entry screen: when a local user already exists it hands off straight to
 * AppManager, and otherwise it wires the login, signup, guest, Facebook and Google buttons. Each
 * social flow marks its button as loading, obtains a provider token, and passes that token to
 * UserManager. The server reply arrives either as a User, which goes to redirectOnLogin, or as a
 * string list, which goes to redirectForSignup or to the account-link dialog. Both redirect paths
 * can first wait on a geolocation check whose failure may end in a dialog. onActivityResult sends
 * Google results to the sign-in parsing code and every other result to the Facebook callback
 * manager, and every step logs into one shared analyticsBundle.
 */
package com.brinetia.brinetia

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.brinetia.common.pagination.BrinetiaModel
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.dialogs.BrinetiaUnavailableDialog
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.dialogs.VPNDialog
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.profile.create.BirthdayGenderActivity
import com.brinetia.brinetia.profile.create.CreateProfileActivity
import com.brinetia.brinetia.profile.create.LinkAccountsActivity
import com.brinetia.brinetia.profile.create.SignupUser
import com.brinetia.brinetia.profile.create.dialogs.BrinetiaSignInHubActivity
import com.brinetia.brinetia.profile.create.walkthrough.WalkthroughManager
import com.brinetia.brinetia.receivers.AlarmReceiver
import com.brinetia.brinetia.services.NotificationSender
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.DataCollectionManager
import com.brinetia.brinetia.utils.ErrorResponses
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.ShrinkableBrinetiaButton
import com.brinetia.brinetia.views.pressableviews.PressableButton

/**
 * The lazy view properties below resolve on first use, so nothing may touch them before onCreate
 * has called setContentView.
 */
class SplashActivity : BrinetiaActivity() {

    companion object {
        /**
         * Passed to requestIdToken so the returned Google account carries an ID token, which is
         * the only credential onGoogleLoggedIn forwards to the server.
         */
        private const val GOOGLE_CLIENT_ID =
            "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"
        /**
         * Request code that lets onActivityResult tell the Google sign-in result apart from
         * results meant for the Facebook SDK.
         */
        private const val GOOGLE_SIGN_IN = 101
        private const val GOOGLE_LOGO_MARGIN = 8f
        /**
         * Stored under "login_config" in analyticsBundle, so every later splash event carries it.
         */
        private const val NO_OLD_SIGN_UP = "no_old_sign_up"

        /**
         * The first element of a list-shaped login reply is compared against these two tags to
         * pick between linking accounts and deferred signup.
         */
        const val ACCOUNT_LINK_ALLOWED = "allowLink"
        const val DEFERRED_SIGNUP_REQUIRED = "signupRequired"

        /**
         * Preference keys written by redirectForSignup, and SIGNUP_TYPE also by onGuest, so later
         * signup screens can read the token, type and country.
         */
        const val SIGNUP_COUNTRY = "signup_country"
        const val SIGNUP_TOKEN = "signup_token_key"
        const val SIGNUP_TYPE = "signup_type_key"
    }

    private val loginButton by lazy { findViewById<ShrinkableBrinetiaButton>(R.id.login_button) }
    private val signupButton by lazy { findViewById<PressableButton>(R.id.signup_button) }
    private val facebookButton by lazy { findViewById<PressableButton>(R.id.facebook_button) }
    private val googleButton by lazy { findViewById<PressableButton>(R.id.google_button) }
    private val guestButton by lazy { findViewById<PressableButton>(R.id.guest_button) }
    /**
     * Facebook SDK button that onFacebook clicks in code; the FacebookCallback registered on it in
     * setUpLogin receives the login outcome.
     */
    private val invisibleFacebookButton by lazy {
        findViewById<LoginButton>(R.id.invisible_facebook_button)
    }

    /**
     * One bundle is shared by every event and nothing here clears it, so keys such as CODE, DOMAIN
     * or ERROR set by a failure stay attached to later events.
     */
    private var analyticsBundle: Bundle = Bundle()

    /**
     * Stays null when a local user exists, because setUpLogin then skips the Facebook setup;
     * onActivityResult calls it through ?. for that reason.
     */
    private var facebookCallbackManager: CallbackManager? = null
    /**
     * Set only by setUpGoogleSignIn, which runs only on the non-test path; while it is null,
     * onGoogle does nothing.
     */
    private var googleSignInClient: GoogleSignInClient? = null

    private fun onFacebook() {
        Analytics.logEvent(
            "SPLASH_CLICK_FACEBOOK",
            analyticsBundle
        )

        // The SDK login result comes back through onActivityResult's non-Google branch, which
        // forwards it to facebookCallbackManager.
        this.invisibleFacebookButton.performClick()
    }

    private fun onGoogle() {
        // Signing out first clears any cached Google account, so the sign-in intent launches only
        // after that completes and starts from a clean state.
        googleSignInClient?.signOut()?.addOnCompleteListener(this) {
            Analytics.logEvent(
                "SPLASH_CLICK_GOOGLE",
                analyticsBundle
            )

            // Swaps the target of the library's sign-in intent to BrinetiaSignInHubActivity and
            // keeps its extras. The result comes back in onActivityResult under GOOGLE_SIGN_IN.
            startActivityForResult(
                googleSignInClient?.signInIntent?.setClass(
                    this,
                    BrinetiaSignInHubActivity::class.java
                ),
                GOOGLE_SIGN_IN
            )
        }
    }

    private fun onGoogleLoggedIn(googleSignInAccount: GoogleSignInAccount) {
        // The server call is made only when the account carries an ID token; with no token nothing
        // is sent.
        googleSignInAccount.idToken?.let { token ->
            UserManager.loginWithGoogle(
                this,
                token,
                object : BrinetiaCallback(this) {
                    override fun onFailure(
                        errorDomain: String?,
                        errorMessage: String?,
                        errCode: Int
                    ) {
                        super.onFailure(errorDomain, errorMessage, errCode)

                        analyticsBundle.putInt("CODE", errCode)
                        analyticsBundle.putString("DOMAIN", errorDomain)
                        Analytics.logEvent(
                            "SPLASH_GOOGLE_FAILURE",
                            analyticsBundle
                        )
                    }

                    override fun onFinal() {
                        super.onFinal()

                        // The Google button's loading state is cleared only here, not in the
                        // success or failure overrides.
                        googleButton.removeLoad(true)
                    }

                    override fun onSuccess(result: BrinetiaModel) {
                        // The model-shaped reply is expected to be a User; any other type makes
                        // this cast throw.
                        val user = result as User
                        Analytics.logEvent(
                            "SPLASH_GOOGLE_SUCCESS",
                            analyticsBundle
                        )

                        redirectOnLogin(user, "The user signed up with google.")
                        super.onSuccess(user)
                    }

                    // A list-shaped reply holds [tag, email, country]. For example, ["allowLink",
                    // email, country] opens the link dialog. Fewer than three elements, or a
                    // non-String element, throws here, and a tag matching neither constant does
                    // nothing because the when has no else branch.
                    override fun onSuccess(result: ArrayList<*>) {
                        super.onSuccess(result)

                        val data: List<String> = result.map { it as String }
                        val googleEmail = data[1]
                        val country = data[2]
                        when (data[0]) {
                            ACCOUNT_LINK_ALLOWED -> showLinkAccountsDialog(
                                token,
                                googleEmail
                            )
                            DEFERRED_SIGNUP_REQUIRED -> redirectForSignup(
                                googleEmail,
                                "The user signed up with google.",
                                token,
                                country
                            )
                        }
                    }
                }
            )
        }
    }

    private fun onGuest() {
        Analytics.logEvent("GUEST_LOGIN", analyticsBundle)
        // Written under the same key that redirectForSignup uses, so later screens see "guest" as
        // the signup source.
        PrefUtils.saveToPrefs(SIGNUP_TYPE, "The user signed up as a guest.")

        // The receiving activity must read these exact string keys; a guest starts with an empty
        // SignupUser.
        val intent: Intent = Intent(this, BirthdayGenderActivity::class.java)
            .putExtra("The user is signing up.", true)
            .putExtra("The user signed up as a guest.", true)
            .putExtra("This is a SignupUser.", SignupUser() as Parcelable)

        startActivity(intent)
        this.overridePendingTransition(
            R.anim.right_slide_in,
            R.anim.left_slide_out
        )

        // No asynchronous work follows, so the loading state is cleared right after the transition
        // starts.
        this.guestButton.removeLoad(true)
    }

    private fun onLogin() {
        Analytics.logEvent("SPLASH_CLICK_LOGIN", analyticsBundle)

        startActivity(Intent(this, LoginActivity::class.java))
    }

    private fun onSignup() {
        Analytics.logEvent("SPLASH_CLICK_SIGNUP", analyticsBundle)

        startActivity(Intent(this, SignupActivity::class.java))
    }

    /**
     * Hides the signup button, even though the method name mentions sign-in.
     */
    private fun removeOldSignInButton() {
        this.signupButton.visibility = View.GONE
    }

    private fun setUpGoogleSignIn() {
        this.googleButton.visibility = View.VISIBLE

        // Re-anchors the signup button's bottom to the top of the now-visible Google button;
        // requestLayout applies the changed constraint.
        val conslayoutParams =
            this.signupButton.layoutParams as ConstraintLayout.LayoutParams
        conslayoutParams.bottomToTop = this.googleButton.id
        this.signupButton.requestLayout()

        this.googleButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Analytics.logEvent(
                    "SPLASH_GOOGLE_START",
                    analyticsBundle
                )

                // The loading state set here is cleared by onFinal on a server reply, or in
                // onActivityResult on a cancelled or failed Google result.
                googleButton.addLoad()
                onGoogle()
            }
        })

        // Requesting the email and an ID token makes the chosen account carry the token that
        // onGoogleLoggedIn needs.
        val googleSignInOptions: GoogleSignInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(GOOGLE_CLIENT_ID)
                .build()

        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions)
    }

    private fun setUpLogin() {
        // With a local user, none of the listeners, the callback manager or the Google client are
        // set up, and the screen hands off at once.
        if (UserManager.localUser() != null) {
            AppManager.goToAppropriateScreen(this)
        } else {
            analyticsBundle.putString("login_config", NO_OLD_SIGN_UP)

            val welcome: TextView = this.findViewById(R.id.welcome_text)
            welcome.text = getString(R.string.brinetia_description)
            welcome.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein_slow))

            this.loginButton.text = getString(R.string.button_login)
            this.loginButton.setTextColor(getAttrColor(R.attr.colorBodyText))

            // The splash_screen_v2 flag switches between glyph images with the word logo and the
            // plain logo.
            if (FeatureManager.checkEnabled("splash_screen_v2")) {
                this.googleButton.setImageMargin(GOOGLE_LOGO_MARGIN)
                this.googleButton.setImage(R.drawable.glyph_google)
                this.facebookButton.setImage(R.drawable.glyph_facebook)

                val logo: ImageView = findViewById(R.id.brinetiaLogo)
                logo.visibility = View.GONE

                val wordLogo: ImageView = findViewById(R.id.brinetiaWordLogo)
                wordLogo.visibility = View.VISIBLE
            } else {
                val logo: ImageView = findViewById(R.id.brinetiaLogo)
                logo.visibility = View.VISIBLE

                val wordLogo: ImageView = findViewById(R.id.brinetiaWordLogo)
                wordLogo.visibility = View.GONE
            }

            // The guest button is shown and wired only when guest_login is enabled; otherwise it
            // keeps its layout defaults.
            if (FeatureManager.checkEnabled("guest_login")) {
                this.guestButton.visibility = View.VISIBLE

                this.guestButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        guestButton.addLoad()
                        onGuest()
                    }
                })
            }

            this.facebookButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    facebookButton.addLoad()
                    onFacebook()
                }
            })

            // The manager must exist before registerCallback and before onActivityResult forwards
            // Facebook results to it.
            this.facebookCallbackManager = CallbackManager.Factory.create()

            // Only the email permission is requested from Facebook.
            this.invisibleFacebookButton.setPermissions(listOf("email"))
            this.invisibleFacebookButton.registerCallback(
                facebookCallbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onCancel() {
                        Analytics.logEvent(
                            "SPLASH_FB_LOGIN_CANCEL",
                            analyticsBundle
                        )

                        // A cancel only clears the loading state, so the user stays on the splash
                        // screen.
                        facebookButton.removeLoad(true)
                    }

                    override fun onError(error: FacebookException) {
                        facebookButton.removeLoad(true)

                        analyticsBundle.putString("ERROR", error.toString())
                        Analytics.logEvent(
                            "SPLASH_FB_LOGIN_FAIL",
                            analyticsBundle
                        )

                        // The dialog pairs the fixed FACEBOOK_LOGIN_ERROR domain and code with the
                        // SDK's own error text.
                        val error_: ErrorResponses = ErrorResponses.FACEBOOK_LOGIN_ERROR
                        BrinetiaErrorDialog.createBrinetiaErrorDialog(
                            this@SplashActivity,
                            error_.domain,
                            error.toString(),
                            error_.code
                        )
                    }

                    override fun onSuccess(loginResult: LoginResult) {
                        Analytics.logEvent(
                            "SPLASH_FB_LOGIN",
                            analyticsBundle
                        )

                        // This Facebook access token is sent to the server and, on deferred
                        // signup, saved by redirectForSignup.
                        val token: String = loginResult.accessToken.token
                        UserManager.loginWithFacebook(
                            this@SplashActivity,
                            token,
                            object :
                                BrinetiaCallback(this@SplashActivity) {
                                override fun onFailure(
                                    errorDomain: String?,
                                    errorMessage: String?,
                                    errCode: Int
                                ) {
                                    super.onFailure(errorDomain, errorMessage, errCode)

                                    analyticsBundle.putInt("CODE", errCode)
                                    analyticsBundle.putString(
                                        "DOMAIN",
                                        errorDomain
                                    )
                                    Analytics
                                        .logEvent(
                                            "SPLASH_FB_FAILURE",
                                            analyticsBundle
                                        )

                                    // A failed server login clears the loading state here; on
                                    // success, continueLogin or continueSignup clears it instead.
                                    facebookButton.removeLoad(true)
                                }

                                override fun onSuccess(
                                    result: BrinetiaModel
                                ) {
                                    Analytics.logEvent(
                                        "SPLASH_FB_SUCCESS",
                                        analyticsBundle
                                    )

                                    val user: User = result as User

                                    redirectOnLogin(user, "The user signed up with facebook.")
                                    super.onSuccess(user)
                                }

                                // Unlike the Google path, only DEFERRED_SIGNUP_REQUIRED is acted
                                // on here; an allowLink tag is ignored.
                                override fun onSuccess(result: ArrayList<*>) {
                                    super.onSuccess(result)

                                    val data: List<String> =
                                        result.map { it as String }
                                    val signupType = data[0]
                                    val email = data[1]
                                    val country = data[2]
                                    if (signupType == DEFERRED_SIGNUP_REQUIRED) {
                                        redirectForSignup(
                                            email,
                                            "The user signed up with facebook.",
                                            token,
                                            country
                                        )
                                    }
                                }
                            }
                        )
                    }
                }
            )

            // Under test, setUpGoogleSignIn never runs, so the Google button gets no listener and
            // googleSignInClient stays null.
            if (CommunicationManager.isRunningTest()) {
                setUpOldLogin()
            } else {
                setUpNoOldLogin()
            }
        }
    }

    /**
     * Differs from setUpOldLogin only by adding Google sign-in and hiding the signup button.
     */
    private fun setUpNoOldLogin() {
        this.loginButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onLogin()
            }
        })
        this.signupButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onSignup()
            }
        })

        setUpGoogleSignIn()
        removeOldSignInButton()
    }

    private fun setUpOldLogin() {
        this.loginButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onLogin()
            }
        })
        this.signupButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onSignup()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Routing uses both codes: an OK Google result is parsed, any other Google result counts
        // as a bad return, and every other request code goes to Facebook.
        if (resultCode == Activity.RESULT_OK && requestCode == GOOGLE_SIGN_IN) {
            try {
                Analytics.logEvent(
                    "SPLASH_RETURN_OK_GOOGLE",
                    analyticsBundle
                )

                // getResult throws ApiException when sign-in failed, which the catch below turns
                // into an error dialog; a null account leads to no call.
                val googleAccount = GoogleSignIn
                    .getSignedInAccountFromIntent(data)
                    .getResult(ApiException::class.java)
                googleAccount?.let { onGoogleLoggedIn(it) }
            } catch (e: ApiException) {
                this.googleButton.removeLoad(true)

                analyticsBundle.putString("ERROR", e.toString())
                Analytics.logEvent(
                    "SPLASH_RETURN_ERROR_GOOGLE",
                    analyticsBundle
                )

                val error: ErrorResponses = ErrorResponses.GOOGLE_LOGIN_ERROR
                BrinetiaErrorDialog.createBrinetiaErrorDialog(
                    this,
                    error.domain,
                    e.toString(),
                    error.code
                )
            }
        } else if (requestCode == GOOGLE_SIGN_IN) {
            Analytics.logEvent(
                "SPLASH_RETURN_BAD_GOOGLE",
                analyticsBundle
            )

            this.googleButton.removeLoad(true)
        } else {
            Analytics
                .logEvent(
                    "SPLASH_RETURN_NOT_GOOGLE",
                    analyticsBundle
                )

            // Forwards to the SDK, which dispatches to the FacebookCallback registered in
            // setUpLogin; every non-Google result, even one unrelated to Facebook, is logged as
            // NOT_GOOGLE.
            this.facebookCallbackManager?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setUpLogin, because the lazy views resolve through findViewById.
        this.setContentView(R.layout.activity_splash)
        ScreenUtils.setDarkStatusBar(this)

        WalkthroughManager.setSeen()

        setUpLogin()
    }

    override fun onPause() {
        super.onPause()
        facebookButton.onPause()
    }

    override fun onResume() {
        super.onResume()

        // These run on every resume: stale create-profile prefs are cleared, the alarm is
        // cancelled, and LAST_LOGIN is set to the current epoch milliseconds as a string.
        CreateProfileActivity.cleanupPrefs()

        AlarmReceiver().cancelAlarm(this, 5)
        NotificationSender.getNotificationAnalytics(this)

        PrefUtils.saveToPrefs(UserManager.LAST_LOGIN, System.currentTimeMillis().toString())
    }

    /**
     * Saves the token, source and country to prefs before any geolocation check, so they persist
     * even if a dialog stops the flow. It is called from both social paths, yet it clears the
     * Facebook button's loading state in each case.
     */
    fun redirectForSignup(
        email: String,
        source: String,
        token: String,
        country: String
    ) {
        PrefUtils.saveToPrefs(SIGNUP_TOKEN, token)
        PrefUtils.saveToPrefs(SIGNUP_TYPE, source)
        PrefUtils.saveToPrefs(SIGNUP_COUNTRY, country)

        // Kept as a lambda so it can run either at once or later from the geolocation callback.
        val continueSignup: () -> Unit = {
            this.facebookButton.removeLoad(true)

            val signupUser: SignupUser = SignupUser()
            signupUser.email = email
            signupUser.country = country
            signupUser.lctr = country

            val intent: Intent = Intent(this, BirthdayGenderActivity::class.java)
                .putExtra("The user is signing up.", true)
                .putExtra("This is a SignupUser.", signupUser as Parcelable)

            startActivity(intent)
            this.overridePendingTransition(
                R.anim.right_slide_in,
                R.anim.left_slide_out
            )
        }

        // With geolocation_ux off, signup continues immediately.
        if (!FeatureManager.checkEnabled("geolocation_ux")) {
            continueSignup()
        } else {
            CommunicationManager.getInstance()
                .checkGeo(this, object : BrinetiaHttpResponseHandler() {
                    override fun onSuccess(response: BrinetiaServerResponse) {
                        continueSignup()
                    }

                    override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) {
                        // When a failure dialog is shown, the user stays on the splash screen; any
                        // other failure still continues the signup.
                        facebookButton.removeLoad(true)

                        if (!showCheckGeoFailureDialogs(errorDomain, errorMessage, errCode, true)) {
                            continueSignup()
                        }
                    }
                })
        }
    }

    /**
     * Picks the next screen: an age or gender of 0 leads to BirthdayGenderActivity, and an
     * incomplete profile leads to CreateProfileActivity. Otherwise nextIntent stays null and
     * AppManager decides. For example, age 25 with gender 0 goes to BirthdayGenderActivity.
     */
    fun redirectOnLogin(user: User, source: String) {
        var nextIntent: Intent? = null

        val age = user.ageFromUser
        val gender = user.gender
        if (age == 0 || gender == 0) {
            nextIntent = Intent(this, BirthdayGenderActivity::class.java)
        } else if (!user.isProfileComplete) {
            nextIntent = Intent(this, CreateProfileActivity::class.java)
        }

        // Signup extras and the signup timestamp are added only when a profile step is still
        // needed.
        nextIntent?.let {
            it
                .putExtra("The user is signing up.", true)
                .putExtra("The user has an account now.", true)
                .putExtra(source, true)

            // Account creation mode
            DataCollectionManager.setSignupTime(System.currentTimeMillis())
        }

        val continueLogin: () -> Unit = {
            this.facebookButton.removeLoad(true)

            nextIntent?.let {
                startActivity(it)
            } ?: AppManager.goToAppropriateScreen(this)

            this.overridePendingTransition(
                R.anim.right_slide_in,
                R.anim.left_slide_out
            )
        }

        if (!FeatureManager.checkEnabled("geolocation_ux")) {
            continueLogin()
        } else {
            CommunicationManager.getInstance().checkGeo(this, object : BrinetiaHttpResponseHandler() {
                override fun onSuccess(response: BrinetiaServerResponse) {
                    continueLogin()
                }
                override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) {
                    facebookButton.removeLoad(true)

                    // signup is true only when a profile step is pending, so the unavailable
                    // dialog is limited to users still completing their signup.
                    if (!showCheckGeoFailureDialogs(errorDomain, errorMessage, errCode, nextIntent != null)) {
                        continueLogin()
                    }
                }
            })
        }
    }

    /**
     * Returns true when a dialog was shown, which tells the caller to stop; false lets the caller
     * continue. Both dialogs need the domain "Fraud", and a null domain compares false. For
     * example, Fraud with code 538 and vpn_dialog true shows VPNDialog, while Fraud with code 564
     * and signup false falls through and returns false.
     */
    fun showCheckGeoFailureDialogs(
        errorDomain: String?,
        errorMessage: String?,
        errorCode: Int,
        signup: Boolean
    ) : Boolean {
        val feature: FeatureManager.Features.Feature = FeatureManager.getFeature("geolocation_ux")

        // Both parameters default to false, so a feature without them shows no dialog.
        val unavailableDialog : Boolean = feature.getBooleanParam("unavailable_dialog", false)
        val vpnDialog : Boolean = feature.getBooleanParam("vpn_dialog", false)

        if (unavailableDialog && signup && errorDomain.equals("Fraud") && errorCode == 564) {
            BrinetiaUnavailableDialog(this, errorMessage).show()
            return true

        } else if (vpnDialog && errorDomain.equals("Fraud") && (errorCode == 537 || errorCode == 538)) {
            VPNDialog(this).show()
            return true
        }

        return false
    }

    /**
     * The dialog's listener opens LinkAccountsActivity with the Google email and token; the Google
     * button's loading state has already been cleared by onFinal.
     */
    fun showLinkAccountsDialog(token: String, googleEmail: String) {
        val title: String = getString(R.string.link_account_dialog_title)
        // The Google email is inserted into the message through StringHelper.insertBoldString.
        val message: SpannableString =
            StringHelper.insertBoldString(
                this,
                getString(R.string.link_account_dialog_message),
                googleEmail
            )
        val positive: String = getString(R.string.link_account_dialog_positive)
        val negative: String = getString(R.string.link_account_dialog_negative)

        val listener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(
                    Intent(this@SplashActivity, LinkAccountsActivity::class.java)
                        .putExtra("google_email_extra", googleEmail)
                        .putExtra("google_token_extra", token)
                )
                overridePendingTransition(
                    R.anim.right_slide_in,
                    R.anim.left_slide_out
                )
            }
        }

        SimpleDialog(
            this,
            "LINK_ACCOUNTS",
            title,
            message,
            positive,
            negative,
            listener
        ).show()
    }
}
