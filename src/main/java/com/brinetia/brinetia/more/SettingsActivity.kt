/*
 * Shows and edits the signed-in user's account settings: email and username with a Save button, a
 * theme toggle, a time-service toggle, an anonymity toggle, an optional loyalty-status toggle and
 * a public/only-me privacy choice. onCreate loads the cached user from UserManager into localUser
 * and wires the views. For guests it hides the account sections and returns before their listeners
 * are set. Each toggle or save calls CommunicationManager with a response handler whose success
 * path writes values into localUser and persists them through UserManager.saveLocalUser. Choosing
 * only-me without a username first sends the user to EditProfile; newSetting remembers the choice
 * so onResume can reopen the confirm dialog once a username exists.
 */
package com.brinetia.brinetia.more

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.dialogs.PredefinedDialogs
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.fontviews.EmailEditText
import com.brinetia.brinetia.imageutils.ToggleView
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.profile.EditProfile
import com.brinetia.brinetia.services.TimeService
import com.brinetia.brinetia.stringutils.Security
import com.brinetia.brinetia.timeplay.TimeHelper
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.ShrinkableBrinetiaButton
import com.brinetia.brinetia.views.pressableviews.PressableButton
import org.apache.commons.lang3.StringUtils

class SettingsActivity : BrinetiaActivity() {

    /**
     * emailBox and usernameBox are assigned in onCreate before the local-user check; saveButton,
     * localUser and the radio buttons are assigned only after a cached user is found.
     */
    private lateinit var emailBox: EmailEditText
    private lateinit var usernameBox: EditText
    private lateinit var saveButton: PressableButton
    /**
     * Working copy of the cached user. The text boxes are compared against it to decide whether
     * Save is enabled, and each successful server call replaces or updates it.
     */
    private lateinit var localUser: User

    /**
     * Created with the constructing thread's looper and used only to delay the theme restart until
     * the toggle animation ends. Each theme tap clears its pending callbacks.
     */
    private val handler = Handler()
    private lateinit var publicButton: RadioButton
    private lateinit var onlyMeButton: RadioButton
    /**
     * Recreated on every showConfirmPrivacyChange call. Both callbacks of onPrivacyReadyToChange
     * dismiss it, so that request is expected to start from this dialog's OK button.
     */
    private lateinit var confirmDialog: SimpleDialog
    /**
     * Last privacy value passed to updatePrivacy, "public" or "onlyMe", and empty until then.
     * onResume reads it to resume an only-me change after the user returns from EditProfile.
     */
    private var newSetting = ""

    companion object {
        /**
         * Used both as each toggle's animation duration and as the postDelayed delay, in
         * milliseconds, before changeTheme runs, so the switch finishes moving first.
         */
        private const val ANIMATION_DURATION = 300
        /**
         * Geometry shared by every ToggleView on this screen, passed to setRadius, setRectLength
         * and setRectWidth.
         */
        private const val RADIUS = 13f
        private const val RECTANGLE_LENGTH = 30f
        private const val RECTANGLE_WIDTH = 17.5f
        @JvmField
        var CHANGING_PRIVACY = "CHANGING_PRIVACY"
    }

    /**
     * Rebuilds the back stack so the new theme applies. It finishes this screen without animation,
     * then starts MainActivity (flagged CLEAR_TOP and NEW_TASK), MoreActivity and a fresh
     * SettingsActivity in that order, so the user lands back on Settings with More and Main
     * beneath it.
     */
    private fun changeTheme() {
        finish()
        overridePendingTransition(0,0)
        val mainActivity = Intent(this, MainActivity::class.java)
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        val moreActivity = Intent(this, MoreActivity::class.java)
        val settingsActivity = Intent(this, SettingsActivity::class.java)
        val intents = arrayOf(mainActivity, moreActivity, settingsActivity)
        startActivities(intents)
        // Suppresses the transition again for the newly started activities so the restart looks
        // instant.
        overridePendingTransition(0,0)
    }

