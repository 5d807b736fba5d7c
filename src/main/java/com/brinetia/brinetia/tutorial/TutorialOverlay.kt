/*
 * Runs the in-app tutorial as numbered steps: 0 through 9 map to TutorialMeasurements entries, and
 * 10 or more means finished. The step is cached in tutorialState and persisted under
 * NEW_TUTORIAL_KEY only while a local user exists. show creates and renders the Tutorial, the
 * click listener moves forward and onBackPressed moves back. Each path dismisses the tutorial when
 * the new step does not suit the current screen.
 */
package com.brinetia.brinetia.tutorial

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.campaigns.CampaignPromptManager
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.user.UserManager

object TutorialOverlay {

    const val NEW_TUTORIAL_KEY = "newTutKey"
    const val NEW_TUTORIAL_GUEST = "newTutGuest"

    /**
     * Null between dismiss and the next show; onBackPressed does nothing while it is null.
     */
    private var tutorial: Tutorial? = null
    /**
     * -1 means not yet read from prefs; loadTutorialState fills it on first use and then serves
     * the cached value.
     */
    private var tutorialState: Int = -1
    /**
     * Keeps GUEST_COMPLETE_TUTORIAL to a single event until resetTutorial clears it.
     */
    private var guestCompletionLogged = false

    /**
     * Unlike saveTutorialState, this writes the pref even with no local user, and setting the
     * cache to 0 skips the lazy load, so GUEST_START_TUTORIAL is not logged again.
     */
    fun resetTutorial() {
        guestCompletionLogged = false
        tutorialState = 0
        PrefUtils.saveToPrefs(NEW_TUTORIAL_KEY, "0")
    }

    internal val incrementTutorialClick = View.OnClickListener {
        // The step advances first, so the logged TUTORIAL_STATE is the step just left: a click on
        // step 4 saves 5 and logs 4.
        val state = incrementState()

        Analytics.logEvent("TUTORIAL_VIEW", Bundle().apply {
            putInt("TUTORIAL_STATE", state - 1)
            putInt("IS_OLD", 0)
        })

        val activity = (it.context as? Activity) ?: run {
            dismiss()
            return@OnClickListener
        }
        // State 10 ends the tutorial, and so does reaching step 8 or 9 while the screen contains
        // R.id.badges_title.
        if (shouldEndTutorial(activity, state)) {
            forceTutorialEnd()

            Analytics.logEvent("TUTORIAL_COMPLETE", Bundle().apply {
                putInt("IS_OLD", 0)
            })
        } else if (!correctBackground(activity, state) || tutorial?.render(activity, state) == false) {
            dismiss()
        }
    }

    fun show(context: Context?) {
        if (tutorial == null) {
            tutorial = OriginalTutorial()
        }

        CampaignPromptManager.justSignedUpAndTutorialNotShown = false

        if (context !is Activity)
            return

        if (!shouldShowTutorial(context)) {
            tutorial?.onHide()
            return
        }

        TutorialMeasurements.refreshTutorialMeasurements()

        if (tutorial?.render(context, loadTutorialState()) == true) {
            tutorial?.onShow()
        } else tutorial?.onHide()
    }

    internal fun skipTutorial(context: Context) {
        Analytics.logEvent("TUTORIAL_SKIP")
        forceTutorialEnd()
        CampaignPromptManager.showBoostPromptIfReady(context, true)
    }

    /**
     * 10 is the finished marker; with no local user nothing is saved, yet the overlay is still
     * dismissed.
     */
    private fun forceTutorialEnd() {
        saveTutorialState(10)
        dismiss()
    }

    /**
     * Steps 6 and 7 share GXP; any value outside 0 to 9 gives null, which correctBackground treats
     * as the wrong screen.
     */
    private fun getMeasurementsFromState(state: Int): TutorialMeasurements? {
        return when (state) {
            0 -> TutorialMeasurements.WELCOME
            1 -> TutorialMeasurements.UNITS
            2 -> TutorialMeasurements.CHECK_SHOP
            3 -> TutorialMeasurements.SHOP
            4 -> TutorialMeasurements.CHECK_GAMES
            5 -> TutorialMeasurements.GAMES
            6, 7 -> TutorialMeasurements.GXP
            8 -> TutorialMeasurements.UNIT_MULTIPLIER
            9 -> TutorialMeasurements.PXP_MULTIPLIER
            else -> null
        }
    }

    /**
     * With no local user neither the cache nor the pref changes.
     */
    private fun saveTutorialState(tut: Int) {
        if (UserManager.localUser() == null)
            return

        tutorialState = tut
        PrefUtils.saveToPrefs(NEW_TUTORIAL_KEY, tutorialState.toString())
    }

