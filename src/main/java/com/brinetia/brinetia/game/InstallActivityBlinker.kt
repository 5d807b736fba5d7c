/*
 * Shows an install-progress screen for the Game passed in the intent, pairing a progress ring with
 * a blink animation while it checks the platform package installer. The endlessly repeating
 * `percent` animator acts as the clock. Each repeat reads the installer sessions for the game's
 * package and moves the ring's start and final percentages forward. Each update redraws the ring
 * and the percentage text. Once the ring is full and the install is complete with this app in
 * front, `blinker` is ended. Its end listener starts `goBlink`, whose end can hand off to
 * InstallActivityManager.onInstallComplete. onPause cancels all three animators, and onResume
 * restarts them or shows the play button.
 */
package com.brinetia.brinetia.game

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.brinetia.common.game.TimeTracking
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.hasContents
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.imageutils.MistBlink
import com.brinetia.brinetia.imageutils.ProgressRingDrawable
import com.brinetia.brinetia.shortcuts.GameShortcutManager
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.timeplay.TimeHelper
import com.brinetia.brinetia.timeplay.TimeTrackingKt
import com.brinetia.brinetia.utils.ScreenUtils

import kotlin.math.roundToInt

class InstallActivityBlinker : BrinetiaActivity() {

    companion object {
        /**
         * Length of one `percent` cycle in milliseconds. Because the repeat listener does the
         * install check, sessions are polled once per cycle, about every 4 seconds.
         */
        private const val progressTime = 4000
        private const val progressSize = 57.5f
        private const val progressStroke = 6
    }

    private lateinit var game: Game

    private lateinit var blinker: ValueAnimator
    private lateinit var goBlink: ValueAnimator
    private lateinit var percent: ValueAnimator
    /**
     * Highest animated fraction shown so far, from 0 to 1. The update listener only ever raises
     * it, and the repeat listener compares session progress against it.
     */
    private var percentLoaded = 0f
    /**
     * Makes sure `blinker.end()` runs only once after the ring reaches 1, so `goBlink` is not
     * restarted on every later cycle.
     */
    private var randBlinkDone = false

    /**
     * Cleared in onPause and set again in onResume while installing. The `goBlink` end listener
     * hands off only when this is true.
     */
    private var autoLaunch = false

    private fun switchToPlay() {
        val progressLoad = findViewById<ImageView>(R.id.progress_load)
        val mistBlink = findViewById<ImageView>(R.id.mist_blink)
        val progressText = findViewById<TextView>(R.id.progress_text)

        progressText.visibility = View.INVISIBLE
        mistBlink.visibility = View.INVISIBLE
        progressLoad.visibility = View.INVISIBLE

        val playGame = findViewById<View>(R.id.play_game_view)
        playGame.visibility = View.VISIBLE

        val playGameWord = findViewById<TextView>(R.id.play_game_word)
        playGameWord.text = getString(R.string.play_game)
        // Moves the game into the keep-playing list and drops it from the discover-weekly and more
        // lists before launching it by package.
        playGame.setOnClickListener {
            GameManager.getInstance().addKeepPlayingGame(game)
            GameManager.getInstance().removeDiscoverWeeklyGame(game.packageNumber)
            GameManager.getInstance().removeMoreGame(game.packageNumber)
            TimeTrackingKt.launchGame(this, game.packageNumber)
        }
    }

