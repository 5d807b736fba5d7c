/*
 * Drives the app's start, sign-in, sign-up and profile flows on Robolectric through its real
 * activities, against a backend that AppRun.freshBackend starts anew before each test. Each test
 * starts an activity with AppRun.start, taps views, and calls AppRun.settle so looper work and
 * network callbacks finish before anything is asserted. It then uses next to start whatever
 * activity the app launched and to check its exact class. Account state is read from
 * UserManager.localUser(), which the @Before step clears, so every test begins signed out.
 */
package com.brinetia.brinetia

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.avatars.AvatarActivity
import com.brinetia.brinetia.deeplink.DeepLinkManager
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.login.SignupWallSheet
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.profile.EditProfile
import com.brinetia.brinetia.profile.Profile
import com.brinetia.brinetia.profile.UserListActivity
import com.brinetia.brinetia.profile.create.BirthdayGenderActivity
import com.brinetia.brinetia.profile.create.CreateProfileActivity
import com.brinetia.brinetia.profile.create.LinkAccountsActivity
import com.brinetia.brinetia.profile.create.OverlayActivity
import com.brinetia.brinetia.profile.create.SignupUser
import com.brinetia.brinetia.profile.create.dialogs.UsernameRequestDialog
import com.brinetia.brinetia.profile.create.walkthrough.WalkthroughActivity
import com.brinetia.brinetia.timeplay.TimeTrackingKt
import com.brinetia.brinetia.user.UserManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

