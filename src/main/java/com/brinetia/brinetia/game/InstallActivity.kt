/*
 * Shows installation progress for a Game passed in the intent extra "game", using the animator of
 * a ProgressRingDrawable to drive both a percent label and a linear ProgressBar. The ring
 * animation repeats forever, and each repeat polls PackageInstaller sessions for the game's
 * package and moves the ring toward that session's progress. When no session matches, the package
 * reports as completed and this app is in front, the ring fast-fills to 100% and a later repeat
 * hands off to InstallActivityManager.onInstallComplete. onResume starts the ring and tips, and
 * onPause cancels them and clears autoLaunch, which gates that hand-off. A separate linear
 * animator counts up in the rendering text.
 */
package com.brinetia.brinetia.game

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.brinetia.common.game.TimeTracking
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.imageutils.ProgressRingDrawable
import com.brinetia.brinetia.shortcuts.GameShortcutManager
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.tips.InstallTipsView
import com.brinetia.brinetia.timeplay.TimeHelper
import com.brinetia.brinetia.utils.ScreenUtils

import kotlin.math.roundToInt

class InstallActivity : BrinetiaActivity() {

    companion object {
        private const val progressSize = 57.5f
        private const val progressStroke = 6
        /**
         * Length in ms of one ring cycle, which is also the interval between install-session
         * polls.
         */
        private const val progressTime = 4000
        /**
         * Fine-grained bar maximum; for example, a fraction of 0.42 becomes progress 42000.
         */
        private const val PROGRESS_BAR_MAX = 100000
        private const val ONE_SECOND_IN_MILLIS = 1000L
        /**
         * Used both as the final value and as the duration in ms, so the counter rises by about
         * one per millisecond and reaches 600000 after ten minutes.
         */
        private const val RENDERING_DURATION = 600000
    }

    private lateinit var tipsView: InstallTipsView
    /**
     * Highest fraction from 0 to 1 shown so far, so that displayed progress never moves backward.
     */
    private var percentLoaded = 0f
    private lateinit var game: Game
    private lateinit var percent: ValueAnimator
    private lateinit var progressBar: ProgressBar
    /**
     * Set here and in the full-screen branch of onResume, and cleared in onPause;
     * onInstallComplete runs only while it is true.
     */
    private var autoLaunch = false
    private lateinit var renderingInterpolator: ValueAnimator
    private lateinit var renderingText: TextView

    override fun isThemeLocked(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_install_tips)

        ScreenUtils.setDarkStatusBar(this)

        tipsView = findViewById(R.id.tipsLinearLayout)
        renderingText = findViewById(R.id.rendering_text)

        progressBar = findViewById(R.id.loadProgress)

        val thisGame = intent.getSerializableExtra("game")

        // A missing or wrong-typed extra sends the user elsewhere before game, percent and the
        // animators are set up.
        if (thisGame !is Game) {
            AppManager.goToAppropriateScreen(this)
            return
        }
        game = thisGame
        percentLoaded = 0f
        autoLaunch = true

        val backImg: ImageView = findViewById(R.id.back_image)
        val imgUrl: String? = game.loadImg
        val backGames = game.imgList
        // A non-empty loadImg wins; otherwise a best fit from imgList is used, and the image stays
        // empty if both are empty.
        if (imgUrl.isNullOrEmpty()) {
            if (!backGames.isNullOrEmpty()) {
                ImageHelper.insertBestFit(backImg, backGames, 0.5f, 0, 3)
            }
        } else {
            ImageHelper.displayImageFromUrl(imgUrl, backImg)
        }

        findViewById<View>(R.id.install_back_button).setOnClickListener { finish() }

        val progressText: TextView = findViewById(R.id.progress_text)
        val replacementString = getString(R.string.percent_loaded)
        progressText.text = StringHelper.insertString(replacementString, "0")

