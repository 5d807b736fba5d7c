/*
 * Binds one game to a "keep playing" card and wires the card's play and info buttons. onBind
 * resets the card, starts any unlock countdown, fills the progress bar, loads the card image and
 * attaches fresh touch listeners for the bound game. The RewardRateDisplay callbacks fill the
 * level label, the units text and the unit circles according to the "mixlist_titles" feature flag.
 * A single CountDownTimer field is shared by the unlock and boost countdowns, so it must be
 * cancelled before it is replaced. The play path runs through permission checks, then redirect,
 * which launches the game, opens the install screen or offers a Play Store install.
 */
package com.brinetia.brinetia.mixlist.gamelists.gameholders

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.CountDownTimer
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.brinetia.common.game.TimeTracking
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.campaigns.Campaign
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.InstallActivityManager
import com.brinetia.brinetia.game.RewardRateDisplay
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.gamedetails.dialogs.InstallDialog
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.mixlist.GameColumnViewHolder
import com.brinetia.brinetia.profile.create.OverlayActivity
import com.brinetia.brinetia.services.InstallRedirectService
import com.brinetia.brinetia.shortcuts.GameShortcutManager
import com.brinetia.brinetia.shortcuts.ShortcutViewModel
import com.brinetia.brinetia.shortcuts.isFirstLaunch
import com.brinetia.brinetia.signup.permissions.PermissionsManager
import com.brinetia.brinetia.stringutils.CountDownFactory
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.timeplay.TimeHelper
import com.brinetia.brinetia.timeplay.launchGame
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.Timer
import com.brinetia.brinetia.views.RoundCornerShrinkable
import kotlin.math.ceil

