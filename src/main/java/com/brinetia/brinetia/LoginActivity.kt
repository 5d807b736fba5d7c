/*
 * Login screen that fills two labelled input rows, checks the entered username and password, and
 * submits them through UserManager.loginWithUsername. The continue button's waiting state guards
 * every path. The keyboard action, attemptLogin and both callback methods check it, so a second
 * submit is ignored while a request is loading. The forgot-password link opens a browser and falls
 * back to WebActivity when no app can handle the link.
 */
package com.brinetia.brinetia

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.brinetia.common.pagination.BrinetiaModel
import com.brinetia.common.text.BrinetiaEditText
import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.hasContents
import com.brinetia.brinetia.fraud.Captcha
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.more.WebActivity
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.Keyboard
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.pressableviews.PressableButton

class LoginActivity : BrinetiaActivity() {
    companion object{
        /**
         * Optional intent extra that pre-fills the username field.
         */
        const val USERNAME_EXTRA = "username_extra"
        /**
         * Key carrying the path that WebActivity receives in the forgot-password fallback.
         */
        const val EXTRA_MESSAGE = "com.brinetia.brinetia.MoreFragment.EXTRA_MESSAGE"
        /**
         * Milliseconds between the synthetic down and up events sent to the login button.
         */
        const val BUTTON_PRESS_DURATION = 100L

        const val FORGOT_PASSWORD_URL = "https://tp.example/auth/forgot"
    }

    /**
     * Its waiting state runs from addLoad in onLogin until removeLoad.
     */
    private var loginButton: PressableButton? = null
    private var mPasswordView: EditText? = null
    private var mUsernameView: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        ScreenUtils.setDarkStatusBar(this)

        val backButton = findViewById<View>(R.id.back_button)
        backButton.setOnClickListener {
            onBackPressed()
        }

        val passwordLL = findViewById<View>(R.id.password_input)
        // Both rows use the same child ids, description and input, so each lookup is scoped to its
        // own row container.
        if (passwordLL != null) {
            val passwordTV = passwordLL.findViewById<BrinetiaTextView>(R.id.description)
            if (passwordTV != null) {
                passwordTV.text = getString(R.string.prompt_password)
            }
        }
        val passwordET = passwordLL?.findViewById<BrinetiaEditText>(R.id.input)
        if (passwordET != null){
            // The two flags do not overlap, so adding them equals OR-ing them: 0x1 + 0x80 gives
            // masked text input.
            passwordET.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD)
            passwordET.imeOptions = EditorInfo.IME_NULL