        // ROUND items
        val packageInstaller = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            packageManager.packageInstaller
        } else {
            null
        }
        val packageManager = packageManager
        val progressDrawable = ProgressRingDrawable(
                this,
                R.attr.colorAccent,
                ScreenUtils.getPixels(this, progressSize),
                ScreenUtils.getPixels(this, progressStroke),
                R.attr.colorHintText
        )
        progressDrawable.removeBackground(true)
        // The drawable's own animator; its float values feed the update listener below.
        percent = progressDrawable.progressFill

        // LINEAR
        renderingInterpolator = ValueAnimator.ofInt(0, RENDERING_DURATION)
        renderingInterpolator.interpolator = LinearInterpolator()
        renderingInterpolator.duration = RENDERING_DURATION.toLong()
        renderingInterpolator.addUpdateListener {
            renderingText.text = (it.animatedValue as Int).toString()
        }
        renderingInterpolator.start()

        progressBar.max = PROGRESS_BAR_MAX

        tipsView.setUpAnimation(this)
        // Infinite repeats make onAnimationRepeat a polling loop that fires every progressTime ms.
        percent.repeatCount = ValueAnimator.INFINITE
        percent.duration = progressTime.toLong()
        percent.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationRepeat(animation: Animator) {
                super.onAnimationRepeat(animation)

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return
                }

                packageInstaller?.allSessions?.forEach {
                    if (it.appPackageName != null && it.appPackageName == game.packageNumber) {
                        val percentComplete = it.progress
                        // This return leaves the whole listener, not just the lambda, so any
                        // matching session skips the completion check below.
                        if (percentComplete <= percentLoaded) {
                            return
                        }
                        // Session progress runs from 0 to 1, so both truncate to 0 until the
                        // session reaches 1 while the loaded fraction is below 1.
                        if (percentLoaded.toInt() != percentComplete.toInt()) {
                            Analytics.logEvent("INSTALL_PERCENT", game.getGameBundle())
                        }

                        // For example, loaded 0.30 and session 0.55 make the next cycle animate
                        // the ring from 0.30 to 0.55.
                        progressDrawable.setStartingPercentage(percentLoaded)
                        progressDrawable.setFinalPercentage(percentComplete)
                        return
                    }
                }
                // Reached only when no installer session matches the game's package.
                val isCompleted = InstallActivityManager.isGameCompleted(packageManager, game.packageNumber)
                val topApp = TimeHelper.getCurrentApp(this@InstallActivity)
                if (isCompleted && topApp == packageName) {
                    // A full bar means the fast-fill already ran, so the next step is the
                    // hand-off, which depends on autoLaunch.
                    if (progressBar.progress == PROGRESS_BAR_MAX) {
                        if (!autoLaunch) {
                            return
                        }
                        InstallActivityManager.onInstallComplete(this@InstallActivity, game)
                    } else {
                        // Fills from the current fraction to 1 within one second, so a later
                        // repeat finds the bar at PROGRESS_BAR_MAX.
                        progressDrawable.setStartingPercentage(percentLoaded)
                        progressDrawable.setFinalPercentage(1f)
                        percent.duration = ONE_SECOND_IN_MILLIS
                    }
                }
            }
        })

        percent.addUpdateListener {
            val newPercent = it.animatedValue as Float
            // Values at or below the highest fraction shown are dropped, for example when a
            // restarted cycle begins below it.
            if (newPercent <= percentLoaded) {
                return@addUpdateListener
            }
            percentLoaded = newPercent
            val replacement = getString(R.string.percent_loaded)
            progressText.text =
                    StringHelper.insertString(replacement, (newPercent * 100).roundToInt().toString())
            // A fraction of 0.42 gives 42000 of 100000.
            progressBar.progress = (newPercent * PROGRESS_BAR_MAX).toInt()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears any pending shortcut launch so it does not carry past this screen.
        GameShortcutManager.launchOnResume = null
        // onCreate can return before this animator is created.
        if (::renderingInterpolator.isInitialized) {
            renderingInterpolator.cancel()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing disables auto-launch until onResume takes the full-screen branch again.
        autoLaunch = false
        percent.cancel()
        tipsView.doneViewingTips()
        InstallActivityManager.setPaused()
    }

    override fun onResume() {
        super.onResume()
        // A pending shortcut launch takes precedence over showing progress.
        val launchGame = GameShortcutManager.launchOnResume
        if (launchGame != null) {
            GameShortcutManager.launchOnResume = null
            InstallActivityManager.launchGame(this, launchGame)
            return
        }
        // An already completed install leaves this screen instead of restarting the ring.
        if (InstallActivityManager.isGameCompleted(packageManager, game.packageNumber)) {
            AppManager.goToAppropriateScreen(this)
        } else {
            percent.start()
            tipsView.viewingTips()
            InstallActivityManager.setUnpaused()

            // When TimeTracking reports the game as installed, full screen is removed and
            // autoLaunch stays cleared.
            if (TimeTracking.isGameInstalled(game, this)) {
                ScreenUtils.removeFullScreen(this)
            } else {
                ScreenUtils.fullScreen(this, R.attr.colorBackground)
                autoLaunch = true
            }
        }
    }

}
