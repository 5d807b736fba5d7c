/*
 * Shows a screen asking for permission to draw over other apps, and moves on to AppManager's next
 * screen once PermissionsManager reports the permission granted, both in onCreate and in each
 * onResume. onCreate starts OverlayService and may rebuild a segmented progress bar from two saved
 * preference values, which it then deletes. It also wires a three-animator switch drawable and
 * makes the continue button open the system overlay settings page. On Android O and O_MR1 the
 * button also registers an AppOpsManager listener whose delayedOn flag and overlayAcceptTimestamp
 * drive onResume's loading state and the companion's ten-minute checks.
 */
package com.brinetia.brinetia.profile.create

import android.animation.AnimatorSet
import android.app.AppOpsManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.imageutils.DiscreteProgressBar
import com.brinetia.brinetia.imageutils.MistSwitch
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.more.WebActivity
import com.brinetia.brinetia.services.OverlayService
import com.brinetia.brinetia.signup.permissions.PermissionsManager
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.ErrorResponses
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.pressableviews.PressableButton

class OverlayActivity : BrinetiaActivity() {
    /**
     * Flipped on every matching op change, so it alternates: the first change sets it true and may
     * navigate, the next sets it false and does nothing.
     */
    var delayedOn = false
    private val handler = Handler()
    private var progressBar: DiscreteProgressBar? = null
    /**
     * Built only at the end of onCreate, so it stays null when onCreate returns early, and the
     * safe calls in onPause and onResume then do nothing.
     */
    private var switcher: AnimatorSet? = null
    private var button: PressableButton? = null
    /**
     * Kept so a repeated click can stop the previous listener before registering a new one, and so
     * onDestroy can unregister it.
     */
    private var opListener: AppOpsManager.OnOpChangedListener? = null

    /**
     * Removing both keys means a saved progress state is shown for only one creation of this
     * screen.
     */
    private fun cleanUpPrefs() {
        PrefUtils.removeFromPrefs(OVERLAY_RESUME_PROGRESS_COUNT)
        PrefUtils.removeFromPrefs(OVERLAY_RESUME_PROGRESS_CURRENT)
    }

    private fun redirect() {
        AppManager.goToAppropriateScreen(this)
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
    }

    /**
     * Plays the mirror image of the slide used by redirect, so going back looks like moving
     * backwards.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usage)
        ScreenUtils.setDarkStatusBar(this)

        // Checked after setContentView; when the permission is already granted the rest of the
        // setup, including the service start, is skipped.
        if (PermissionsManager.isOverlayAllowed(this)) {
            AppManager.goToAppropriateScreen(this)
            return
        }

        startService(Intent(this, OverlayService::class.java))

        // Both values are read before cleanUpPrefs deletes them.
        val segments = PrefUtils.getInt(OVERLAY_RESUME_PROGRESS_COUNT)
        val currentSegment = PrefUtils.getInt(OVERLAY_RESUME_PROGRESS_CURRENT)

        cleanUpPrefs()

        // The bar is shown only for a partial state: with 4 segments and current 2 it appears with
        // two segments filled, while current 0 or current 4 leaves it hidden.
        if (currentSegment in 1 until segments) {
            val progress = findViewById<ImageView>(R.id.progress_bar)
            // Posting defers the work until after layout, so progress.width is the measured width
            // rather than 0.
            progress.post {
                val darkMode = getAttrColor(R.attr.colorControlNormal)
                val lightMode = getAttrColor(R.attr.colorAccent)
                progressBar = DiscreteProgressBar(darkMode, lightMode, progress.width.toFloat(), 10f, 10f, 0L, segments)
                for (k in 0 until currentSegment) {
                    progressBar?.animateForward()
                }
                progress.setImageDrawable(progressBar)
                progress.visibility = View.VISIBLE
            }
        }

        val switch = findViewById<ImageView>(R.id.usage_switch)
        val mistSwitch = MistSwitch(this)
        switch.setImageDrawable(mistSwitch)

        val circleMove = mistSwitch.circleMove
        // Each animation frame pushes the new value into the drawable and invalidates it so the
        // switch redraws.
        circleMove.addUpdateListener { animation ->
            switch.invalidateDrawable(mistSwitch.setCirclePos((animation.animatedValue as Float)))
        }

        val circleFade = mistSwitch.circleFade
        circleFade.addUpdateListener { animation ->
            switch.invalidateDrawable(mistSwitch.setCircleColor((animation.animatedValue as Int)))
        }

        val backFade = mistSwitch.backFade
        backFade.addUpdateListener { animation ->
            switch.invalidateDrawable(mistSwitch.setBackColor((animation.animatedValue as Int)))
        }

        val topText = findViewById<TextView>(R.id.usage_access)
        topText.text = getString(R.string.overlay_top)

        val title = findViewById<TextView>(R.id.usage_title)
        title.text = getString(R.string.overlay_title)

        val body = findViewById<TextView>(R.id.usage_body)
        body.text = getString(R.string.overlay_body)

        var terms = findViewById<TextView>(R.id.learn_more)
        terms.text = StringHelper.insertColoredString(this, getString(R.string.learn_more), getString(R.string.terms_and_conditions), R.attr.colorAccent, false)
        terms.setOnClickListener {
            val intent = Intent(this, WebActivity::class.java)
                .putExtra(EXTRA_MESSAGE, getString(R.string.terms_url))
            startActivity(intent)
        }

        // Shrink the bottom card on short screens, but never below the minimum height
        if (ScreenUtils.getScreenHeightPixels(this) < ScreenUtils.getPixels(this, maxScreenHeight)) {
            val answers = findViewById<RelativeLayout>(R.id.usage_bottom_card)
            val layoutParams = answers.layoutParams
            // Each pixel of shortfall below the threshold takes a pixel off the card. If getPixels
            // doubled its input, a 1200 px screen gives 232 + 1200 − 1240 = 192, while a 1100 px
            // screen gives 92, which is raised to the 160 minimum.
            layoutParams.height = (ScreenUtils.getPixels(this, maxBoxHeight) + ScreenUtils.getScreenHeightPixels(this) - ScreenUtils.getPixels(this, maxScreenHeight)).coerceAtLeast(ScreenUtils.getPixels(this, minBoxHeight))
            answers.layoutParams = layoutParams
        }

        val accept = findViewById<PressableButton>(R.id.continue_button)
        accept.setMainString(getString(R.string.continue_button))
        accept.setOnClickListener {
            Analytics.logEvent("OVERLAY_CLICK")
            val sdk = Build.VERSION.SDK_INT

            // Below Android M the tap is only logged and no settings page is opened.
            if (sdk < Build.VERSION_CODES.M) return@setOnClickListener
            if (sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1) {
                val manager = getSystemService(APP_OPS_SERVICE) as AppOpsManager
                opListener?.let { manager.stopWatchingMode(it) }
                // Registered before the settings page is opened, so a change made there is seen
                // even while this activity is not in front.
                val listener = AppOpsManager.OnOpChangedListener { op, packageName ->
                    if (packageName == accept.context.packageName && AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW == op) {
                        delayedOn = !delayedOn
                        if (!delayedOn) return@OnOpChangedListener

                        // Navigation happens only while the app is not in the foreground; the
                        // timestamp then starts the ten-minute window used by the companion
                        // checks.
                        if (!AppManager.foreground) {
                            overlayAcceptTimestamp = System.currentTimeMillis()
                            AppManager.goToAppropriateScreen(this, true)
                            overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
                        }
                    }
                }
                opListener = listener
                manager.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, null, listener)
            }

            // A device with no activity for this intent throws ActivityNotFoundException, which is
            // reported through an error dialog instead of crashing.
            try {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
            } catch (e: ActivityNotFoundException) {
                Analytics.logEvent("OVERLAY_OPEN_ERROR")
                BrinetiaErrorDialog.createBrinetiaErrorDialog(this, ErrorResponses.OVERLAY_PERMISSION_ERROR)
            }
        }
        // Stored so onResume can show the loading state on this button.
        button = accept

        switcher = AnimatorSet().apply {
            play(circleMove).with(backFade).with(circleFade)
        }
    }

    override fun onPause() {
        super.onPause()
        switcher?.cancel()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Returning from the settings page lands here, so a granted permission redirects at once;
     * otherwise the switch animation restarts.
     */
    override fun onResume() {
        super.onResume()
        if (PermissionsManager.isOverlayAllowed(this)) {
            redirect()
            return
        }

        switcher?.start()

        if (delayedOn) {
            button?.addLoad()
            button?.showLoad()
        }
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so the system stops calling back into a destroyed
        // activity.
        opListener?.let { (getSystemService(APP_OPS_SERVICE) as AppOpsManager).stopWatchingMode(it) }
        opListener = null
        super.onDestroy()
    }