    private fun shouldEndTutorial(activity: Activity, state: Int): Boolean {
        val current = loadTutorialState()
        return state >= 10 || ((current == 9 || current == 8) && activity.findViewById<View>(R.id.badges_title) != null)
    }

    /**
     * Example: step 3 is SHOP with background 2, so it passes only on a MainActivity showing page
     * 2; step 10 has no measurements and fails.
     */
    internal fun correctBackground(context: Context?, tutState: Int): Boolean {
        if (context == null) return false
        val background = getMeasurementsFromState(tutState)?.background

        return when {
            background == 0 -> {
                context is MainActivity
            }
            background == 1 -> {
                context is MainActivity && context.isPage(0)
            }
            background == 2 -> {
                context is MainActivity && context.isPage(2)
            }
            background == 3 -> {
                context is GameDetails
            }
            else -> false
        }
    }

    /**
     * Returns 1060 when the game has a campaign, otherwise 1000, including for a null game.
     */
    fun getMinScreenSize(game: Game?): Int {
        val campaignHeight = when {
            game?.campaign != null -> ADDITIONAL_SCREEN_SIZE
            else -> 0
        }
        return MIN_SCREEN_SIZE_GXP_HISTORY + campaignHeight
    }

    /**
     * With no local user this reports 10 without touching the cache, so isTutorialFinished returns
     * true.
     */
    fun loadTutorialState(): Int {
        if (UserManager.localUser() == null)
            return 10

        val isGuest = PrefUtils.getBoolean(NEW_TUTORIAL_GUEST)
        if (tutorialState < 0) {
            tutorialState = PrefUtils.getInt(NEW_TUTORIAL_KEY)

            if (isGuest) {
                Analytics.logEvent("GUEST_START_TUTORIAL")
            }
        }

        if (isGuest && tutorialState >= 10 && !guestCompletionLogged) {
            guestCompletionLogged = true
            Analytics.logEvent("GUEST_COMPLETE_TUTORIAL")
        }

        return tutorialState
    }

    fun isTutorialFinished(): Boolean {
        return loadTutorialState() >= 10
    }

    /**
     * The value is returned even when saving is skipped, so with no local user this returns 11
     * while nothing is stored.
     */
    fun incrementState(): Int {
        var state = loadTutorialState() + 1
        saveTutorialState(state)
        return state
    }

    fun decrementState(): Int {
        var state = loadTutorialState() - 1
        if (state < 0) state = 0
        saveTutorialState(state)
        return state
    }

    fun dismiss() {
        tutorial?.onHide()
        tutorial = null
    }

    /**
     * The background check runs first, so a step of 10 or more, having no measurements, already
     * returns false there. Steps 0–4 always show, step 5 needs at least one game, and steps 6–9
     * show.
     */
    fun shouldShowTutorial(context: Context?): Boolean {
        val user = UserManager.localUser() ?: return false
        val state = loadTutorialState()
        return when {
            !correctBackground(context, state) -> false
            state <= 4 -> true
            state <= 5 -> GameManager.getInstance().numberOfGames > 0
            state >= 10 -> false
            else -> true
        }
    }

    fun onBackPressed(context: Context): Boolean {
        if (tutorial == null || !shouldShowTutorial(context))
            return false

        var state = loadTutorialState()

        when (context) {
            is MainActivity -> when (state) {
                5 -> context.goToPage(2)
                3 -> context.goToPage(0)
            }
            is GameDetails -> {
                // Leaving GameDetails on step 6 drops to step 5 and returns false, so the
                // activity's own back handling proceeds.
                if (state == 6) {
                    decrementState()
                    return false
                }
            }
            else -> {
                dismiss()
                return false
            }
        }

        // If the tutorial consumes the back press itself, the step stays unchanged.
        if (tutorial?.onBackPressed() == true) {
            return true
        }

        // Example: on MainActivity at step 3 the page switches to 0 and the step drops to 2
        // (CHECK_SHOP, background 0), which passes the check and is rendered.
        state = decrementState()
        if (!correctBackground(context, state)) {
            dismiss()
            return false
        }

        return if (tutorial?.render(context as Activity, state) == false) {
            dismiss()
            false
        } else {
            true
        }
    }

    fun setUpInviteDialog(body: String?, listener: MaterialDialog.SingleButtonCallback?) {
        tutorial?.setUpInviteDialog(body, listener)
    }

    private const val MIN_SCREEN_SIZE_GXP_HISTORY = 1000
    private const val ADDITIONAL_SCREEN_SIZE = 60

    private const val MIN_SCREEN_SIZE_REDESIGN = 850
    private const val MIN_SCREEN_SIZE = 788

}
