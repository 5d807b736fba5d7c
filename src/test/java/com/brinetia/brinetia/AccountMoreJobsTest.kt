/*
 * Further Robolectric tests of start and account jobs, each beginning with ben_builds signed in
 * against a fresh backend. They cover the Korean terms step of sign-up, the auto-clicker scan,
 * game fetching, analytics delivery, pinned shortcuts, the email change dialog, the root check and
 * the permissions sheet. Many tests call managers directly rather than tapping screens, then
 * settle the main looper so callbacks and network replies land before the assertions. Tests that
 * check traffic read the backend's recorded requests as one string and search it for a marker.
 */
package com.brinetia.brinetia

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ShortcutManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.fontviews.BrinetiaCheckbox
import com.brinetia.brinetia.fraud.AutoClickerManager
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.mars.MarsRoverManager
import com.brinetia.brinetia.signup.permissions.PermissionsBottomSheet
import com.brinetia.brinetia.profile.Profile
import com.brinetia.brinetia.profile.VerifyEmailDialog
import com.brinetia.brinetia.profile.create.BirthdayGenderActivity
import com.brinetia.brinetia.profile.create.CreateProfileActivity
import com.brinetia.brinetia.receivers.AlarmReceiver
import com.brinetia.brinetia.shortcuts.GameShortcutManager
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** More start and account jobs, signed in as ben_builds. */
@RunWith(RobolectricTestRunner::class)
class AccountMoreJobsTest {
    private val ctx get() = AppRun.context()
    private lateinit var base: String

    /**
     * Signs in by username and settles before checking, because the login completes through
     * network callbacks.
     */
    @Before
    fun signIn() {
        base = AppRun.freshBackend()
        UserManager.unsaveLocalUser()
        UserManager.loginWithUsername(ctx, "ben_builds", "benpass1", BrinetiaCallback(ctx))
        AppRun.settle()
        assertEquals("ben_builds", UserManager.localUser()?.username)
    }

