/*
 * Runs the signup screen. It collects a username, password and email, checks them locally, asks
 * the server whether the username and email are free, then opens BirthdayGenderActivity with the
 * filled signupUser. onCreate wires the three fields and the continue button, whose click runs
 * attemptSignup and then onSignup. The waiting state of signupButton is the shared guard: addLoad
 * sets it while a request is pending, the server callbacks and the keyboard action check it, and
 * onResume clears it. goneToEmailDialog links showEmailDialog to onResume, so the account picker
 * opens once per visit and the email field is focused again afterwards.
 */
package com.brinetia.brinetia

import android.accounts.AccountManager
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.os.SystemClock
import android.text.InputType
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.google.android.gms.common.AccountPicker
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.avatars.AvatarManager
import com.brinetia.brinetia.extensions.getResourceId
import com.brinetia.brinetia.fontviews.EmailEditText
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.profile.create.BirthdayGenderActivity
import com.brinetia.brinetia.profile.create.SignupUser
import com.brinetia.brinetia.stringutils.Security
import com.brinetia.brinetia.utils.DataCollectionManager
import com.brinetia.brinetia.utils.Keyboard
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.pressableviews.PressableButton

import org.json.JSONException

class SignupActivity : BrinetiaActivity() {

    /**
     * Holds the values from the latest attempt, plus validateLoginInfo, which records that the
     * server already accepted this username and email. It goes to the next screen as a Parcelable
     * extra.
     */
    private val signupUser = SignupUser()
    /**
     * The email field. attemptSignup uses its error and typo checks, and onActivityResult fills it
     * from the account picker.
     */
    internal var mEmailView: EmailEditText? = null

    private var signupButton: PressableButton? = null
    /**
     * Set once the account picker has been launched. It blocks a second launch and tells onResume
     * to refocus the email field; onResume then clears it.
     */
    private var goneToEmailDialog = false
    /**
     * True for KEYBOARD_RELEASE_DELAY ms after a keyboard-triggered press, so repeated keyboard
     * actions in that window only hide the keyboard.
     */
    private var keyboardSearch = false
    internal var skipSuggestion = false

    /**
     * Only the first failing check is reported, in this order: username, then password, then
     * email. For example, a rejected username with an empty password marks only the username field
     * and focuses it.
     */
    private fun attemptSignup(usernameView: EditText?, passwordView: EditText?, emailView: EditText?) {
        // Don't allow resignup while we're still processing one.
        if (signupButton?.isWaiting() == true) return
        if (usernameView == null || passwordView == null || emailView == null) return
        // Reset errors.
        usernameView.error = null
        emailView.error = null
        passwordView.error = null

        // Editing the username or email after the server approved them drops the cached approval,
        // so the server is asked again. A password change keeps the approval, because the server
        // check sends only the username and email.
        if (signupUser.validateLoginInfo && (signupUser.username != usernameView.text.toString() || signupUser.email != emailView.text.toString())) {
            signupUser.validateLoginInfo = false
        }
        // Store values at the time of the signup attempt.
        signupUser.username = usernameView.text.toString()
        signupUser.password = passwordView.text.toString()
        signupUser.email = emailView.text.toString()

        // Both checks run before any branch, even on empty input. Each returns an error message,
        // or null when the value passes.
        val usernameError = Security.validUsername(this, signupUser.username)
        val passwordError = Security.validPassword(this, signupUser.password)

        var focusView: EditText? = passwordView
        var cancel = false

        // Checks for a valid username.
        if (TextUtils.isEmpty(signupUser.username)) {
            usernameView.error = getString(R.string.error_field_required)
            focusView = usernameView
            cancel = true
        } else if (usernameError != null) {
            usernameView.error = usernameError
            focusView = usernameView
            cancel = true
        }
        // Checks for a valid password if the username is valid.
        else if (TextUtils.isEmpty(signupUser.password)) {
            passwordView.error = getString(R.string.error_field_required)
            focusView = passwordView
            cancel = true
        } else if (passwordError != null) {
            passwordView.error = passwordError
            focusView = passwordView
            cancel = true
        }
        // Checks if the email address is valid.
        else if (mEmailView?.showEmailErrors() == true) {
            focusView = emailView
            cancel = true
        } else if (mEmailView?.showTypoCorrection() == true) {
            focusView = emailView
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first form field with an error.
            focusView?.requestFocus()
        } else {
            // Show a progress spinner and kick off a background task to perform the user signup.
            onSignup(usernameView, emailView)
        }
    }