    /**
     * Disables Save (unclickable, held pressed, half transparent) only when both fields equal the
     * stored values; any difference enables it at full opacity. Example: an unchanged username
     * with email "a@x" against a stored "b@x" takes the inner else branch and sets alpha to 1.0.
     * It is called once on load and then from both text watchers.
     */
    private fun checkButtonStatus(saveButton: PressableButton, email: String, username: String) {
        val alpha: Float
        if (username == localUser.username) {
            if (email == localUser.email) {
                saveButton.isClickable = false
                saveButton.isPressed = true
                alpha = 0.5f
            } else {
                saveButton.isClickable = true
                saveButton.isPressed = false
                alpha = 1.0f
            }
        } else {
            saveButton.isClickable = true
            saveButton.isPressed = false
            alpha = 1.0f
        }
        saveButton.alpha = alpha
    }

    /**
     * True only when the email box reports neither a validation error nor a typo suggestion.
     * Because && short-circuits, showTypoCorrection runs only when showEmailErrors returns false.
     */
    private fun checkEmail() =
            !emailBox.showEmailErrors() && !emailBox.showTypoCorrection()

    /**
     * Security.validUsername returns either an error message or null. A message is set on the box
     * and fails the check; null clears any earlier error and passes.
     */
    private fun checkUsername(username: String): Boolean {
        val usernameError = Security.validUsername(this, username)
        return if (usernameError != null) {
            usernameBox.error = usernameError
            false
        } else {
            usernameBox.error = null
            true
        }
    }

    /**
     * Save click handler. It validates the email first, then the username, and only when both pass
     * does it start the button spinner and send the update. The spinner must start before
     * updateProfile, because that method's callbacks ignore replies while the button is not
     * waiting.
     */
    private fun onButtonUp() {
        val email = emailBox.text.toString()
        val username = usernameBox.text.toString()

        if (checkEmail() && checkUsername(username)) {
            saveButton.addLoad()
            updateProfile(email, username)
        }
    }