class KeepPlayingNetflixHolder(view: View) : GameColumnViewHolder(view), Timer,
    RewardRateDisplay {
    private val progressBar = view.findViewById<ProgressBar>(R.id.game_progress)
    private val level = view.findViewById<TextView>(R.id.game_level)
    private val playButton = view.findViewById<View>(R.id.play_button)
    private val infoButton = view.findViewById<View>(R.id.info_button)
    private val boostView = view.findViewById<View>(R.id.boost_layout)
    private val bottomBoost = view.findViewById<View>(R.id.bottom_boosted)
    private val unitsView = view.findViewById<LinearLayout>(R.id.unit_circle_holder)
    private val unitsWord = view.findViewById<TextView>(R.id.units_word)
    private val chatDot = view.findViewById<View>(R.id.chat_dot)

    /**
     * Both button touch listeners forward every event to this view and set click listeners on it,
     * so the card owns the press handling and click dispatch for both buttons.
     */
    val card = view.findViewById<RoundCornerShrinkable>(R.id.game_shrink)
    /**
     * onBind resets this to true on every bind as well.
     */
    override var disableImpressions: Boolean = true

    /**
     * Holds whichever countdown is currently writing into unitsWord, either the unlock countdown
     * or the boost countdown; cancelTimer and setUpText clear it.
     */
    private var unlockTimer: CountDownTimer? = null

    /**
     * Used only by redirect, when the package is still being installed.
     */
    private fun goToInstallScreen(item: Game) {
        itemView.context.startActivity(
            InstallActivityManager.getIntent(
                itemView.context,
                item,
            ),
        )
    }

    /**
     * Starts InstallRedirectService with the game as an extra before the store page opens; if no
     * activity can handle the market URI, the service is stopped again.
     */
    private fun goToPlayStore(item: Game) {
        val i =
            Intent(itemView.context, InstallRedirectService::class.java)
        i.putExtra("game", item)
        itemView.context.startService(i)

        val intent =
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + item.packageNumber),
            )
        // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even if the view's context is not an
        // Activity.
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
        try {
            itemView.context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            itemView.context.stopService(i)
        }
    }

    /**
     * Both values are lazy and the if uses &&, so a game that is not on its first launch never
     * looks up the feature or builds a ShortcutViewModel. On an allowed first launch, the game is
     * stored in launchOnResume before a pinned shortcut is created, instead of being launched
     * directly.
     */
    private fun launchGame(game: Game) {
        val feature = lazy { FeatureManager.getFeature("pinned_shortcut") }
        val shortcutAllowed =
            lazy {
                ShortcutViewModel(
                    GameShortcutManager.getShortcutManager(itemView.context),
                    feature.value,
                    game,
                ).gameLaunchTriggerAllowed
            }
        if (game.isFirstLaunch() && shortcutAllowed.value) {
            GameShortcutManager.launchOnResume = game
            GameShortcutManager(itemView.context, feature.value).createShortcut(game, false)
        } else {
            // This resolves to the imported top-level launchGame(context, packageNumber), not to
            // this one-argument method.
            launchGame(itemView.context, game.packageNumber)
        }
    }

    /**
     * Records the launch time, then launches the game if it is installed, opens the install
     * screen while it is installing, and shows the install dialog otherwise.
     */
    internal fun redirect(item: Game) {
        // The timestamp is written before the branch, so it is recorded whether the game is
        // installed, installing or missing.
        item.lpl = System.currentTimeMillis()
        if (TimeTracking.isGameInstalled(item, itemView.context)) {
            launchGame(item)
        } else if (TimeTracking.isGameInstalling(item.packageNumber, itemView.context)) {
            goToInstallScreen(item)
        } else {
            showInstallDialog(item)
        }
    }

    /**
     * The listener returns true, so it consumes every event on the info button and replays it on
     * the card. A click listener is armed only on ACTION_UP, just before the card sees that UP
     * event; every other action clears it, so a cancelled or moved-away press does not open the
     * details screen.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setUpDetailsButton(game: Game) {
        chatDot.setVisibility(View.GONE)
        infoButton.setOnTouchListener(
            object : View.OnTouchListener {
                override fun onTouch(
                    view: View,
                    event: MotionEvent,
                ): Boolean {
                    if (event.action == MotionEvent.ACTION_UP) {
                        card.setOnClickListener(
                            OneTimeClickListener {
                                // The analytics bundle comes from mItem, the item bound at click
                                // time, while navigation uses the game captured when the listener
                                // was set.
                                Analytics.logEvent("KEEP_PLAYING_CARD_CLICK", mItem?.getGameBundle())
                                GameDetails.startActivity(view.context, game)
                                game.userLastSaw = System.currentTimeMillis()
                                // Hides the chat dot 3000 ms after the details screen has been
                                // started.
                                chatDot.postDelayed(
                                    object : Runnable {
                                        override fun run() {
                                            chatDot.setVisibility(View.GONE)
                                        }
                                    },
                                    3000,
                                )
                            },
                        )
                    } else {
                        card.setOnClickListener(null)
                    }
                    card.onTouchEvent(event)
                    return true
                }
            },
        )
    }

    /**
     * Sets up redirect for the play button.
     * It blocks the game if the usage access or overlay need to be allowed, and play store
     * if the game is not install yet.
     * @param item is the game to launch.
     */
    private fun setUpPlayButton(item: Game) {
        // Each call replaces the play button's touch listener, so the armed click always carries
        // the most recently bound game.
        card.removeImageOnCancel = true
        playButton.setOnTouchListener(
            object : View.OnTouchListener {
                override fun onTouch(
                    view: View,
                    event: MotionEvent,
                ): Boolean {
                    if (event.action == MotionEvent.ACTION_UP) {
                        card.setOnClickListener(
                            OneTimeClickListener {
                                Analytics.logEvent("KEEP_PLAYING_CARD_LAUNCH", mItem?.getGameBundle())
                                // The time service starts before any permission check, so it also
                                // runs when the sheet or the usage dialog is shown instead of a
                                // launch.
                                TimeHelper.startTimeService(it.context, true, item.packageNumber)
                                // The checks run in order: the permissions sheet first, then the
                                // usage dialog when usage access is missing or the overlay is
                                // missing and a combined request is wanted. redirect runs only
                                // after both pass, and the as? casts show nothing if the context
                                // is not a MainActivity.
                                if (PermissionsManager.shouldShowPermissionsSheet(view.context)) {
                                    (view.context as? MainActivity)?.showPermissionsSheet(item)
                                } else if (!PermissionsManager.isUsageAccessAllowed(view.context) ||
                                    (
                                        !PermissionsManager.isOverlayAllowed(view.context) &&
                                            OverlayActivity.shouldRequestCombinedPermission()
                                    )
                                ) {
                                    (view.context as? MainActivity)?.showUsageDialog()
                                } else {
                                    redirect(item)
                                }
                            },
                        )
                    } else {
                        card.setOnClickListener(null)
                    }
                    card.onTouchEvent(event)
                    return true
                }
            },
        )
    }

    /**
     * Cancels the old timer and renders the reward rate, then starts an unlock countdown if the
     * game is still locked. When the countdown finishes it calls setUpText again, which then finds
     * no time left and only re-renders the rate. Example: an unlockTime 90000 ms ahead gives a 90
     * s countdown.
     */
    private fun setUpText(game: Game) {
        unlockTimer?.cancel()
        unlockTimer = null

        showRewardRate(game)

        val timeProgress = game.unlockTime - System.currentTimeMillis()
        val maxValue = 0
        if (timeProgress > maxValue) {
            unitsView.visibility = View.GONE
            bottomBoost.visibility = View.GONE
            // If showRewardRate led to renderBoost storing a boost countdown, it is cancelled
            // here, so the unlock countdown alone writes unitsWord.
            cancelTimer()
            unlockTimer =
                CountDownFactory.getEventTimer(
                    itemView.context,
                    unitsWord,
                    timeProgress,
                    itemView.context.getString(R.string.gxp_resumes_in_lower),
                    true,
                    false,
                    true,
                    { setUpText(game) },
                ).start()
        }
    }

    /**
     * Only the positive action does anything, opening the Play Store; the other two callbacks are
     * empty.
     */
    private fun showInstallDialog(game: Game) {
        InstallDialog(
            itemView.context,
            game.title,
            View.OnClickListener { goToPlayStore(game) },
            {},
            {},
        ).show()
    }

    /**
     * Safe to call repeatedly: the second call finds a null timer and does nothing.
     */
    override fun cancelTimer() {
        unlockTimer?.cancel()
        unlockTimer = null
    }

    /**
     * A null game leaves the views as they were from the previous bind, and super.onBind is
     * skipped.
     */
    override fun onBind(game: Game?) {
        if (game != null) {
            super.onBind(game)
            disableImpressions = true

            card.reset()
            card.removeShadow()

            setUpText(game)

            // For example, gxp 40 with gxpForLevel 100 fills 40% of the bar.
            progressBar.max = game.gxpForLevel
            progressBar.progress = game.gxp

            // A known full image URL is loaded directly; otherwise the best fit from imgList at
            // IMAGE_RATIO is chosen. The key lambdas read mItem when they are called, so they
            // reflect the item bound at that moment rather than the captured game.
            if (game.getFullNetflixImage().isNotEmpty()) {
                ImageLoader.loadRecyclerImage(
                    card.context,
                    card,
                    game.getFullNetflixImage(),
                    {
                        mItem?.getFullNetflixImage() ?: ""
                    },
                    { card.addShadow() },
                )
            } else {
                ImageLoader.loadBestFitRecyclerImage(
                    card,
                    game.imgList,
                    IMAGE_RATIO,
                    0,
                    game.packageNumber,
                    { mItem?.packageNumber ?: "" },
                    { url: String ->
                        game.fullImg = url
                        // The chosen URL is stored on the game before the shadow is added.
                        card.addShadow()
                    },
                    {
                        // This callback loads getFullNetflixImage through the same direct path as
                        // the first branch.
                        ImageLoader.loadRecyclerImage(
                            card.context,
                            card,
                            game.getFullNetflixImage(),
                            { mItem?.getFullNetflixImage() ?: "" },
                            { card.addShadow() },
                        )
                    },
                )
            }

            // Listeners are rebuilt on every bind so that they capture this game.
            setUpPlayButton(game)
            setUpDetailsButton(game)
        }
    }

    /**
     * Game player under a boost.
     */
    override fun renderBoost(
        game: Game,
        campaign: Campaign,
    ) {
        // With the flag on, the title replaces the level label and a campaign countdown fills
        // unitsWord. With it off, the level label and one unit circle per started unit of the
        // adjusted multiplier are shown.
        val flag = FeatureManager.checkEnabled("mixlist_titles")
        val levelString =
            StringHelper.insertString(
                StringInterpolator.getString(itemView.context, R.string.level_num),
                game.getDisplayGameLevel().toString(),
            )
        level.text = if (flag) game.title else levelString
        boostView.visibility = View.VISIBLE
        if (!flag) {
            unitsWord.text = itemView.context.getString(R.string.units_lower)
            unitsView.visibility = View.VISIBLE
            bottomBoost.visibility = View.GONE
            // The circle count rounds up, so an adjusted multiplier of 2.3 draws 3 circles.
            val umPerHour = campaign.getAdjustedMultiplier(game.unitMultiplier)
            ImageLoader.setUnitCount(
                itemView.context,
                unitsView,
                umPerHour,
                ceil(umPerHour).toInt(),
                UNIT_DIAMETER,
                UNIT_SPACING,
            )
        } else if (flag) {
            unitsView.visibility = View.VISIBLE
            bottomBoost.visibility = View.VISIBLE
            // When the boost countdown finishes, it calls setUpText, which re-renders through
            // showRewardRate.
            unlockTimer =
                CountDownFactory.getEventTimer(
                    itemView.context,
                    unitsWord,
                    campaign.timeRemaining(),
                    itemView.context.getString(R.string.boost_ends_in_lower),
                    true,
                    false,
                    true,
                    { setUpText(game) },
                ).start()
        }
    }

    override fun renderBoostAndRewardRate(
        game: Game,
        campaign: Campaign,
    ) {
        // In title mode the boost countdown text is kept; otherwise the units label set by
        // renderBoost is overwritten with the boosted rate text.
        renderBoost(game, campaign)
        if (!FeatureManager.checkEnabled("mixlist_titles")) {
            unitsWord.text = RewardRateDisplay.boostedRewardRate
        }
    }

    /**
     * Always shows the level label and hides both boost views; unlike renderBoost, it passes a
     * fixed 4 instead of a rounded-up multiplier.
     */
    override fun renderRewardRate(game: Game) {
        unitsView.visibility = View.VISIBLE
        bottomBoost.visibility = View.GONE
        boostView.visibility = View.GONE
        level.text =
            StringHelper.insertString(
                StringInterpolator.getString(itemView.context, R.string.level_num),
                game.getDisplayGameLevel().toString(),
            )
        unitsWord.text = RewardRateDisplay.getUmRewardRate(game)

        ImageLoader.setUnitCount(
            itemView.context,
            unitsView,
            game.unitMultiplier,
            4,
            UNIT_DIAMETER,
            UNIT_SPACING,
        )
    }

    /**
     * In title mode the level string moves into unitsWord and the unit circles are hidden;
     * otherwise the level label and the unit circles are shown.
     */
    override fun renderUnitMultiplier(game: Game) {
        val flag = FeatureManager.checkEnabled("mixlist_titles")
        val levelString =
            StringHelper.insertString(
                StringInterpolator.getString(itemView.context, R.string.level_num),
                game.getDisplayGameLevel().toString(),
            )

        boostView.visibility = View.GONE
        if (flag) {
            level.text = game.title
            bottomBoost.visibility = View.GONE
            unitsWord.text = levelString
            unitsView.visibility = View.GONE
        } else {
            level.text = levelString
            unitsWord.text = itemView.context.getString(R.string.units_lower)
            unitsView.visibility = View.VISIBLE
            bottomBoost.visibility = View.GONE
            ImageLoader.setUnitCount(
                itemView.context,
                unitsView,
                game.unitMultiplier,
                4,
                UNIT_DIAMETER,
                UNIT_SPACING,
            )
        }
    }

    /**
     * The diameter and spacing are passed to every setUnitCount call; IMAGE_RATIO is used only for
     * the best-fit image load.
     */
    companion object {
        private const val UNIT_DIAMETER = 10f
        private const val UNIT_SPACING = 2f

        private const val IMAGE_RATIO = 0.6904762f
    }
}