            // The keyboard action simulates a press and release on the login button
            passwordET.setKeyboardAction{
                // While a login is loading, the keyboard action only hides the keyboard and
                // reports the action as unhandled.
                if(loginButton?.isWaiting() == true){
                    Keyboard.hideKeyboard(this)
                    return@setKeyboardAction false
                }
                val time: Long = SystemClock.uptimeMillis()
                // The events go straight to the button's onTouchEvent, so it handles them as it
                // would a real tap.
                loginButton?.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
                // The Handler is bound to the main looper here, so the release is delivered there
                // after 100 ms.
                Handler().postDelayed({
                    val newTime: Long = SystemClock.uptimeMillis()
                    loginButton?.onTouchEvent(MotionEvent.obtain(newTime, newTime, MotionEvent.ACTION_UP, 0f, 0f, 0))
                }, BUTTON_PRESS_DURATION)
                return@setKeyboardAction true
            }
        }
        // Stored before the username row is set up, so the requestFocus below can reach the
        // password field.
        mPasswordView = passwordET

        val usernameLL = findViewById<View>(R.id.username_input)
        if (usernameLL != null) {
            val usernameTV = usernameLL.findViewById<BrinetiaTextView>(R.id.description)
            if (usernameTV != null) {
                usernameTV.text = getString(R.string.prompt_username)
            }
        }
        val usernameET = usernameLL?.findViewById<EditText>(R.id.input)
        if (usernameET != null) {
            usernameET.setInputType(InputType.TYPE_CLASS_TEXT)
            // When a username is passed in, focus goes directly to the password field.
            if (intent.getStringExtra(USERNAME_EXTRA).hasContents()){
                usernameET.setText(intent.getStringExtra(USERNAME_EXTRA))
                mPasswordView?.requestFocus()
            }else {
                usernameET.requestFocus()
            }
        }
        mUsernameView = usernameET

        val continueButton = findViewById<PressableButton>(R.id.continue_button)
        continueButton?.setOnClickListener { attemptLogin() }
        loginButton = continueButton

        val forgotPasswordButton = findViewById<TextView>(R.id.forgot_password)
        forgotPasswordButton?.setOnClickListener {
            try{
                // Throws ActivityNotFoundException when no installed app handles the VIEW intent.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(FORGOT_PASSWORD_URL)))
                Analytics.logEvent("FORGOT_PASSWORD_SUCCESS")
            }catch (e: ActivityNotFoundException){
                startActivity(Intent(this, WebActivity::class.java)
                    .putExtra(EXTRA_MESSAGE, "auth/forgot"))
                Analytics.logEvent("FORGOT_PASSWORD_ALTERNATIVE")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // After returning from a pending captcha, this takes the button out of its loading state,
        // the same way the failure path does.
        if (Captcha.captchaPending){
            loginButton?.removeLoad(true)
        }
    }

    private fun attemptLogin() {
        // Prevents a second request while one is loading.
        if (loginButton != null && loginButton!!.isWaiting()){
            return
        }
        if (mUsernameView == null || mPasswordView == null) return

        val username = mUsernameView!!.text?.toString() ?: ""
        val password = mPasswordView!!.text?.toString() ?: ""

        // The checks run in order and only the first failure is reported. For example, username
        // "abcd" fails isInvalid, so the password is not examined and focus stays on the username
        // field.
        var focusView: View? = mUsernameView
        when {
            username.isEmpty() -> {
                mUsernameView!!.error = getString(R.string.error_field_required)
            }
            username.isInvalid() -> {
                mUsernameView!!.error = getString(R.string.error_invalid_username)
            }
            password.isEmpty() -> {
                mPasswordView!!.error = getString(R.string.error_field_required)
                focusView = mPasswordView
            }
            password.isInvalid() -> {
                mPasswordView!!.error = getString(R.string.error_invalid_password)
                focusView = mPasswordView
            }
            else -> {
                // Errors are cleared only here, so an error from an earlier attempt stays on a
                // field until every check passes.
                mUsernameView!!.error = null
                mPasswordView!!.error = null
                focusView = null
            }
        }

        if (focusView != null){
            focusView.requestFocus()
        }else{
            onLogin(username, password)
        }
    }

    private fun onLogin(username: String, password: String){
        Analytics.logEvent("LOGIN_CLICK")
        // Both results act only while the button is waiting, or when there is no button. A result
        // that arrives after the loading state was cleared is ignored.
        val callback = object : BrinetiaCallback(this){
            override fun onFailure(errorDomain: String, errorMessage: String, errorCode: Int) {
                if (loginButton == null || loginButton!!.isWaiting()){
                    // Queued through post so removeLoad runs on the view's thread.
                    loginButton?.post {
                        loginButton?.removeLoad(true)
                    }
                    super.onFailure(errorDomain, errorMessage, errorCode)
                }
            }

            override fun onSuccess(localUser: BrinetiaModel) {
                if (loginButton == null || loginButton!!.isWaiting()) {
                    loginButton?.removeLoad(false)
                    super.onSuccess(localUser)
                    AppManager.goToAppropriateScreen(this@LoginActivity)
                    // Called after goToAppropriateScreen has started the next screen, so this
                    // transition applies to that start.
                    this@LoginActivity.overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
                    Analytics.logEvent("LOGIN_SUCCESS")
                }
            }
        }
        // The button enters its waiting state before the request starts, so the callbacks'
        // isWaiting check passes when the result comes back.
        loginButton?.initialize()
        loginButton?.addLoad()
        UserManager.loginWithUsername(this, username, password, callback)
    }
}

/**
 * A value of 4 or fewer characters is rejected: "abcd" fails and "abcde" passes.
 */
private fun String.isInvalid(): Boolean {
    return this.length <= 4
}