    companion object {
        /**
         * Intent key under which the terms URL is passed to WebActivity.
         */
        const val EXTRA_MESSAGE = "com.brinetia.brinetia.MoreFragment.EXTRA_MESSAGE"
        /**
         * Preference keys read once in onCreate and then removed.
         */
        const val OVERLAY_RESUME_PROGRESS_COUNT = "Progress bar segments"
        const val OVERLAY_RESUME_PROGRESS_CURRENT = "Progress bar current segment"
        /**
         * Sizes passed through ScreenUtils.getPixels before they are compared with the screen
         * height or used as the card height.
         */
        private const val maxScreenHeight = 620
        private const val minBoxHeight = 80
        private const val maxBoxHeight = 116
        /**
         * Stays 0 until the listener sets it, so timestamp plus ten minutes lies in the past and
         * the time checks below pass.
         */
        var overlayAcceptTimestamp: Long = 0
        const val overlayIgnoreDuration: Long = 10 * 60 * 1000L // 10 minutes

        /**
         * Helper function to determine whether the user should be prompted for the combined
         * permission, or should still be asked for just overlay permissions. If the experiment param
         * is falsey, this check will always return false
         */
        @JvmStatic
        fun shouldRequestCombinedPermission(): Boolean {
            // If the timestamp was set at T, a call on Android O at T+5 min returns false and a
            // call at T+11 min returns true; on other versions the time is not checked.
            if (!FeatureManager.getBooleanFromIntParam("permissions_v2", "combined_permissions"))
                return false

            return Build.VERSION.SDK_INT !in intArrayOf(
                Build.VERSION_CODES.O,
                Build.VERSION_CODES.O_MR1
            ) || overlayAcceptTimestamp + overlayIgnoreDuration < System.currentTimeMillis()
        }

        /**
         * Returns true only when both the combined_permissions and sheet params are off, combined
         * with the same version and ten-minute check as shouldRequestCombinedPermission.
         */
        @JvmStatic
        fun shouldRequestPermission(): Boolean {
            val feature = FeatureManager.getFeature("permissions_v2")
            val canExcludeUsage = feature.getBooleanFromIntParam("combined_permissions")
            val boolSheetParam = feature.getBooleanParam("sheet", false)
            return (!canExcludeUsage && !boolSheetParam && (Build.VERSION.SDK_INT !in intArrayOf(
                Build.VERSION_CODES.O,
                Build.VERSION_CODES.O_MR1
            ) || overlayAcceptTimestamp + overlayIgnoreDuration < System.currentTimeMillis()))
        }
    }
}