/**
 * Start and account jobs through the app's own screens, against the backend stand-in.
 * A phone-sized screen, so the avatar carousel centres a real avatar as on a device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h800dp")
class AccountJobsTest {
    /**
     * A getter rather than a stored value, so each use returns the Robolectric application of the
     * test that is running now, not one kept from an earlier test.
     */
    private val ctx get() = AppRun.context()
    /**
     * URL returned by freshBackend; the tests append paths to it to build deep links and avatar
     * URLs that the running backend serves.
     */
    private lateinit var base: String

    /**
     * Runs before every test; changes a test makes to the backend's seed data, such as
     * blocked_countries, do not carry into the next test.
     */
    @Before
    fun signedOut() {
        // Stops any backend still running before starting a new one, so users and counters begin
        // from the seed data.
        base = AppRun.freshBackend()
        // The app keeps its user in memory across the tests of one run; each job starts signed out.
        UserManager.unsaveLocalUser()
    }

    /**
     * AppRun.follow takes the intent started last (application level first, then the activity) and
     * starts it. If nothing was started, it returns from itself, so the class check fails unless
     * from already has the wanted type.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T = type.cast(AppRun.follow(from).also {
        assertEquals(type, it.javaClass)
    })!!

    /**
     * loginWithUsername finishes through network callbacks, so settle must run before the username
     * check, or localUser() would still be null.
     */
    private fun signIn(name: String, password: String) {
        UserManager.loginWithUsername(ctx, name, password, BrinetiaCallback(ctx))
        AppRun.settle()
        assertEquals(name, UserManager.localUser()?.username)
    }

    /**
     * Signs up a guest with the birthday as y/m/d fields and gender code 3, and checks that the
     * stored user carries the guest flag.
     */
    private fun signUpGuest() {
        val guest = SignupUser().apply { bday = JSONObject("{\"y\":2001,\"m\":2,\"d\":9}"); gender = 3 }
        UserManager.signupAsGuest(ctx, guest, BrinetiaCallback(ctx))
        AppRun.settle()
        assertTrue(UserManager.localUser()!!.isGuest)
    }

    /**
     * The app's input fields are containers whose EditText has the id input, so the container is
     * found first and the text field inside it second.
     */
    private fun field(a: Activity, container: Int): EditText = a.findViewById<View>(container).findViewById(R.id.input)

    /**
     * Settles after the click so any request or activity start the handler queues has finished
     * before the caller asserts.
     */
    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        AppRun.settle()
    }

    /**
     * Starts the manifest's launcher activity and requires that the activity it forwards to is
     * SplashActivity.
     */
    private fun splash() = next(AppRun.start(AppRun.launcherIntent()), SplashActivity::class.java)

    /**
     * Sends the URI as ACTION_VIEW data to LaunchActivity by explicit component, as a tapped link
     * would arrive.
     */
    private fun launch(uri: String) = AppRun.start(Intent(Intent.ACTION_VIEW, Uri.parse(uri), ctx, LaunchActivity::class.java))

    @Test
    fun launcherSendsANewUserToTheSignInChoice() {
        assertTrue(AppRun.visibleTexts(splash()).contains(ctx.getString(R.string.brinetia_description)))
    }

    @Test
    fun aPreinstalledAppWalksANewUserThroughItsPagesToTheSignInChoice() {
        // FLAG_SYSTEM marks the app as preinstalled; with it set, the launcher opens
        // WalkthroughActivity instead of SplashActivity.
        ctx.applicationInfo.flags = ctx.applicationInfo.flags or ApplicationInfo.FLAG_SYSTEM
        var page = next(AppRun.start(AppRun.launcherIntent()), WalkthroughActivity::class.java)
        // Each pass checks one page's text, taps rightClick and follows to a new
        // WalkthroughActivity; after the two taps the third page is showing.
        for (text in listOf("Play the games you love", "Earn units as you play")) {
            assertTrue(AppRun.visibleTexts(page).contains(text))
            AppRun.touch(page.findViewById(R.id.rightClick))
            page = next(page, WalkthroughActivity::class.java)
        }
        assertTrue(AppRun.visibleTexts(page).contains("Trade units for rewards"))
        // seen once: the next launch goes straight to the sign-in choice
        AppRun.start(AppRun.launcherIntent()).let { next(it, SplashActivity::class.java) }
    }

    @Test
    fun usernameLoginThenTheLauncherRoutesPastTheOverlayStep() {
        val splash = splash()
        click(splash, R.id.login_button)
        val login = next(splash, LoginActivity::class.java)
        field(login, R.id.username_input).setText("ava_plays")
        field(login, R.id.password_input).setText("wrongpass")
        // The wrong password must leave no local user, which proves the failed attempt stored
        // nothing.
        click(login, R.id.continue_button)
        assertNull(UserManager.localUser())
        field(login, R.id.password_input).setText("avapass1")
        click(login, R.id.continue_button)
        assertEquals("p_ava", UserManager.localUser()?.uid)
        // The sign-in ends on OverlayActivity because the overlay permission has not been granted
        // yet in this test.
        next(login, OverlayActivity::class.java)

        // With overlays allowed, the launcher should skip the overlay step; the check only rules
        // out the start and overlay screens, not a particular destination.
        ShadowSettings.setCanDrawOverlays(true)
        val after = AppRun.follow(AppRun.start(AppRun.launcherIntent()))
        assertFalse(after is OverlayActivity || after is SplashActivity || after is LaunchActivity)
    }

    @Test
    fun afterThreeWrongPasswordsTheLoginGoesThroughACaptchaAndForgotPasswordOpensItsPage() {
        val login = AppRun.start(Intent(ctx, LoginActivity::class.java))
        field(login, R.id.username_input).setText("ava_plays")
        // Three failed attempts with the same username push the backend past its failure limit
        // before the correct password is sent.
        for (i in 1..3) {
            field(login, R.id.password_input).setText("wrongpass")
            click(login, R.id.continue_button)
        }
        field(login, R.id.password_input).setText("avapass1")
        click(login, R.id.continue_button)
        // A second settle leaves room for the captcha round trip that follows the sign-in request.
        AppRun.settle()
        // past three failures the stand-in signs in only with a captcha token
        assertEquals("p_ava", UserManager.localUser()?.uid)

        click(login, R.id.forgot_password)
        // The forgot-password link starts an intent whose data is the class's FORGOT_PASSWORD_URL,
        // read back from the activity's shadow.
        assertEquals(LoginActivity.FORGOT_PASSWORD_URL, shadowOf(login).nextStartedActivity.dataString)
    }

    @Test
    fun emailValidationLinkKeepsTheServersVerdictForTheNextScreen() {
        // The token is not one the backend issued, so its verdict is "error". LaunchActivity
        // stores that verdict in prefs before it forwards to SplashActivity.
        val launcher = launch(base + "validate?token=not-a-token")
        assertEquals("error", PrefUtils.getFromPrefs(DeepLinkManager.EMAIL_VALIDATION_RESULT, null))
        next(launcher, SplashActivity::class.java)
    }

    @Test
    fun oneLinkAndShortcutLaunchesOpenMainWithTheGame() {
        // LaunchActivity's shadow shows the intent it forwarded: MainActivity, with the
        // game_details query value copied into the pid extra.
        val link = shadowOf(launch("https://brinetia.onelink.me/ZGRQ?game_details=com.example.gemcascade")).nextStartedActivity
        assertEquals(MainActivity::class.java.name, link.component?.className)
        assertEquals("com.example.gemcascade", link.getStringExtra("pid"))
        val newsletter = shadowOf(launch("https://brinetia.onelink.me/ZGRQ?newsletter=true")).nextStartedActivity
        assertTrue(newsletter.getBooleanExtra("newsletter_extra", false))

        // Signs in first because the shortcut intent names p_ben as its user.
        signIn("ben_builds", "benpass1")
        val shortcut = AppRun.start(TimeTrackingKt.getGameLaunchIntent(ctx, "com.example.castlewars", "from_shortcut", "p_ben"))
        // The forwarded intent is started from the application rather than the activity, so the
        // application's shadow is the one read.
        val game = shadowOf(shortcut.application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, game.component?.className)
        assertTrue(game.getBooleanExtra(TimeTrackingKt.LAUNCH_GAME, false))
    }

    @Test
    fun usernameSignupFormRefusesATakenName() {
        val signup = AppRun.start(Intent(ctx, SignupActivity::class.java))
        field(signup, R.id.username_input).setText("ava_plays")
        field(signup, R.id.password_input).setText("secret12")
        field(signup, R.id.email_input).setText("newbie@example.com")
        click(signup, R.id.continue_button)
        // The taken name comes back as an error on the username field, and no activity is started.
        assertEquals("That username is taken.", field(signup, R.id.username_input).error)
        field(signup, R.id.username_input).setText("new_player")
        click(signup, R.id.continue_button)
        // After a free name is entered, the form hands the filled SignupUser to
        // BirthdayGenderActivity as a parcelable extra.
        val user = next(signup, BirthdayGenderActivity::class.java).intent.getParcelableExtra<SignupUser>(SignupActivity.SIGNUP_USER)
        assertEquals("new_player", user?.username)
    }

    @Test
    fun guestSignupPassesBirthdayAndAvatarSteps() {
        val splash = splash()
        click(splash, R.id.guest_button)
        val birthday = next(splash, BirthdayGenderActivity::class.java)
        val date = birthday.findViewById<View>(R.id.birthday_input).findViewById<TextView>(R.id.input)
        // Touching the date field opens the wheel picker dialog, which the next line fetches as
        // the latest dialog shown.
        AppRun.touch(date)
        // the user turns the year wheel two rows back and keeps the date in the middle box
        val picker = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        val wheels = listOf(R.id.day_scroll, R.id.month_scroll, R.id.year_scroll).map { picker.findViewById<RecyclerView>(it) }
        // Scrolls the year wheel up by twice the height of the middle box, which is two rows.
        wheels[2].smoothScrollBy(0, -2 * picker.findViewById<View>(R.id.middle_box).height)
        AppRun.settle()
        // For each wheel, picks the laid-out row whose vertical centre lies nearest the wheel's
        // centre. For example, with a wheel 300 high, a row at top 120 and height 60 has its
        // centre at 150, a distance of 0.
        val middle = wheels.map { w -> (0 until w.childCount).map { w.getChildAt(it) }
            .minBy { Math.abs(it.top + it.height / 2 - w.height / 2) }.findViewById<TextView>(R.id.date_number).text }
        picker.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        AppRun.settle()
        // The field shows the picked day and month, then a comma and the year, in wheel order.
        assertEquals("${middle[0]} ${middle[1]}, ${middle[2]}", date.text.toString())
        birthday.setGender(2)
        click(birthday, R.id.continue_button)
        // Continue on the birthday step already creates the guest account, before the avatar step.
        assertTrue(UserManager.localUser()!!.isGuest)
        assertEquals(middle[2].toString().toInt(), UserManager.localUser()!!.bday.getInt("y"))
        val create = next(birthday, CreateProfileActivity::class.java)
        click(create, R.id.continue_button)
        // Continue without choosing keeps the avatar the carousel centres, whose URL ends in
        // fox.png.
        assertTrue(UserManager.localUser()!!.avatarUrl.endsWith("fox.png"))
        next(create, OverlayActivity::class.java)
    }

    @Test
    fun facebookSignupAsksTheBirthdayThenCreatesTheAccount() {
        val splash = splash()
        click(splash, R.id.facebook_button)
        val birthday = next(splash, BirthdayGenderActivity::class.java)
        // The Facebook route asks for the username on the birthday screen, and continue creates
        // the account with it.
        field(birthday, R.id.username_input).setText("fb_newbie")
        birthday.setDate(3, 0, 1999)
        birthday.setGender(1)
        click(birthday, R.id.continue_button)
        assertEquals("fb_newbie", UserManager.localUser()?.username)
        next(birthday, CreateProfileActivity::class.java)
    }

    @Test
    fun aSignupFromABlockedCountryIsToldTheAppIsUnavailable() {
        val data = AppRun.backend("data") as JSONObject
        // Blocks the country the backend reports, then turns on geolocation_ux with its
        // unavailable dialog. org.json accepts the unquoted keys in that literal.
        data.put("blocked_countries", JSONArray(listOf(data.getString("country"))))
        data.getJSONObject("signup_features").put("geolocation_ux", JSONObject("{is_enabled:true,params:{unavailable_dialog:true}}"))
        val splash = splash()
        click(splash, R.id.facebook_button)
        // The dialog texts are also the failure message, so a failing run shows what was shown
        // instead.
        assertTrue(AppRun.dialogTexts().toString(), AppRun.dialogTexts().toString().contains("The app is not available in your country."))
        // The refusal starts no activity from the splash screen.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun googleSignInOfNewAccountGoesToSignupAndLinksToAnExistingOne() {
        val splash = splash()
        click(splash, R.id.google_button)
        // The Google button starts an activity for a result. The test starts that intent itself
        // and hands its result code and intent back to the splash screen, as the system would.
        val request = shadowOf(splash).nextStartedActivityForResult
        val hub = AppRun.start(request.intent)
        shadowOf(splash).receiveResult(request.intent, shadowOf(hub).resultCode, shadowOf(hub).resultIntent)
        AppRun.settle()
        next(splash, BirthdayGenderActivity::class.java)
        // The sign-up type is kept in prefs so later screens can tell a Google sign-up from the
        // other kinds.
        assertEquals(SignupActivity.SIGNUP_GOOGLE, PrefUtils.getFromPrefs(SplashActivity.SIGNUP_TYPE, null))

        val link = AppRun.start(Intent(ctx, LinkAccountsActivity::class.java)
            .putExtra("google_email_extra", "ava@example.com")
            .putExtra("google_token_extra", PrefUtils.getFromPrefs(SplashActivity.SIGNUP_TOKEN, null)))
        field(link, R.id.password_input).setText("avapass1")
        click(link, R.id.continue_button)
        assertEquals("p_ava", UserManager.localUser()?.uid)
    }

    @Test
    fun profileShowsTheUserAndTheFollowersList() {
        signIn("ava_plays", "avapass1")
        val profile = AppRun.start(Intent(ctx, Profile::class.java))
        // The profile screen shows the username in capitals, the bio and the edit button.
        assertTrue(AppRun.visibleTexts(profile).containsAll(listOf("AVA_PLAYS", "Puzzle fan", "EDIT PROFILE")))
        click(profile, R.id.follower_click)
        val followers = AppRun.visibleTexts(next(profile, UserListActivity::class.java))
        assertTrue(followers.containsAll(listOf("cleo_racer", "ben_builds")))
    }

    @Test
    fun followFromTheFollowersList() {
        signIn("ava_plays", "avapass1")
        // isFollowing set to false asks for the followers of p_ava rather than the accounts it
        // follows.
        val list = AppRun.start(Intent(ctx, UserListActivity::class.java).putExtra("uid", "p_ava").putExtra("isFollowing", false))
        val rows = list.findViewById<RecyclerView>(R.id.user_list)
        // Searches only the rows the RecyclerView has laid out, and first throws if cleo_racer is
        // not among them.
        val cleo = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.list_username).text == "cleo_racer" }
        cleo.findViewById<View>(R.id.follow_button).performClick()
        AppRun.settle()
        // The count includes every row already showing the following label, so the expected total
        // depends on the seed data as well as on this tap.
        assertTrue(AppRun.visibleTexts(list).count { it == ctx.getString(R.string.follow_button_following) } == 2)
    }

    @Test
    fun editProfileSavesTheBioWithoutEmojiThatAreNotTheApps() {
        signIn("ava_plays", "avapass1")
        val edit = AppRun.start(Intent(ctx, EditProfile::class.java))
        // The bio ends with a surrogate-pair emoji that is not one of the app's; saving drops it
        // together with the space before it.
        edit.findViewById<EditText>(R.id.bio_edit_field).setText("Gem hunter \uD83C\uDFCE")
        click(edit, R.id.save_tick)
        assertEquals("Gem hunter", UserManager.localUser()?.desc)
    }

    @Test
    fun avatarChooserSavesThePreselectedAvatar() {
        signIn("ben_builds", "benpass1")
        // TO_AVATAR preselects the owl avatar, so continue saves it with no choice made on screen
        // and then finishes the chooser.
        val chooser = AppRun.start(Intent(ctx, AvatarActivity::class.java).putExtra(AvatarActivity.TO_AVATAR, base + "img/avatar/owl.png"))
        click(chooser, R.id.continue_button)
        assertEquals(base + "img/avatar/owl.png", UserManager.localUser()?.avatarUrl)
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun signupWallTurnsAGuestIntoAnAccount() {
        signUpGuest()
        val profile = AppRun.start(Intent(ctx, Profile::class.java)) as BrinetiaActivity
        var passed = false
        // The lambda should run only once the guest has become a full account.
        UserManager.promptSignupWall(profile, "GUEST_CONVERT") { passed = true }
        AppRun.settle()
        // single fails if no sheet or more than one sheet was added.
        val sheet = profile.supportFragmentManager.fragments.filterIsInstance<SignupWallSheet>().single()
        sheet.requireView().findViewById<View>(R.id.facebookButton).performClick()
        AppRun.settle()
        assertFalse(UserManager.localUser()!!.isGuest)
        assertTrue(passed)
    }

    @Test
    fun usernameRequestNamesAGuest() {
        signUpGuest()
        // Past the avatar step the guest's profile is complete without a name; the main screen asks for one.
        UserManager.saveLocalUser(UserManager.localUser()!!.apply { avatarUrl = "${base}img/avatar/owl.png" })
        // Grants overlay and usage access and marks the tutorial as finished, so MainActivity
        // stays and can show its username request.
        AppRun.grantMainScreenAccess()
        AppRun.start(Intent(ctx, MainActivity::class.java))
        assertTrue(UsernameRequestDialog.dialogShowing)
        // Picks the one showing dialog that has a text input, passing over other dialogs
        // MainActivity may have shown.
        val dialog = ShadowDialog.getShownDialogs().single { it.isShowing && it.findViewById<View>(R.id.input) != null }
        dialog.findViewById<EditText>(R.id.input).setText("named_guest")
        dialog.findViewById<View>(R.id.positive).performClick()
        AppRun.settle()
        assertEquals("named_guest", UserManager.localUser()?.username)
    }

    @Test
    fun overlayStepOpensTheSystemSetting() {
        signIn("ben_builds", "benpass1")
        val overlay = AppRun.start(Intent(ctx, OverlayActivity::class.java))
        click(overlay, R.id.continue_button)
        // Continue hands the user to the system's overlay permission screen rather than to another
        // app screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(overlay).nextStartedActivity?.action)
    }
}
