/*
 * Links a Google sign-in to an existing account by asking for that account's password. The Google
 * email and token come from intent extras, and the screen closes at once if either is missing.
 * Submitting checks the password locally in attemptLogin, then onLinkAccounts shows the button's
 * loading state and sends the request through UserManager.linkGoogleAccount. The button's waiting
 * state guards against double submission and decides whether a callback still acts. The screen
 * also offers a forgot-password page and a login screen prefilled with the email.
 */
package com.brinetia.brinetia.profile.create

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.brinetia.common.pagination.BrinetiaModel
import com.brinetia.common.text.BrinetiaEditText
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.LoginActivity
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.fraud.Captcha
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.more.WebActivity
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.Keyboard
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.pressableviews.PressableButton

class LinkAccountsActivity : BrinetiaActivity() {

    companion object {
        const val GOOGLE_EMAIL_EXTRA = "google_email_extra"
        const val GOOGLE_TOKEN_EXTRA = "google_token_extra"
    }

    /**
     * These lazy lookups resolve on first access, so they must not be read before setContentView
     * runs in onCreate.
     */
    private val mPasswordContainer by lazy { findViewById<View>(R.id.password_input) }
    private val mPasswordView by lazy {
        mPasswordContainer.findViewById<View>(R.id.input) as BrinetiaEditText
    }
    private val continueButton by lazy {
        findViewById<View>(R.id.continue_button) as PressableButton
    }
    /**
     * A missing extra becomes an empty string, which onCreate treats as a reason to finish.
     */
    val email by lazy {
        intent.getStringExtra(GOOGLE_EMAIL_EXTRA) ?: ""
    }
    val token by lazy {
        intent.getStringExtra(GOOGLE_TOKEN_EXTRA) ?: ""
    }

    private fun attemptLogin() {
        // While a request is in flight the button is waiting, so repeated taps or keyboard actions
        // start no second request.
        if (continueButton.isWaiting()) {
            return
        }
        // Reset errors.
        mPasswordView.error = null

        // Store values at the time of the login attempt.
        val password = (mPasswordView.text ?: "").toString()

        var cancel = false
        var focusView: EditText? = null

        // Check if a valid password was entered
        if (password.isEmpty()) {
            mPasswordView.error = getString(R.string.error_field_required)
            focusView = mPasswordView
            cancel = true
        } else if (password.length <= 4) {
            mPasswordView.error = getString(R.string.error_invalid_password)
            focusView = mPasswordView
            cancel = true
        }
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView?.requestFocus()
        } else {
            onLinkAccounts(password)
        }
    }

    private fun onLinkAccounts(password: String) {
        Analytics.logEvent("LINK_ACCOUNTS_CLICK")
        // Both callbacks act only while the button is still waiting, so a response that arrives
        // after the loading state was cleared is dropped.
        val call = object : BrinetiaCallback(this) {
            override fun onFailure(errorDomain: String, errorMessage: String, errorCode: Int) {
                if (continueButton.isWaiting()) {
                    // The load removal is posted to the button's message queue rather than run
                    // directly, and the base class then handles the error.
                    continueButton.post { continueButton.removeLoad(true) }
                    super.onFailure(errorDomain, errorMessage, errorCode)
                }
            }
            override fun onSuccess(localUser: BrinetiaModel) {
                if (continueButton.isWaiting()) {
                    continueButton.removeLoad(false)
                    super.onSuccess(localUser)
                    // Routing runs after the base success handling, and the slide animation then
                    // overrides the transition of the screen just started.
                    AppManager.goToAppropriateScreen(this@LinkAccountsActivity)
                    overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
                    Analytics.logEvent("LINK_ACCOUNTS_SUCCESS")
                }
            }
        }
        // The button is put into its loading state before the request starts, so isWaiting is
        // already true when either callback arrives.
        continueButton.initialize()
        continueButton.addLoad()
        UserManager.linkGoogleAccount(this, token, email, password, call)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_link_accounts)
        ScreenUtils.setDarkStatusBar(this)
        // With no email or token the screen finishes without binding any listeners.
        if (email.isEmpty() || token.isEmpty()) {
            finish()
        } else {
            findViewById<View>(R.id.back_button).setOnClickListener { onBackPressed() }

            findViewById<View>(R.id.email_input)
                .findViewById<View>(R.id.description)
                .let { it as TextView }
                .setText(getString(R.string.link_account_prompt_google))
            findViewById<View>(R.id.email_input)
                .findViewById<View>(R.id.input)
                .let { it as TextView }
                .setText(email)
            mPasswordContainer
                .findViewById<View>(R.id.description)
                .let { it as TextView }
                .setText(getString(R.string.link_account_prompt_password))

            mPasswordView.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            mPasswordView.imeOptions = EditorInfo.IME_NULL
            // While a request is pending the keyboard action only hides the keyboard and returns
            // false. Otherwise it returns true and sends a synthetic down event, then an up event
            // 100 ms later, so the button sees a tap and shows its pressed state.
            mPasswordView.setKeyboardAction {
                if (continueButton.isWaiting()) {
                    Keyboard.hideKeyboard(this)
                    false
                } else {
                    //fake the pressing down of the button by touching it and then un-touching it
                    val uptime = SystemClock.uptimeMillis()
                    continueButton.onTouchEvent(MotionEvent.obtain(uptime, uptime, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
                    Handler().postDelayed({
                        val uptimeMillis = SystemClock.uptimeMillis()
                        continueButton.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_UP, 0f, 0f, 0))
                    }, 100)
                    true
                }
            }

            continueButton.setOnClickListener { attemptLogin() }
            // The page opens in an outside viewer when one exists. If no activity can handle the
            // intent, it opens in WebActivity instead, and each path logs its own event.
            findViewById<TextView>(R.id.forgot_password)?.setOnClickListener {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://tp.app.example/auth/forgot")))
                    Analytics.logEvent("FORGOT_PASSWORD_SUCCESS")
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(this, WebActivity::class.java)
                        .putExtra("com.brinetia.brinetia.MoreFragment.EXTRA_MESSAGE", "auth/forgot"))
                    Analytics.logEvent("FORGOT_PASSWORD_ALTERNATIVE")
                }
            }
            // Part of the prompt becomes a clickable link that opens LoginActivity with the email
            // passed as "username_extra". The movement method is what lets the ClickableSpan
            // receive taps.
            findViewById<TextView>(R.id.login_here).let {
                it.text = StringHelper.insertColoredStrings(this,
                    getString(R.string.link_account_activity_login_prompt), listOf(getString(R.string.link_account_activity_login_link)),
                    listOf(object : ClickableSpan() {
                        override fun onClick(v: View) {
                            startActivity(Intent(this@LinkAccountsActivity, LoginActivity::class.java)
                                .putExtra("username_extra", email)
                            )
                        }
                    }), R.attr.colorAccent, false)
                it.movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // When the user comes back with a captcha still pending, the button's loading state is
        // cleared.
        if (Captcha.captchaPending) {
            continueButton.removeLoad(true)
        }
    }

}