    /**
     * With a cached approval, this skips the network and redirects at once. Otherwise the button
     * enters its loading state until a server callback clears it.
     */
    private fun onSignup(usernameView: EditText, emailView: EditText) {
        Analytics.logEvent("SIGNUP_CLICK")
        DataCollectionManager.setSignupTime(System.currentTimeMillis())
        if (signupUser.validateLoginInfo) {
            redirect()
            return
        }
        signupButton?.addLoad()
        CommunicationManager.getInstance().checkUsernameAvailability(this, signupUser.username, signupUser.email, object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(response: BrinetiaServerResponse) {
                // A callback that arrives after onResume has cleared the loading state is ignored.
                // This keeps a late response from redirecting or showing errors a second time.
                if (signupButton == null || !signupButton!!.isWaiting()) {
                    return
                }
                signupButton?.removeLoad(true)
                // Caches the approval, so a later attempt with the same username and email goes
                // straight to redirect.
                signupUser.validateLoginInfo = true
                AvatarManager.parseAvatars(response.data)
                try {
                    // A response without a country gives an empty country instead of failing the
                    // signup.
                    signupUser.country = response.data.getString("country")
                } catch (e: JSONException) {
                    signupUser.country = ""
                }
                Analytics.logEvent("SIGNUP_VALID")
                redirect()
            }

            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                if (signupButton == null || !signupButton!!.isWaiting()) {
                    return
                }
                signupButton?.removeLoad(true)
                // Errors in the "Signup" domain with codes 523 and 524 are shown on the username
                // and email fields. Every other failure opens an error dialog.
                if (errCode == 523 && errorDomain == "Signup") {
                    usernameView.error = errorMessage
                    usernameView.requestFocus()
                } else if (errCode == 524 && errorDomain == "Signup") {
                    emailView.error = errorMessage
                    emailView.requestFocus()
                } else {
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(this@SignupActivity, errorDomain, errorMessage, errCode)
                }
            }
        })
    }

    private fun redirect() {
        // CAME_FROM_SIGNUP is set to true and signupUser is passed under SIGNUP_USER.
        startActivity(Intent(this, BirthdayGenderActivity::class.java).putExtra(CAME_FROM_SIGNUP, true).putExtra(SIGNUP_USER, signupUser as Parcelable))
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
    }

    /**
     * Opens the Google account chooser, limited to the "com.google" account type. The flag is set
     * even when the chooser can't start, so further taps don't retry until onResume clears it.
     */
    internal fun showEmailDialog() {
        if (goneToEmailDialog) return
        try {
            startActivityForResult(
                    AccountPicker.newChooseAccountIntent(null, null,
                            arrayOf("com.google"), false, null, null, null, null).putExtra("overrideTheme", 1),
                    REQUEST_CODE_EMAIL)
        } catch (e: ActivityNotFoundException) {
        }
        goneToEmailDialog = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for this request code is used. A missing or empty account name
        // leaves the field's current text.
        if (requestCode == REQUEST_CODE_EMAIL && resultCode == Activity.RESULT_OK) {
            val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) ?: ""
            if (email.isNotEmpty()) {
                mEmailView?.setText(email)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        ScreenUtils.setDarkStatusBar(this)

        findViewById<View>(R.id.back_button).setOnClickListener { onBackPressed() }

        val usernameInput = findViewById<View>(R.id.username_input)
        (usernameInput.findViewById<View>(R.id.description) as TextView).text = getString(R.string.input_username_description)
        val usernameView = usernameInput.findViewById<EditText>(R.id.input)

        val passwordInput = findViewById<View>(R.id.password_input)
        (passwordInput.findViewById<View>(R.id.description) as TextView).text = getString(R.string.input_password_description)
        val passwordView = passwordInput.findViewById<EditText>(R.id.input)
        // Masks the password. With IME_NULL, the enter key reaches the listener below with
        // IME_NULL, and the listener moves focus to the email field.
        passwordView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        passwordView.imeOptions = EditorInfo.IME_NULL
        // Moves on to the email field when the enter key is pressed.
        passwordView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_NULL) {
                mEmailView?.requestFocus()
                true
            } else {
                false
            }
        }

        val emailInput = findViewById<View>(R.id.email_input)
        (emailInput.findViewById<View>(R.id.description) as TextView).text = getString(R.string.input_email_description)
        mEmailView = emailInput.findViewById(R.id.input)

        // While a request is pending or a simulated press is still running, this only hides the
        // keyboard and returns false. Otherwise it sends the button a synthetic down, then an up
        // RELEASE_DELAY (100 ms) later, and keeps keyboardSearch set for 500 ms.
        mEmailView?.setKeyboardAction {
            if (signupButton?.isWaiting() == true || keyboardSearch) {
                Keyboard.hideKeyboard(this)
                return@setKeyboardAction false
            }

            // This trick will ripple the pressed state of the button.
            keyboardSearch = true
            var now = SystemClock.uptimeMillis()
            signupButton?.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            Handler().apply {
                postDelayed({
                    now = SystemClock.uptimeMillis()
                    signupButton?.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
                }, RELEASE_DELAY)

                postDelayed({ keyboardSearch = false }, KEYBOARD_RELEASE_DELAY)
            }
            true
        }
        mEmailView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        mEmailView?.setBackgroundResource(getResourceId(this@SignupActivity, R.attr.signup_text_entry_focused))
                        skipSuggestion = false
                    }
                    // Lifting a finger on an empty email field that didn't already have focus
                    // opens the account picker. The `!= false` test treats a null view or null
                    // text as empty.
                    MotionEvent.ACTION_UP -> if (mEmailView?.text?.isEmpty() != false && !emailInput.hasFocus()) {
                        showEmailDialog()
                    }
                }
                // Returning false lets the EditText handle the touch as usual, such as placing the
                // cursor and taking focus.
                return false
            }

        })

        // Sets up the sign up button
        val button = findViewById<PressableButton>(R.id.continue_button)
        button.mainString = getString(R.string.continue_button)
        button.setOnClickListener { attemptSignup(usernameView, passwordView, mEmailView) }
        signupButton = button
    }

    override fun onResume() {
        super.onResume()
        // Clears any loading state left from a pending request, for example when returning from
        // BirthdayGenderActivity. This also makes late server callbacks return early.
        signupButton?.removeLoad(true)

        if (goneToEmailDialog) {
            // After the picker, a 50 ms delay passes before the email field gets focus and the
            // cursor goes to the end of its text. The keyboard opens only if the field has text.
            Handler().postDelayed({
                mEmailView?.let {
                    val text: CharSequence = it.text ?: ""
                    if (text.isNotEmpty()) {
                        Keyboard.showKeyboard(this, it)
                    }
                    it.requestFocus()
                    it.setSelection(text.length)
                }
            }, 50)
            goneToEmailDialog = false
        }
    }

    companion object {

        /**
         * Time in ms between the synthetic down and up events sent to the continue button.
         */
        private const val RELEASE_DELAY: Long = 100
        /**
         * Request code that ties the account picker result back to onActivityResult.
         */
        private const val REQUEST_CODE_EMAIL = 243
        /**
         * Time in ms that keyboardSearch stays set after a keyboard-triggered press.
         */
        private const val KEYBOARD_RELEASE_DELAY: Long = 500L

        /**
         * Intent extra keys. Only their use as keys matters; the string text is not read anywhere.
         */
        const val CAME_FROM_SIGNUP = "The user is signing up."
        const val SIGNED_UP = "The user has an account now."
        const val SIGNUP_FACEBOOK = "The user signed up with facebook."
        const val SIGNUP_GOOGLE = "The user signed up with google."
        const val SIGNUP_GUEST = "The user signed up as a guest."
        const val SIGNUP_USER = "This is a SignupUser."
    }
}