    /**
     * Sends the chosen privacy value. On success it copies only the privacy field from the
     * returned user into localUser, saves it and refreshes the radio buttons from it. On failure
     * it shows an error dialog. Both outcomes dismiss confirmDialog.
     */
    private fun onPrivacyReadyToChange(newPrivacySetting: String) {
        CommunicationManager.getInstance().privacy(this, newPrivacySetting, object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(response: BrinetiaServerResponse) {
                super.onSuccess(response)

                // The returned user object is wrapped in User only to read its privacy; every
                // other field of localUser is kept as it was.
                val data = JSONParser.parseJSONObject(response.data, "user")

                val user = User(data)

                localUser.privacy = user.privacy
                UserManager.saveLocalUser(localUser, true)
                confirmDialog.dismiss()
                setButtonAppearance()
            }

            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                BrinetiaErrorDialog.createBrinetiaErrorDialog(this@SettingsActivity, errorDomain, errorMessage, errCode)
                confirmDialog.dismiss()
            }
        })
    }

    /**
     * Wires the layout's own back button to close the screen and sets the title text. This is
     * separate from the system home item handled in onOptionsItemSelected.
     */
    private fun setupActionBar() {
        val backButton = findViewById<View>(R.id.back_button)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }

        })

        val actionTitle = findViewById<TextView>(R.id.action_title)
        actionTitle.setText(R.string.title_activity_settings)
    }

    /**
     * True when either box differs from the stored user. It is passed to saveButton.removeLoad
     * whenever a profile request ends or the screen resumes.
     */
    private fun shouldActivateButton() =
            emailBox.text.toString() != localUser.email || usernameBox.text.toString() != localUser.username

    /**
     * Builds and shows the confirm dialog for a privacy change. The body text is the only-me text
     * for "onlyMe" and the public text for any other value. OK starts the button spinner and sends
     * the request, while cancel and dismiss both reset OneTimeClickListener for this activity. The
     * dialog is stored in confirmDialog because the request callbacks dismiss it.
     */
    private fun showConfirmPrivacyChange(privacySetting: String) {
        val title = this.getString(R.string.change_privacy_title)
        val body = this.getString(
                if (privacySetting == "onlyMe") R.string.change_privacy_only_me
                else R.string.change_privacy_public
        )

        val ok = object : View.OnClickListener {
            override fun onClick(v: View?) {
                (v as ShrinkableBrinetiaButton).addLoad()
                onPrivacyReadyToChange(privacySetting)
            }
        }

        val cancel = object : View.OnClickListener {
            override fun onClick(v: View?) {
                OneTimeClickListener.reset(this@SettingsActivity)
            }
        }

        val dismiss = object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                OneTimeClickListener.reset(this@SettingsActivity)
            }
        }

        // The button labels reuse the reward-purchase confirm strings.
        val okBtnLabel = this.getString(R.string.reward_purchase_confirm_positive)
        val cancelBtnLabel = this.getString(R.string.reward_purchase_confirm_negative)

        confirmDialog = SimpleDialog(this, "PRIVACY_CHANGE_CONFIRM", title, body,
                okBtnLabel, cancelBtnLabel, ok, cancel, dismiss, null, 0, false)

        confirmDialog.show()
    }

    /**
     * Shown when only-me is chosen without a username. OK opens EditProfile with CHANGING_PRIVACY
     * set, and the change resumes in onResume once a username exists. Each text defaults to a
     * string resource and is replaced by the matching privacy_only_me feature parameter only when
     * the feature is enabled and that parameter is non-empty.
     */
    private fun showSetUsernameDialog() {
        val ok = object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@SettingsActivity, EditProfile::class.java)
                        .putExtra(CHANGING_PRIVACY, true)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            }
        }

        val cancel = object : View.OnClickListener {
            override fun onClick(view: View) {
                OneTimeClickListener.reset(this@SettingsActivity)
            }
        }

        val dismiss = object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                OneTimeClickListener.reset(this@SettingsActivity)
            }
        }

        var title = getString(R.string.change_privacy_username_required_title)
        var body = getString(R.string.change_privacy_username_required_body)
        var positive = getString(R.string.edit_profile_caps)
        var negative = getString(R.string.reward_purchase_confirm_negative)

        val feature = FeatureManager.getFeature("privacy_only_me")
        if (feature.enabled) {
            if (feature.getStringParam("username_required_title").isNotEmpty()) {
                title = feature.getStringParam("username_required_title")
            }
            if (feature.getStringParam("username_required_body").isNotEmpty()) {
                body = feature.getStringParam("username_required_body")
            }
            if (feature.getStringParam("username_required_positive").isNotEmpty()) {
                positive = feature.getStringParam("username_required_positive")
            }
            if (feature.getStringParam("username_required_negative").isNotEmpty()) {
                negative = feature.getStringParam("username_required_negative")
            }
        }

        SimpleDialog(this, "PRIVACY_CHANGE_USERNAME_REQUIRED", title, body,
                positive, negative, ok, cancel, dismiss).show()
    }

    /**
     * Sends the anon flag, then stores the anon value parsed from the server's response in
     * localUser rather than the value that was requested.
     */
    private fun updateAnon(anon: Boolean) {
        CommunicationManager.getInstance().updateAnon(this, anon, object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(serverResponse: BrinetiaServerResponse) {
                val anonResponse = JSONParser.parseJSONBoolean(serverResponse.data, "anon")
                localUser.anon = anonResponse
                UserManager.saveLocalUser(localUser)
            }
        })
    }

    /**
     * Unlike updateAnon, this stores the requested hideStatus once the call succeeds instead of
     * reading a value back from the response.
     */
    private fun updateLoyaltyFramesStatus(hideStatus: Boolean) {
        CommunicationManager.getInstance().updateLoyaltyFramesStatus(this, hideStatus, object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(serverResponse: BrinetiaServerResponse) {
                localUser.hideLoyaltyStatus = hideStatus
                UserManager.saveLocalUser(localUser)
            }
        })
    }

    /**
     * Records the requested value first, then decides the path. Only-me with a null, empty or
     * whitespace username goes to the username dialog; anything else goes straight to
     * confirmation. Example: with a username of "  ", "onlyMe" opens the username dialog while
     * "public" goes to the confirm dialog.
     */
    private fun updatePrivacy(newSetting: String) {
        newSetting.let { this.newSetting = it }

        if (newSetting == "onlyMe" && !StringUtils.isNotBlank(localUser.username)) {
            showSetUsernameDialog()
            return
        }

        showConfirmPrivacyChange(newSetting)
    }

    /**
     * Sends the email and username with a fixed single-space third argument. Both callbacks return
     * early unless saveButton is still waiting, so a reply is acted on only while the spinner
     * started in onButtonUp is showing.
     */
    private fun updateProfile(email: String, username: String) {
        CommunicationManager.getInstance().updateProfile(this, email, username, " ", object : BrinetiaHttpResponseHandler() {

            override fun onFailure(errDomain: String, errMessage: String, errCode: Int) {
                if (!saveButton.isWaiting())
                    return

                saveButton.removeLoad(shouldActivateButton())
                BrinetiaErrorDialog.createBrinetiaErrorDialog(this@SettingsActivity, errDomain, errMessage, errCode)
            }

            override fun onSuccess(response: BrinetiaServerResponse) {
                if (!saveButton.isWaiting())
                    return

                // A successful response without a user object is not acted on at all.
                val userObj = JSONParser.parseJSONObject(response.data, "user")
                if (userObj != null) {
                    val user = User(userObj)
                    // The returned user is saved and becomes localUser before removeLoad runs, so
                    // shouldActivateButton compares the boxes against the server's values.
                    UserManager.saveLocalUser(user)
                    // keep the previous values to tell which fields changed
                    val previousUser = localUser
                    this@SettingsActivity.localUser = user

                    saveButton.removeLoad(shouldActivateButton())
                    // A successful response can still carry an error object. In that case an error
                    // dialog is shown and no success dialog follows, although the returned user
                    // has already been saved.
                    val errObj = JSONParser.parseJSONObject(response.data, "error")
                    if (errObj != null) {
                        BrinetiaErrorDialog.createBrinetiaErrorDialog(this@SettingsActivity,
                                JSONParser.parseJSONString(errObj, "domain"),
                                JSONParser.parseJSONString(errObj, "msg"),
                                JSONParser.parseJSONInteger(errObj, "code"))
                        return
                    }

                    // Picks the message by which stored field changed, using the same rules as msg
                    // below. Example: old and new usernames both "a1" gives the email text, even
                    // if the email also matches. Old "a1" and new "b2" with equal emails gives the
                    // username text. If both differ, the combined text is used.
                    val statusTitle = if (user.username == previousUser.username) {
                        getString(R.string.email_updated)
                    } else if (user.email == previousUser.email) {
                        getString(R.string.username_updated)
                    } else {
                        getString(R.string.both_updated)
                    }

                    val msg = if (user.username == previousUser.username) {
                        getString(R.string.email_success)
                    } else if (user.email == previousUser.email) {
                        getString(R.string.username_success)
                    } else {
                        getString(R.string.both_success)
                    }

                    // The success dialog is skipped when showing it throws BadTokenException,
                    // which happens when the activity's window is no longer valid by the time the
                    // reply arrives.
                    try {
                        PredefinedDialogs.getSuccessDialog(this@SettingsActivity)
                                .setTitle(statusTitle)
                                .setDescription(msg)
                                .setPositiveText(getString(R.string.swag_confirm))
                                .show()
                    } catch (e: WindowManager.BadTokenException) { }
                }
            }
        })
    }

    /**
     * Sets up every section in order. Guests get the email, username, Save and theme controls,
     * then return with the account sections hidden, so their toggles, radios and feature texts are
     * never configured. profileSettings is hidden for signed-in users as well.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_details)
        val profileSettings: ViewGroup = findViewById<ConstraintLayout>(R.id.profile_settings)
        val timeSettings: ViewGroup = findViewById<ConstraintLayout>(R.id.time_settings)
        val anonymousSettings: View = findViewById(R.id.anonymous_settings)
        val hideLoyaltySettings: View = findViewById(R.id.hide_loyalty_settings)
        val privacySettings: View = findViewById(R.id.privacy_settings)

        emailBox = findViewById(R.id.settings_email)
        usernameBox = findViewById(R.id.settings_username)
        // Without a cached user, the screen hands off to AppManager and stops setup before
        // localUser, saveButton or the radio buttons are assigned.
        var user = UserManager.localUser()
        if(user == null){
            AppManager.goToAppropriateScreen(this)
            return
        }
        localUser = user
        emailBox.setText(localUser.email ?: "")
        usernameBox.setText(localUser.username ?: "")

        saveButton = findViewById(R.id.settings_details_save_button)
        saveButton.setSpinnerSize(35)

        saveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onButtonUp()
            }

        })

        // Sets the initial Save state from the freshly filled boxes. The text watchers are
        // attached afterward, so this call is the only check until the user types.
        val emailStr = emailBox.text.toString()
        val usernameStr = usernameBox.text.toString()
        checkButtonStatus(saveButton, emailStr, usernameStr)
        val saveStr = getString(R.string.action_save)
        saveButton.setMainString(saveStr)

        // Returning false leaves the touch unconsumed, so the EditText still handles it normally.
        emailBox.setOnTouchListener { view, motionEvent -> false }

        publicButton = findViewById(R.id.public_button)
        onlyMeButton = findViewById(R.id.only_me_button)

        // Both radio buttons route to onPrivacyButtonClicked, which tells them apart by view id.
        publicButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onPrivacyButtonClicked(view)
            }

        })

        onlyMeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onPrivacyButtonClicked(view)
            }

        })

        // Each watcher rechecks Save on every text change, using the new text of its own box and
        // the current text of the other.
        emailBox.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkButtonStatus(saveButton, s.toString(), usernameBox.text.toString())
            }

        })

        usernameBox.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkButtonStatus(saveButton, emailBox.text.toString(), s.toString())
            }
        })

        setupActionBar()

        // The switch is shown on whenever the app is not in the light theme.
        val themeSwitch = findViewById<ToggleView>(R.id.theme_switch)
        themeSwitch.setDuration(ANIMATION_DURATION.toLong())

        themeSwitch.setCircleOnColor(this.getAttrColor(R.attr.toggleCircleOn))
        themeSwitch.setCircleOffColor(this.getAttrColor(R.attr.toggleCircleOff))
        themeSwitch.setRectOffColor(this.getAttrColor(R.attr.toggleBackgroundOff))
        themeSwitch.setRectOnColor(this.getAttrColor(R.attr.toggleBackgroundOn))

        themeSwitch.setRadius(RADIUS)
        themeSwitch.setRectLength(RECTANGLE_LENGTH)
        themeSwitch.setRectWidth(RECTANGLE_WIDTH)
        if (AppManager.isLightTheme) {
            themeSwitch.toggleOff()
        } else {
            themeSwitch.toggleOn()
        }
        // A tap toggles the switch at once, logs the event, records the theme with AppManager and
        // schedules the restart after the animation. Repeated taps cancel the pending restart and
        // schedule a new one, which runs only if the switch state still differs from its state
        // before the last tap.
        themeSwitch.setOnClickListener { view: View? ->
            val prevState = themeSwitch.state
            themeSwitch.toggle()
            val state = themeSwitch.state
            if (state == 1) {
                Analytics.logEvent("SETTINGS_TOGGLE_DARK_THEME")
                AppManager.setTheme(0)
            } else {
                Analytics.logEvent("SETTINGS_TOGGLE_LIGHT_THEME")
                AppManager.setTheme(1)
            }
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({
                if(prevState != themeSwitch.state) changeTheme()
            }, ANIMATION_DURATION.toLong())
        }
        // Each toggle gets prepare only after its colors, geometry and initial state have been
        // set.
        themeSwitch.prepare()

        // Guests stop here with the time, profile, anonymous, loyalty and privacy sections hidden.
        if(localUser.isGuest){
            timeSettings.visibility = View.GONE
            profileSettings.visibility = View.GONE
            anonymousSettings.visibility = View.GONE
            hideLoyaltySettings.visibility = View.GONE
            privacySettings.visibility = View.GONE
            return
        }
        timeSettings.visibility = View.VISIBLE
        profileSettings.visibility = View.GONE

        val timeServiceTitle = findViewById<TextView>(R.id.time_service_title)
        // The feature's title and description replace the layout text only when they are
        // non-empty.
        val timeServiceTitleParam = FeatureManager.getStringParam("time_service_notification", "title")
        if(timeServiceTitleParam.isNotEmpty()){
            timeServiceTitle.text = timeServiceTitleParam
        }
        val timeServiceDescription = findViewById<TextView>(R.id.time_service_description)
        val timeServiceDescriptionParam = FeatureManager.getStringParam("time_service_notification", "description")
        if(timeServiceDescriptionParam.isNotEmpty()){
            timeServiceDescription.text = timeServiceDescriptionParam
        }
        val timeSwitch = findViewById<ToggleView>(R.id.time_switch)
        timeSwitch.setDuration(ANIMATION_DURATION.toLong())

        timeSwitch.setCircleOnColor(this.getAttrColor(R.attr.toggleCircleOn))
        timeSwitch.setCircleOffColor(this.getAttrColor(R.attr.toggleCircleOff))
        timeSwitch.setRectOffColor(this.getAttrColor(R.attr.toggleBackgroundOff))
        timeSwitch.setRectOnColor(this.getAttrColor(R.attr.toggleBackgroundOn))

        timeSwitch.setRadius(RADIUS)
        timeSwitch.setRectLength(RECTANGLE_LENGTH)
        timeSwitch.setRectWidth(RECTANGLE_WIDTH)

        // The initial state reflects whether TimeService is actually running, not the saved
        // preference.
        val isTimeServiceRunning = TimeHelper.isMyServiceRunning(
                TimeService::class.java, this)
        if(isTimeServiceRunning){
            timeSwitch.toggleOn()
        } else {
            timeSwitch.toggleOff()
        }
        // Turning the switch on removes TIME_SERVICE_KEY and starts the service. Turning it off
        // saves "1" under that key and stops the service, so the key is set when the user switches
        // the service off here and removed when they switch it back on.
        timeSwitch.setOnClickListener {
            timeSwitch.toggle()
            val state = timeSwitch.state
            if (state == 1) {
                Analytics.logEvent("TIME_SERVICE_TOGGLE_ON")
                PrefUtils.removeFromPrefs("TIME_SERVICE_KEY")
                TimeHelper.startTimeService(this, false)
            } else {
                Analytics.logEvent("TIME_SERVICE_TOGGLE_OFF")
                PrefUtils.saveToPrefs("TIME_SERVICE_KEY", "1")
                val timeService = Intent(this, TimeService::class.java)
                stopService(timeService)
            }
        }
        timeSwitch.prepare()

        anonymousSettings.visibility = View.VISIBLE

        val anonSwitch = findViewById<ToggleView>(R.id.anonymous_switch)
        anonSwitch.setDuration(ANIMATION_DURATION.toLong())

        anonSwitch.setCircleOnColor(this.getAttrColor(R.attr.toggleCircleOn))
        anonSwitch.setCircleOffColor(this.getAttrColor(R.attr.toggleCircleOff))
        anonSwitch.setRectOffColor(this.getAttrColor(R.attr.toggleBackgroundOff))
        anonSwitch.setRectOnColor(this.getAttrColor(R.attr.toggleBackgroundOn))

        anonSwitch.setRadius(RADIUS)
        anonSwitch.setRectLength(RECTANGLE_LENGTH)
        anonSwitch.setRectWidth(RECTANGLE_WIDTH)

        // This switch is inverted relative to anon: on means not anonymous. Example: with anon
        // true the switch starts off, and tapping it on (state 1) sends updateAnon(false).
        if (localUser.anon) {
            anonSwitch.toggleOff()
        } else {
            anonSwitch.toggleOn()
        }
        anonSwitch.setOnClickListener { view: View? ->
            anonSwitch.toggle()
            val state = anonSwitch.state
            if (state == 1) {
                Analytics.logEvent("ANON_TOGGLE_OFF")
                updateAnon(false)
            } else {
                Analytics.logEvent("ANON_TOGGLE_ON")
                updateAnon(true)
            }
        }
        anonSwitch.prepare()

        privacySettings.visibility = View.VISIBLE
        // The radio buttons are set from localUser.isOnlyMeUser before any click can occur.
        setButtonAppearance()

        // The loyalty toggle is configured only when the loyalty_status feature is enabled.
        // Otherwise its section keeps the visibility the layout gives it.
        if (FeatureManager.checkEnabled("loyalty_status")) {
            hideLoyaltySettings.visibility = View.VISIBLE

            val toggleView = findViewById<ToggleView>(R.id.hide_loyalty_switch)

            toggleView.setDuration(ANIMATION_DURATION.toLong())

            toggleView.setCircleOnColor(toggleView.context.getAttrColor(R.attr.toggleCircleOn))
            toggleView.setCircleOffColor(toggleView.context.getAttrColor(R.attr.toggleCircleOff))
            toggleView.setRectOffColor(toggleView.context.getAttrColor(R.attr.toggleBackgroundOff))
            toggleView.setRectOnColor(toggleView.context.getAttrColor(R.attr.toggleBackgroundOn))

            toggleView.setRadius(RADIUS)
            toggleView.setRectLength(RECTANGLE_LENGTH)
            toggleView.setRectWidth(RECTANGLE_WIDTH)

            // The switch starts on when hideLoyaltyStatus is false and off when it is true.
            if (!localUser.hideLoyaltyStatus) {
                toggleView.toggleOn()
            } else {
                toggleView.toggleOff()
            }
            toggleView.setOnClickListener { view: View? ->
                toggleView.toggle()
                val isVisible = toggleView.state != 1

                if (isVisible) {
                    Analytics.logEvent("LOYALTY_FRAMES_TOGGLE_ON")
                } else {
                    Analytics.logEvent("LOYALTY_FRAMES_TOGGLE_OFF")
                }

                updateLoyaltyFramesStatus(isVisible)
            }
            toggleView.prepare()
        }

        // The privacy labels keep their layout text unless the privacy_only_me feature is enabled
        // and the matching parameter is non-empty.
        val privacyTitle = findViewById<TextView>(R.id.privacy_title)
        val publicTitle = findViewById<TextView>(R.id.public_title)
        val onlyMeTitle = findViewById<TextView>(R.id.only_me_title)
        val onlyMeDescription = findViewById<TextView>(R.id.only_me_description)

        val feature = FeatureManager.getFeature("privacy_only_me")
        if (feature.enabled) {
            if (feature.getStringParam("privacy_title").isNotEmpty()) {
                privacyTitle.text = feature.getStringParam("privacy_title")
            }

            if (feature.getStringParam("public_title").isNotEmpty()) {
                publicTitle.text = feature.getStringParam("public_title")
            }

            if (feature.getStringParam("only_me_title").isNotEmpty()) {
                onlyMeTitle.text = feature.getStringParam("only_me_title")
            }

            if (feature.getStringParam("only_me_description").isNotEmpty()) {
                onlyMeDescription.text = feature.getStringParam("only_me_description")
            }
        }
    }

    /**
     * Closes the screen for the toolbar home item and passes every other item to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        saveButton.onPause()
    }

    /**
     * Entry point for radio clicks. Only a button that ends up checked starts a privacy change.
     * setButtonAppearance then resets both radios to localUser's saved setting, so the visible
     * choice changes only after the server reply updates localUser.
     */
    fun onPrivacyButtonClicked(view: View) {
        val checked = (view as RadioButton).isChecked
        when (view.getId()) {
            R.id.public_button -> if (checked) {
                updatePrivacy("public")
            }
            R.id.only_me_button -> if (checked) {
                updatePrivacy("onlyMe")
            }
        }
        setButtonAppearance()
    }

    /**
     * Reloads the cached user every time the screen returns, since EditProfile may have changed
     * it. If an only-me change is pending, the user is not yet only-me and now has a non-blank
     * username, the confirm dialog is shown again. Example: a user picks only-me with no username,
     * sets "a1" in EditProfile and returns, and the dialog appears.
     */
    override fun onResume() {
        super.onResume()
        val user = UserManager.localUser()
        if(user == null){
            AppManager.goToAppropriateScreen(this)
            return
        }
        localUser = user
        if (newSetting == "onlyMe" && !localUser.isOnlyMeUser && !StringUtils.isBlank(localUser.username)) {
            showConfirmPrivacyChange(newSetting)
        }
        setButtonAppearance()
        saveButton.removeLoad(shouldActivateButton())
    }

    /**
     * Mirrors localUser.isOnlyMeUser onto the two radio buttons, checking one and unchecking the
     * other. It reads only the stored user, never newSetting.
     */
    fun setButtonAppearance() {
        if (localUser.isOnlyMeUser) {
            publicButton.isChecked = false
            onlyMeButton.isChecked = true
        } else {
            publicButton.isChecked = true
            onlyMeButton.isChecked = false
        }
    }
}