    override fun isThemeLocked() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Named reference to the activity, used inside the anonymous listener objects below, where
        // `this` would mean the listener.
        val aThis = this@InstallActivityBlinker

        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_install)
        ScreenUtils.setDarkStatusBar(this)

        val serializableExtra = intent.getSerializableExtra("game")
        // A missing intent extra, or one that is not a Game, redirects away and returns before any
        // animator or listener is set up.
        if (serializableExtra == null || serializableExtra !is Game) {
            AppManager.goToAppropriateScreen(this)
            return
        }

        game = serializableExtra
        percentLoaded = 0f
        autoLaunch = true
        randBlinkDone = false

        val backImage = findViewById<ImageView>(R.id.back_image)
        if (game.loadImg.hasContents()) ImageHelper.displayImageFromUrl(game.loadImg, backImage)
        else if (game.imgList.hasContents()) ImageHelper.insertBestFit(backImage, game.imgList, 0.5f, 0, 3)

        findViewById<View>(R.id.install_back_button).setOnClickListener { _ -> finish() }

        val progressLoad = findViewById<ImageView>(R.id.progress_load)
        val mistBlink = findViewById<ImageView>(R.id.mist_blink)
        val progressText = findViewById<TextView>(R.id.progress_text)
        progressText.text = StringHelper.insertString(getString(R.string.percent_loaded), "0")

        // Null below Lollipop. The repeat listener returns early on those versions before using
        // the `!!`.
        val packageInstaller = if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) packageManager.packageInstaller else null
        val pm = packageManager

        val blink = MistBlink(aThis, 1.1f)

        val progressRing = ProgressRingDrawable(
                aThis,
                R.attr.colorAccent,
                ScreenUtils.getPixels(aThis, progressSize),
                ScreenUtils.getPixels(aThis, progressStroke),
                R.attr.colorHintText)

        progressLoad.setImageDrawable(progressRing)
        mistBlink.setImageDrawable(blink)

        progressRing.removeBackground(true)

        blinker = blink.blinkAnimator
        goBlink = blink.goAnimator
        percent = progressRing.progressFill
        // An infinite repeat count makes onAnimationRepeat fire at the end of every 4-second
        // cycle, which drives the install polling.
        percent.repeatCount = ValueAnimator.INFINITE
        percent.duration = progressTime.toLong()

        // An already installed game goes straight to the play button and returns, so no listeners
        // are attached.
        if(TimeTracking.isGameInstalled(game, this)) {
            switchToPlay()
            return
        }

        percent.addListener(object: AnimatorListenerAdapter() {
            override fun onAnimationRepeat(animation: Animator) {
                super.onAnimationRepeat(animation)
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) return
                // The first session whose package matches decides this cycle. If its progress is
                // not above `percentLoaded`, nothing changes. Otherwise the ring is set to animate
                // from `percentLoaded` up to the session progress on the next cycle.
                for(session in packageInstaller!!.allSessions) {
                    if(session.appPackageName == null || session.appPackageName != game.packageNumber) continue
                    if(session.progress <= percentLoaded) return
                    if(percentLoaded.toInt() != session.progress.toInt()) Analytics.logEvent("INSTALL_PERCENT", game.gameBundle)

                    progressRing.setStartingPercentage(percentLoaded)
                    progressRing.setFinalPercentage(session.progress)
                    return
                }
                // No matching session is left. If the package counts as complete and this app is
                // in the foreground, one of two things happens. If the ring is already full, the
                // blink is ended once. Otherwise the ring is set to fill to 1. Example: at 0.6 the
                // next cycle animates 0.6 to 1, and the following repeat ends `blinker`.
                if(InstallActivityManager.isGameCompleted(pm, game.packageNumber)
                        && TimeHelper.getCurrentApp(aThis) == packageName) {
                    if(percentLoaded == 1f && !randBlinkDone) {
                        progressRing.setStartingPercentage(percentLoaded)
                        blinker.end()
                        randBlinkDone = true
                    } else {
                        progressRing.setStartingPercentage(percentLoaded)
                        progressRing.setFinalPercentage(1f)
                    }
                }
            }
        })

        goBlink.addListener(object: AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                val gameCompleted = InstallActivityManager.isGameCompleted(pm, game.packageNumber)
                val areEqual = TimeHelper.getCurrentApp(aThis) == packageName
                if(gameCompleted && areEqual && autoLaunch) InstallActivityManager.onInstallComplete(aThis, game)
            }
        })

        blinker.addListener(object: AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after onAnimationCancel too. This flag keeps a cancel
            // from onPause from logging completion and starting `goBlink`.
            private var cancelled = false

            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                cancelled = false
            }

            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                if(cancelled) return
                Analytics.logEvent("INSTALL_COMPLETE", game.gameBundle)
                goBlink.start()
            }
        })

        percent.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            // Values at or below `percentLoaded` are ignored, so the ring and text never move
            // backward when a cycle restarts. Example: a value of 0.424 shows as 42.
            if(value > percentLoaded) {
                percentLoaded = value

                val invDrawable = progressRing.setIncrementalPercentage(value)
                progressLoad.invalidateDrawable(invDrawable)
                progressText.text = StringHelper.insertString(getString(R.string.percent_loaded), (value*100).roundToInt().toString())
            }
        }

        // Both blink animators drive the same MistBlink drawable through updateValues, and the
        // view is invalidated with whatever drawable that returns.
        blinker.addUpdateListener { animation ->
            mistBlink.invalidateDrawable(blink.updateValues(animation))
        }
        goBlink.addUpdateListener { animation ->
            mistBlink.invalidateDrawable(blink.updateValues(animation))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending shortcut launch so it is not carried over once this screen is gone.
        GameShortcutManager.launchOnResume = null
    }

    override fun onPause() {
        super.onPause()
        // Clearing `autoLaunch` before cancelling means a completion check reached while paused
        // does not launch the game.
        autoLaunch = false
        blinker.cancel()
        goBlink.cancel()
        percent.cancel()
        InstallActivityManager.setPaused()
    }

    override fun onResume() {
        super.onResume()

        // A pending shortcut launch takes priority. It is cleared and then launched instead of
        // resuming the install screen.
        val pack = GameShortcutManager.launchOnResume
        if(pack == null) {
            // A completed install leaves the screen. An installed but not completed game shows the
            // play button. Otherwise the screen goes full screen and the animators restart.
            if(InstallActivityManager.isGameCompleted(packageManager, game.packageNumber)) AppManager.goToAppropriateScreen(this)
            else {
                if(TimeTracking.isGameInstalled(game, this)) {
                    ScreenUtils.removeFullScreen(this)
                    switchToPlay()
                }
                else {
                    ScreenUtils.fullScreen(this, R.attr.colorBackground)
                    autoLaunch = true
                    blinker.start()
                    percent.start()
                    // Paired with setPaused in onPause, so the manager's paused state follows this
                    // screen's lifecycle.
                    InstallActivityManager.setUnpaused()
                }
            }
        } else {
            GameShortcutManager.launchOnResume = null
            InstallActivityManager.launchGame(this, pack)
        }
    }
}