    /**
     * The backend's recorded requests as one string, so a test can search it for an event name or
     * route.
     */
    private fun backendLog() = stubs.backend.Backend.recorded().toString()

    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        AppRun.settle()
    }

    private fun <T : Activity> next(from: Activity, type: Class<T>): T = type.cast(AppRun.follow(from).also {
        assertEquals(type, it.javaClass)
    })!!

    @Test
    fun koreanSignupAgreesToTheTermsInTheWizardThenCreatesTheAccount() {
        (AppRun.backend("data") as JSONObject).put("country", "KR")
        // The @Before step signed ben in; this sign-up needs a signed-out start.
        UserManager.unsaveLocalUser()
        val splash = next(AppRun.start(AppRun.launcherIntent()), SplashActivity::class.java)
        click(splash, R.id.facebook_button)
        val birthday = next(splash, BirthdayGenderActivity::class.java)
        birthday.findViewById<View>(R.id.username_input).findViewById<EditText>(R.id.input).setText("kr_newbie")
        birthday.setDate(3, 0, 1999)
        birthday.setGender(1)
        click(birthday, R.id.continue_button)
        // For this country, continue on the birthday step creates no account yet; creation waits
        // for the terms to be accepted.
        assertEquals(null, UserManager.localUser())
        val wizard = next(birthday, CreateProfileActivity::class.java)
        val agreeAll = wizard.findViewById<BrinetiaCheckbox>(R.id.korean_terms_agree_all_checkbox)
        val agree = agreeAll.findViewById<View>(R.id.brinetia_checkbox_clickable)
        val go = wizard.findViewById<View>(R.id.korean_terms_continue_button)
        // "I agree to all" starts ticked; unticked, the continue button takes no tap
        agree.performClick()
        assertFalse(agreeAll.state)
        AppRun.touch(go)
        assertEquals(null, UserManager.localUser())
        agree.performClick()
        AppRun.touch(go)
        // Once the terms are accepted, the account is created with the name from the birthday step
        // and with its consent flag set.
        assertEquals("kr_newbie", UserManager.localUser()?.username)
        assertTrue(UserManager.localUser()!!.consentToTerms)
    }

    /**
     * Registers the package with Robolectric's package manager so that the scan finds it
     * installed.
     */
    private fun install(pid: String) = shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
        packageName = pid
        applicationInfo = ApplicationInfo().apply { packageName = pid }
    })

    @Test
    fun autoClickerScanGivesAStrikeThenBlocksOnASecondClicker() {
        val found = mutableListOf<Int>()
        install("com.example.autoclicker")
        // Calls with an empty package name are ignored, so found records only the strikes reported
        // for a detected package.
        AutoClickerManager(ctx, UserManager.localUser()!!).checkAutoClickers { pid, strikes -> if (pid.isNotEmpty()) found += strikes }
        AppRun.settle()
        shadowOf(ctx.packageManager).deletePackage("com.example.autoclicker")
        install("com.example.tapbot")
        AutoClickerManager(ctx, UserManager.localUser()!!).checkAutoClickers { pid, strikes -> if (pid.isNotEmpty()) found += strikes }
        AppRun.settle()
        // The first clicker gives strike 1, and a second clicker found in a later scan gives
        // strike 2 and blocks the user.
        assertEquals(listOf(1, 2), found)
        assertTrue(UserManager.localUser()!!.blocked)
    }

    @Test
    fun anUnsignedCopyIsGivenNoGames() {
        val answers = mutableListOf<List<*>?>()
        GameManager.getInstance().fetchGamesBackground(object : BrinetiaCallback(ctx) {
            override fun onSuccess(result: ArrayList<*>?) { answers += result }
        })
        AppRun.settle()
        // Requires exactly one successful callback, and that its list is empty.
        assertEquals(listOf(emptyList<Any>()), answers)
    }

    @Test
    fun analyticsEventsReachTheFirehoseRoute() {
        Analytics.logEvent("COREC_PROBE", Bundle().apply { putString("k", "v") })
        AppRun.settle()
        // Delivers the alarm directly with the FIREHOSE_ANALYTICS type, which sends the logged
        // events; the backend log must then contain the event name.
        AlarmReceiver().onReceive(ctx, Intent(ctx, AlarmReceiver::class.java).putExtra(AlarmReceiver.ALARM_TYPE_ARG, AlarmReceiver.FIREHOSE_ANALYTICS))
        AppRun.settle()
        assertTrue(backendLog(), backendLog().contains("COREC_PROBE"))
    }

    @Test
    fun gameShortcutIsPinnedWithTheGameLaunchIntent() {
        FeatureManager.setFeatures(JSONObject("{\"pinned_shortcut\":{\"is_enabled\":true,\"params\":{}}}"))
        // The feature is set and then applied, so getFeature returns the pinned_shortcut entry the
        // manager needs.
        FeatureManager.updateFeatures()
        val game = Game(JSONObject("{\"packageNumber\":\"com.example.skyracer\",\"title\":\"Sky Racer\",\"imgURL\":\"${base}img/skyracer.png\"}"))
        val details = AppRun.start(Intent(ctx, Profile::class.java))
        GameShortcutManager(details, FeatureManager.getFeature("pinned_shortcut")).createShortcut(game)
        AppRun.settle()
        AppRun.settle()
        val pinned = ctx.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        // The shortcut id is the package name followed by ~sc0.
        assertEquals("com.example.skyracer~sc0", pinned.id)
        // The pinned intent opens LaunchActivity with the package in pid, the same route a link
        // with game_details takes.
        assertEquals(LaunchActivity::class.java.name, pinned.intent?.component?.className)
        assertEquals("com.example.skyracer", pinned.intent?.getStringExtra("pid"))
    }

    @Test
    fun verifyEmailDialogChangesTheAddressToValidate() {
        var sentTo: String? = null
        // The dialog starts with the user's current email; the lambda receives the address the
        // dialog sends to.
        val dialog = VerifyEmailDialog(AppRun.start(Intent(ctx, Profile::class.java)), UserManager.localUser()!!.email, false, { sentTo = it })
        dialog.show()
        dialog.view!!.findViewById<EditText>(R.id.input).setText("ben.new@example.com")
        dialog.view!!.findViewById<View>(R.id.positive).performClick()
        AppRun.settle()
        assertEquals("ben.new@example.com", sentTo)
        assertEquals("ben.new@example.com", UserManager.localUser()?.email)
        // Changing the address also marks the local user as needing validation again.
        assertTrue(UserManager.localUser()!!.needsEmailValidation)
    }

    @Test
    fun rootCheckReportsItsResultAndTheDeviceCountsAsNotRooted() {
        MarsRoverManager.checkForRoot(ctx)
        AppRun.settle()
        AppRun.settle()
        // The check reports to the mars route and stores the time of the check in prefs.
        assertTrue(backendLog(), backendLog().contains("\"route\":\"mars\""))
        assertTrue(PrefUtils.getLong(MarsRoverManager.LAST_ROOT_CHECK_TIME) > 0)
        assertFalse(MarsRoverManager.isDeviceRooted())
    }

    @Test
    fun permissionsSheetLeadsThroughOverlayThenUsageAccessSettings() {
        val host = AppRun.start(Intent(ctx, Profile::class.java)) as BrinetiaActivity
        val game = Game(JSONObject("{\"packageNumber\":\"com.example.skyracer\",\"title\":\"Sky Racer\"}"))
        // The game has no image URL; an empty string is passed as the second argument and a fresh
        // WebView as the third.
        val sheet = PermissionsBottomSheet(game, "", WebView(host)).also { it.show(host) }
        AppRun.settle()
        sheet.requireView().findViewById<View>(R.id.overlayToggle).performClick()
        // With overlays not yet allowed, the overlay toggle opens the system overlay settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(host.application).nextStartedActivity?.action)
        ShadowSettings.setCanDrawOverlays(true)
        // Calls onResume by hand so the sheet re-reads the now granted overlay permission before
        // the usage toggle is tapped.
        sheet.onResume()
        sheet.requireView().findViewById<View>(R.id.usageToggle).performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(host.application).nextStartedActivity?.action)
    }
}
