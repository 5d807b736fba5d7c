/*
 * Collects a birthday, a gender and, for some social signups, a username before profile creation
 * continues. onCreate takes either a SignupUser from the launching intent or the stored local
 * user, prefilling the fields in the second case, and leaves the screen when the data it needs is
 * absent. The picker dialogs call back through setDate, setGender and the cancel methods, which
 * store the choice in latestBday and latestGender and restyle the fields. onContinue validates the
 * input, copies it onto localUser, then picks signUp, updateProfile or redirect; redirect may
 * first run validateUsername before opening CreateProfileActivity. Every network callback shares
 * the continue button's waiting state and ignores its result once loading has been cleared.
 */
package com.brinetia.brinetia.profile.create

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.brinetia.common.pagination.BrinetiaModel
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.common.text.BrinetiaEditText
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.avatars.AvatarManager
import com.brinetia.brinetia.campaigns.CampaignPromptManager
import com.brinetia.brinetia.extensions.getResourceId
import com.brinetia.brinetia.extensions.hasContents
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.profile.create.dialogs.DatePickerDialogFragment
import com.brinetia.brinetia.profile.create.dialogs.DatePickerListener
import com.brinetia.brinetia.profile.create.dialogs.GenderPickerDialogFragment
import com.brinetia.brinetia.profile.create.dialogs.GenderPickerListener
import com.brinetia.brinetia.stringutils.Security
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.tutorial.TutorialOverlay
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.Keyboard
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.pressableviews.PressableButton
import org.json.JSONException
import org.json.JSONObject

class BirthdayGenderActivity : BrinetiaActivity(), DatePickerListener, GenderPickerListener {

    /**
     * Both labelled field layouts use the same child ids, so each view is looked up inside its own
     * container rather than in the whole activity.
     */
    private val mBirthdayView: TextView by lazy { findViewById<View>(R.id.birthday_input).findViewById<TextView>(R.id.input) }
    private val mBirthdayDesc: TextView by lazy { findViewById<View>(R.id.birthday_input).findViewById<TextView>(R.id.description) }
    private val mGenderView: TextView by lazy { findViewById<View>(R.id.gender_input).findViewById<TextView>(R.id.input) }
    private val mGenderDesc: TextView by lazy { findViewById<View>(R.id.gender_input).findViewById<TextView>(R.id.description) }
    private val mUsernameContainer: View by lazy { findViewById<View>(R.id.username_input) }
    private val mUsernameView: BrinetiaEditText by lazy { mUsernameContainer.findViewById<BrinetiaEditText>(R.id.input) }
    private val mUsernameDesc: TextView by lazy { mUsernameContainer.findViewById<TextView>(R.id.description) }
    private val continueButton: PressableButton by lazy { findViewById<PressableButton>(R.id.continue_button) }

    private var isSignedUp = false
    private var isGuest = false
    private var cameFromSignup = false
    /**
     * latestBday holds the picked date as JSON with keys y, m and d, and null means nothing was
     * picked. latestGender uses 0 for no choice, which onContinue rejects.
     */
    private var latestBday: JSONObject? = null
    private var latestGender: Int = 0
    /**
     * Every path through onCreate that does not return early assigns this, and the other methods
     * assume it is initialised.
     */
    private lateinit var localUser: User

    /**
     * True only when the stored signup type equals one of the two social-login values; an empty or
     * any other value gives false.
     */
    private val googleOrFacebook: Boolean by lazy {
        PrefUtils.getFromPrefs("signup_type_key", "").let {
            it == "The user signed up with google." || it == "The user signed up with facebook."
        }
    }
    /**
     * The username field is shown and validated only for a social signup while the signup_username
     * feature is enabled.
     */
    private val requestUsername: Boolean by lazy {
        googleOrFacebook && FeatureManager.checkEnabled("signup_username")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_birthday_gender)

        ScreenUtils.setDarkStatusBar(this)

        cameFromSignup = intent.getBooleanExtra("The user is signing up.", false)
        isGuest = intent.getBooleanExtra("The user signed up as a guest.", false)
        // Passes the signup flag on as it stands, so a plain profile edit sets the campaign state
        // to false.
        CampaignPromptManager.setJustSignedUpAndTutorialNotShown(cameFromSignup)

        if (cameFromSignup) {
            // A missing SignupUser extra sends the user to whatever screen AppManager picks, and
            // nothing else is set up.
            val signupUser: User = intent.getParcelableExtra<SignupUser>("This is a SignupUser.")
                ?: run {
                    AppManager.goToAppropriateScreen(this)
                    return
                }
            // Because && binds tighter than ||, this reads as (social signup with no stored token)
            // or (another non-guest signup missing username, password or email). For example, a
            // guest signup with no email passes, and a Google signup with an empty token is sent
            // away.
            if (
                googleOrFacebook && PrefUtils.getFromPrefs("signup_token_key", "").isNullOrEmpty() ||
                (!googleOrFacebook && !isGuest &&
                      (signupUser.username.isNullOrEmpty()
                    || signupUser.password.isNullOrEmpty()
                    || signupUser.email.isNullOrEmpty()))
            ) {
                AppManager.goToAppropriateScreen(this)
                return
            }
            localUser = signupUser
        } else {
            // Editing an existing profile prefills only values that are already set, a non-null
            // bday and a non-zero gender, so an empty field still fails validation in onContinue.
            UserManager.localUser()?.let {
                localUser = it

                if (it.bday != null) {
                    mBirthdayView.text = DatePickerDialogFragment.getTranslatedDate(this, it.bday)
                    mBirthdayView.setBackgroundResource(getResourceId(R.attr.signup_text_entry_active))
                    latestBday = it.bday
                }
                if (it.gender != 0) {
                    mGenderView.text = GenderPickerDialogFragment.getTranslatedGender(this, it.gender)
                    mGenderView.setBackgroundResource(getResourceId(R.attr.signup_text_entry_active))
                    latestGender = it.gender
                }
            } ?: run {
                AppManager.goToAppropriateScreen(this)
                return
            }
        }

        mBirthdayDesc.text = getString(R.string.input_birthday_description)
        mGenderDesc.text = getString(R.string.input_gender_description)
        StringHelper.typesetTermsAndPrivacy(this, findViewById<TextView>(R.id.terms_text), R.string.input_terms_extra, R.attr.colorBodyText)

        mBirthdayView.clearFocus()
        // Returning true consumes every touch, so the TextView's own handling never runs. Pressing
        // shows the focused style and hides the keyboard, and lifting opens the picker, whose
        // callbacks later set the active or empty style.
        mBirthdayView.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    mBirthdayView.setBackgroundResource(getResourceId(R.attr.signup_text_entry_focused))
                    Keyboard.hideKeyboard(this)
                }
                MotionEvent.ACTION_UP -> {
                    showBirthdayDialog()
                }
            }
            true
        }
        mGenderView.clearFocus()
        mGenderView.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    mGenderView.setBackgroundResource(getResourceId(R.attr.signup_text_entry_focused))
                    Keyboard.hideKeyboard(this)
                }
                MotionEvent.ACTION_UP -> {
                    showGenderDialog()
                }
            }
            true
        }
        continueButton.mainString = getString(R.string.done_button)
        continueButton.setOnClickListener {
            onContinue()
        }
        if (requestUsername) {
            mUsernameContainer.visibility = View.VISIBLE
            mUsernameView.clearFocus()
            // The Next action only hides the keyboard and consumes the event, so focus does not
            // move on to another field.
            mUsernameView.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    Keyboard.hideKeyboard(this)
                    true
                } else false
            }
            mUsernameDesc.setText(R.string.input_username_description)
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears any loading left over from an earlier request so the button can be tapped again.
        // Pending callbacks then see isWaiting as false and drop their results.
        continueButton.removeLoad(activateButton = true)
    }

    /**
     * Fired when the date picker is dismissed without a choice; only the style resets, and any
     * earlier latestBday stays.
     */
    override fun cancelDate() {
        mBirthdayView.setBackgroundResource(getResourceId(R.attr.signup_text_entry_empty))
        mBirthdayView.requestFocus()
    }

    override fun cancelGender() {
        mGenderView.setBackgroundResource(getResourceId(R.attr.signup_text_entry_empty))
        mGenderView.requestFocus()
    }

    override fun setDate(day: Int, month: Int, year: Int) {
        // The return inside apply leaves setDate itself, so on a JSONException latestBday keeps
        // its old value and nothing is logged or shown.
        latestBday = JSONObject().apply {
            try {
                put("y", year)
                put("d", day)
                put("m", month)
            } catch (_: JSONException) { return }
        }

        Analytics.logEvent("BG_BDAY_CHOICE")
        mBirthdayView.text = DatePickerDialogFragment.getTranslatedDate(this, day, month, year)
        mBirthdayView.setBackgroundResource(getResourceId(R.attr.signup_text_entry_active))
        mBirthdayView.requestFocus()
    }

    override fun setGender(gender: Int) {
        latestGender = gender

        // The chosen gender code is attached to the analytics event as an int parameter.
        Analytics.logEvent("BG_GENDER_CHOICE", Bundle().apply {
            putInt("gender", gender)
        })
        mGenderView.text = GenderPickerDialogFragment.getTranslatedGender(this, gender)
        mGenderView.setBackgroundResource(getResourceId(R.attr.signup_text_entry_active))
        mGenderView.requestFocus()
    }

    private fun onContinue() {
        // Ignores taps while a request is in flight, which blocks duplicate signups or updates.
        if (continueButton.isWaiting) return

        Analytics.logEvent("BG_CLICK")
        if (isGuest) {
            Analytics.logEvent("GUEST_BG_CLICK")
            // Guests get a fresh tutorial: the flag is saved and the tutorial state is reset
            // before any validation, so this also runs on taps that then fail validation.
            PrefUtils.saveBooleanToPrefs("newTutGuest", true)
            TutorialOverlay.resetTutorial()
        }

        // reset errors
        mBirthdayView.error = null
        mGenderView.error = null

        if (requestUsername) {
            mUsernameView.error = null
            // An empty field gives the required-field message; otherwise Security.validUsername
            // supplies one, and any result for which hasContents holds is shown as the error and
            // stops the flow.
            val error = if (mUsernameView.text.isNullOrEmpty())
                getString(R.string.error_field_required)
            else
                Security.validUsername(mUsernameView.context, mUsernameView.text.toString())
            if (error.hasContents()) {
                mUsernameView.error = error
                mUsernameView.requestFocus()
                return
            }
        }

        // Both the stored value and the displayed text must be present, so a prefilled or picked
        // date only counts while its label is still shown.
        if (latestBday == null || mBirthdayView.text.isNullOrEmpty()) {
            mBirthdayView.error = getString(R.string.error_field_required)
            mBirthdayView.requestFocus()
            return
        }

        if (latestGender == 0 || mGenderView.text.isNullOrEmpty()) {
            mGenderView.error = getString(R.string.error_field_required)
            mGenderView.requestFocus()
            return
        }

        // The input is written onto localUser only after every check has passed, so a failed tap
        // leaves localUser unchanged.
        if (requestUsername) localUser.username = mUsernameView.text.toString()
        localUser.bday = latestBday
        localUser.gender = latestGender

        // Case trace: a profile edit skips both inner branches and calls updateProfile. A signup
        // not yet registered goes to redirect when explicit consent is needed, and otherwise to
        // signUp. A signup already registered falls to the else-if.
        if (!cameFromSignup || !isSignedUp) {
            if (cameFromSignup && localUser.requireExplicitConsent()) {
                redirect()
                return
            }
            if (cameFromSignup) {
                signUp()
                return
            }
        } else if (localUser.bday != null && localUser.bday.toString() == latestBday.toString() && localUser.gender == latestGender) {
            redirect()
            return
        }
        updateProfile()
    }

    private fun signUp() {
        continueButton.addLoad()
        val token = PrefUtils.getFromPrefs("signup_token_key", "")
        // Builds one callback per signup type; b is the analytics event logged on success. After
        // success isSignedUp is true, so redirect's validateUsername skips the server check.
        val callback = fun(b: String): BrinetiaCallback = object : BrinetiaCallback(this) {
            override fun onSuccess(result: BrinetiaModel) {
                // A result that arrives after loading was cleared, for example by onResume, is
                // dropped.
                if (!continueButton.isWaiting) return
                continueButton.removeLoad(activateButton = true)

                Analytics.logEvent(b)
                isSignedUp = true

                redirect()
            }

            override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) {
                if (!continueButton.isWaiting) return
                continueButton.removeLoad(activateButton = true)

                super.onFailure(errorDomain, errorMessage, errCode)
            }
        }
        // Any type other than Facebook, Google or guest uses username signup.
        when (PrefUtils.getFromPrefs("signup_type_key", "")) {
            "The user signed up with facebook." -> UserManager.signupWithFacebook(this, token, localUser, callback("BG_FACEBOOK_SIGNUP"))
            "The user signed up with google." -> UserManager.signupWithGoogle(this, token, localUser, callback("BG_GOOGLE_SIGNUP"))
            "The user signed up as a guest." -> UserManager.signupAsGuest(this, localUser, callback("BG_GUEST_SIGNUP"))
            else -> UserManager.signupWithUsername(this, localUser, false, false, callback("BG_OLD_SIGNUP"))
        }
    }

    private fun updateProfile() {
        // Adds load only when none is active, so the waiting state stays single.
        if (!continueButton.isWaiting) continueButton.addLoad()

        // The bday is sent as its JSON string, for example {"y":2000,"d":5,"m":3}, together with
        // the current username and gender.
        CommunicationManager.getInstance().profileInfo(
            this, localUser.username, "", localUser.bday.toString(),
            localUser.gender, false, false, object : BrinetiaHttpResponseHandler() {
                override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                    if (!continueButton.isWaiting) return
                    continueButton.removeLoad(activateButton = true)

                    BrinetiaErrorDialog.createBrinetiaErrorDialog(
                            this@BirthdayGenderActivity, errorDomain, errorMessage, errCode
                    )
                    // After the error dialog is created, the flow leaves this screen even on
                    // failure.
                    AppManager.goToAppropriateScreen(this@BirthdayGenderActivity)
                }

                override fun onSuccess(serverResponse: BrinetiaServerResponse) {
                    if (!continueButton.isWaiting) return
                    // The button stays inactive, so no second update can start before the
                    // redirect.
                    continueButton.removeLoad(activateButton = false)

                    Analytics.logEvent("BG_GENDER_UPDATE")
                    JSONParser.parseJSONObject(serverResponse.data, "user")?.let { userObj ->
                        localUser = User(userObj).also {
                            it.password = localUser.password
                        }
                        UserManager.saveLocalUser(localUser)
                        redirect()
                    }
                }
            }
        )
    }

    /**
     * Runs c at once when no username is requested, or when signUp has already registered it.
     * Otherwise c runs only after the server accepts localUser.username. The 523/"Signup" and
     * 565/"User" errors are shown on the username field, and any other error opens a dialog.
     */
    private fun validateUsername(c: () -> Unit) {
        // The isSignedUp check matters: after signUp the username is no longer checked again. On
        // the consent path it is still checked, because no signup has run yet.
        if (!requestUsername || isSignedUp) {
            c()
            return
        }
        continueButton.addLoad()

        CommunicationManager.getInstance().checkUsernameAvailability(
            this, localUser.username, null, object : BrinetiaHttpResponseHandler() {
                override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                    if (!continueButton.isWaiting) return
                    continueButton.removeLoad(activateButton = true)

                    if (errCode == 523 && errorDomain == "Signup") {
                        mUsernameView.error = errorMessage
                        mUsernameView.requestFocus()
                    } else if (errCode == 565 && errorDomain == "User") {
                        mUsernameView.error = errorMessage
                        mUsernameView.requestFocus()
                    } else BrinetiaErrorDialog.createBrinetiaErrorDialog(this@BirthdayGenderActivity,
                            errorDomain, errorMessage, errCode)
                }

                override fun onSuccess(serverResponse: BrinetiaServerResponse) {
                    if (!continueButton.isWaiting) return
                    continueButton.removeLoad(activateButton = true)

                    AvatarManager.parseAvatars(serverResponse.data)
                    c()
                }
            }
        )
    }

    private fun redirect() {
        // During signup the next screen always gets the signup and guest flags, and the account
        // flag is set only when a server account exists or localUser is not a SignupUser.
        if (cameFromSignup) {
            val intent = Intent(this, CreateProfileActivity::class.java)
                .putExtra("The user is signing up.", cameFromSignup)
                .putExtra("The user signed up as a guest.", isGuest)

            if (isSignedUp || localUser !is SignupUser)
                intent.putExtra("The user has an account now.", true)
            if (localUser is SignupUser)
                // The SignupUser itself travels as a Parcelable so CreateProfileActivity can
                // continue the unfinished signup.
                intent.putExtra("This is a SignupUser.", localUser as Parcelable)

            // The activity starts only from validateUsername's callback, so a taken username keeps
            // the user here with the error on the username field.
            validateUsername {
                startActivity(intent)
                overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
            }
        } else if (localUser.avatarUrl == null || localUser.avatarUrl == "")
            startActivity(Intent(this, CreateProfileActivity::class.java))
        else AppManager.goToAppropriateScreen(this)
    }

    override fun onBackPressed() {
        // Back works only during signup and uses the reverse slide; when editing an existing
        // profile the press is ignored.
        if (cameFromSignup) {
            super.onBackPressed()
            overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
        }
    }

    private fun showBirthdayDialog() {
        Analytics.logEvent("BG_BDAY_DIALOG")

        // The dialog is shown first and then set to the last picked date. A stored date missing
        // the d, m or y key throws a JSONException, which is ignored, so the picker opens on its
        // default date.
        DatePickerDialogFragment().apply {
            show(supportFragmentManager, "birthday_fragment_dialog")
            latestBday?.let {
                try {
                    setInitialDate(it.getInt("d"), it.getInt("m"), it.getInt("y"))
                } catch (_: JSONException) { }
            }
        }
    }

    private fun showGenderDialog() {
        Analytics.logEvent("BG_GENDER_DIALOG")

        GenderPickerDialogFragment().show(supportFragmentManager, "birthday_fragment_dialog")
    }
}
