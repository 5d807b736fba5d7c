package com.brinetia.brinetia.gamedetails.gameinfo.levelholders

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.campaigns.Campaign
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.RewardRateDisplay
import com.brinetia.brinetia.gamedetails.GameDetailsRenderer
import com.brinetia.brinetia.gamedetails.dialogs.UnitsDropDialog
import com.brinetia.brinetia.gamedetails.gameinfo.GameDetailsContent
import com.brinetia.brinetia.gamedetails.gxphistory.GxpHistoryActivity
import com.brinetia.brinetia.gamedetails.loyaltyunits.LoyaltyUnitsActivity
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.stringutils.CountDownFactory
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.utils.Timer
import com.brinetia.brinetia.views.RoundCornerShrinkable
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Holds the first level section, which displays the game icon, the brinetia gradient to
 * fade the video, the progress bar and all levelling/progression goals
 * @param mMainView this is the parent view that can contain this section and others
 * @param mFragment parent fragment, needed in order to allow the video to be stopped and restarted
 * @param mGame the game
 */
class GameDetailsTopSectionHolder(
    private val mMainView: View,
    mFragment: GameDetailsContent,
    private val mGame: Game
) : RecyclerView.ViewHolder(mMainView), Timer, RewardRateDisplay {
    
    private val mPauseView: View = itemView.findViewById(R.id.game_details_video_button)
    private val mGameLevel: TextView = itemView.findViewById(R.id.level_title)
    private val mGXPLeft: TextView = itemView.findViewById(R.id.game_progress_left)
    private val mGXPRight: TextView = itemView.findViewById(R.id.game_progress_right)
    private val mGXPDescription: TextView = itemView.findViewById(R.id.gxp_desc)
    private val mProgress: ProgressBar = itemView.findViewById(R.id.game_details_progress_bar)
    private val mGameTitle: TextView = itemView.findViewById(R.id.game_title)
    private val unitsSection: ConstraintLayout? = itemView.findViewById(R.id.units_section)
    val muteButton: ImageView = itemView.findViewById(R.id.muteButton)
    private var timer: CountDownTimer? = null
    /**
     * Read once per holder. It picks the stub layout and the unit spacing, so a flag change only
     * shows on a newly built holder.
     */
    private val useRewardRate = FeatureManager.checkEnabled("reward_rate")

    /**
     * Assigned in init from the inflated stub. A layout lacking any of these ids makes
     * construction throw, since findViewById's null lands in a non-null property.
     */
    private val mCrossedMultiplier: LinearLayout
    private val mCrossedLine: View
    private val mUnitMultiplier: LinearLayout
    private val mUnitText: TextView
    /**
     * Nullable because one stub may lack these ids; every use goes through a safe call.
     */
    private val mDecreaseText: TextView?
    private val mDecreaseImage: ImageView?
    private val mDecreaseButton: View?
    private val unitsWord: TextView?
    private val unitsWordCrossed: TextView?
    private val boostLightning: View?
    private val boostCounterweight: View?

    companion object {
        private const val UNIT_DIAMETER = 15f
        private const val UNIT_SPACING = 5f
        private const val UNIT_SPACING_REWARD_RATE = 1f

        /**
         * Fetches the loyalty multiplier, which is a JSON response of the amount that
         * one dollar is worth in units or gems for a particular game (assuming that
         * said game is loyalty enabled as a forewarning; it is up to the caller to
         * make sure that this is the case, and a requirement before calling this code)
         * @param gameMultiplier double of the game's unit multiplier
         */
        fun getLoyaltyMultiplierAndMax(gameMultiplier: Double, showGems: Boolean): Pair<Double, Int> {
            // Gems and units keep separate feature params and JSON keys; showGems picks every key
            // used below.
            val featureKey = if(showGems) "loyalty_gems" else "loyalty_units"
            val mulKey =
                if(showGems) "gems"
                else "silver"
            // Path is feature param, then the multiplier key, then "nameValuePairs"; the rate and
            // the cap are read from that innermost object.
            val json = JSONParser.parseJSONObject(
                JSONParser.parseJSONObject(
                    FeatureManager.getObjectParam(featureKey, mulKey),
                    if (floor(gameMultiplier) == gameMultiplier) {
                        gameMultiplier.toInt().toString()
                    } else {
                        gameMultiplier.toString()
                    }
                ),
                "nameValuePairs"
            )
            val mul = JSONParser.parseJSONDouble(
                json,
                if(showGems) "gemsPerDollar"
                else "unitsPerDollar"
            )
            val max = JSONParser.parseJSONInteger(
                json,
                if(showGems) "maxGems"
                else "maxUnits"
            )
            return Pair(mul, max)
        }
    }

    /**
     * Requests that the campaign that is linked to this game present be
     * shown on the unit section
     * @param game game of the holder
     * @param campaign campaign to show
     */
    private fun setUpBoostedUnitSection(game: Game, campaign: Campaign) {
        mCrossedMultiplier.visibility = View.VISIBLE
        mCrossedLine.visibility = View.VISIBLE

        val boostMultiplier = campaign.getAdjustedMultiplier(game.unitMultiplier)
        // Both rows get ceil of the boosted multiplier as the count, e.g. a boost of 3.5 gives 4
        // for each, so the grey row of the game's own multiplier lines up with the boosted row.
        ImageLoader.setUnitCount(itemView.context, mCrossedMultiplier, game.unitMultiplier, ceil(boostMultiplier).toInt(), UNIT_DIAMETER, if(useRewardRate) UNIT_SPACING_REWARD_RATE else UNIT_SPACING, "unit_color_grey")
        ImageLoader.setUnitCount(itemView.context, mUnitMultiplier, boostMultiplier, ceil(boostMultiplier).toInt(), UNIT_DIAMETER, if(useRewardRate) UNIT_SPACING_REWARD_RATE else UNIT_SPACING)
    }

    /**
     * Renders the game icon and title
     */
    private fun setUpGameIcon() {
        val icon: RoundCornerShrinkable = itemView.findViewById(R.id.round_game_icon)
        ImageLoader.loadRecyclerImage(itemView.context, icon, mGame.imgURL, null) {
            icon.addShadow()
        }
        mGameTitle.text = mGame.title
    }

    /**
     * Sets up the loyalty units section. (Must make sure that game is loyalty before
     * calling.)
     * @param game game of the holder
     */
    private fun setUpLoyaltyUnits(game: Game, showGems: Boolean) {
        val loyaltyUnitsSection: ViewGroup = itemView.findViewById(R.id.loyalty_units_section)
        loyaltyUnitsSection.visibility = View.VISIBLE

        val (mul, max) = getLoyaltyMultiplierAndMax(game.unitMultiplier, showGems)
        val renderer =
            GameDetailsRenderer(
                itemView.context,
                mul,
                max,
                game.title,
                showGems
            )

        val loyaltyUnitTitle: TextView = itemView.findViewById(R.id.loyalty_units_title)
        loyaltyUnitTitle.text = renderer.gameDetailsLoyaltyHolderTitle

        val loyaltyUnitDesc: TextView = itemView.findViewById(R.id.loyalty_units_desc)
        loyaltyUnitDesc.text = renderer.gameDetailsLoyaltyHolderDesc


        val clickSection: ShrinkableConstraintLayout = itemView.findViewById(R.id.loyalty_units_shrink)
        clickSection.setOnClickListener(OneTimeClickListener { v ->
            Analytics.logEvent("LOYALTY_UNITS_LAUNCHED", game.gameBundle)
            val intent = Intent(v.context, LoyaltyUnitsActivity::class.java)
            intent.putExtra("game_name_extra", game.title)
            // The rate and cap are the values computed when the section was set up, not at click
            // time.
            intent.putExtra("multiplier_extra", mul)
            intent.putExtra("max_extra", max)
            intent.putExtra("game_pid", game.packageNumber)
            v.context.startActivity(intent)
            (v.context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
        })
    }

    /**
     * Renders the unit section without campaigns or unit boosting; specifically
     * a section that doesn't need to perform animation or highlight differently
     * from other games
     * @param game scope of function
     */
    private fun setUpUnboostedUnitSection(game: Game) {
        mCrossedMultiplier.visibility = View.GONE
        mCrossedLine.visibility = View.GONE
        unitsWordCrossed?.visibility = View.GONE
        // Without a boost the count is fixed at 4 instead of being derived from the multiplier.
        ImageLoader.setUnitCount(itemView.context, mUnitMultiplier, game.unitMultiplier, 4, UNIT_DIAMETER, if(useRewardRate) UNIT_SPACING_REWARD_RATE else UNIT_SPACING)
    }

    /**
     * Sets up the "Unit decrease for reward rate"
     */
    private fun setUpUnitDecreaseRewardRate() {
        if(mGame.unitsDropped) {
            val clickListener = OneTimeClickListener {
                UnitsDropDialog(itemView.context, mGame).show()
            }
            val unitSection = itemView.findViewById<View>(R.id.unit_section)
            val multDescription = itemView.findViewById<View>(R.id.unit_mult_description)
            unitSection.setOnClickListener(clickListener)
            multDescription.setOnClickListener(clickListener)
            // Looked up on the whole item view, not the stub, so this id must exist somewhere
            // under mMainView.
            mMainView.findViewById<ImageView>(R.id.mult_info).setImageResource(R.drawable.icon_info_alert)
            unitsWord?.setTextColor(ContextCompat.getColor(mMainView.context, R.color.unitsDropAlert))
            ImageLoader.setUnitCount(itemView.context, mUnitMultiplier, mGame.unitMultiplier, 4, UNIT_DIAMETER, if(useRewardRate) UNIT_SPACING_REWARD_RATE else UNIT_SPACING, "unit_color_red")
        }
        else {
            // With the reward rate stub the decrease views are only hidden here; a dropped game is
            // flagged by the red units, the alert icon and the dialog instead.
            mDecreaseText?.visibility = View.GONE
            mDecreaseImage?.visibility = View.GONE
            mDecreaseButton?.visibility = View.GONE
        }
    }

    /**
     * Shows or hides the "Unit will decrease" views; the button opens
     * the units drop dialog.
     */
    private fun setUpUnitDecreaseText() {
        // Must show units decrease text
        if(mGame.unitsDropped) {
            mDecreaseText?.visibility = View.VISIBLE
            mDecreaseImage?.visibility = View.VISIBLE
            mDecreaseButton?.visibility = View.VISIBLE
            mDecreaseButton?.setOnClickListener(OneTimeClickListener {
                UnitsDropDialog(itemView.context, mGame).show()
            })
        }
        // Must hide unit decrease text
        else {
            mDecreaseText?.visibility = View.GONE
            mDecreaseImage?.visibility = View.GONE
            mDecreaseButton?.visibility = View.GONE
        }
    }

    /**
     * Sets up the "x-unit" word below the unit selection icons.
     * @param campaign (optional) campaign to show
     * @param customText (optional) a custom text to show instead of the
     * multiplier text
     */
     private fun setUpUnitText(campaign: Campaign?, customText: CharSequence?) {
        val multiplier =
            if(campaign != null) {
                campaign.getAdjustedMultiplier(mGame.unitMultiplier)
            }
            else {
                mGame.unitMultiplier
            }
        val multiplierString =
            if (floor(multiplier) == multiplier) {
                multiplier.toInt()
            } else {
                multiplier
            }.toString()
        // A custom text, such as the reward rate term, replaces the multiplier text, but the click
        // still opens the multiplier dialog.
        mUnitText.text = customText ?: StringHelper.insertFormattedString(
            itemView.context, itemView.context.getString(R.string.gxp_history_unit_text),
            StringHelper.insertString(
                itemView.context.getString(R.string.x_string),
                multiplierString
            ),
            R.attr.colorPrimaryText,
            true,
            0,
            1.2f
        )

        val m = multiplierString
        val onClickListener = OneTimeClickListener { v ->
            showUnitMultiplierDialog(v.context, m)
        }
        val unitSection = itemView.findViewById<View>(R.id.unit_section)
        val multDescription = itemView.findViewById<View>(R.id.unit_mult_description)
        unitSection.setOnClickListener(onClickListener)
        multDescription.setOnClickListener(onClickListener)
    }

    /**
     * Shows the dialog that tells the user what multiplier the chosen game has.
     * @param c context of the unit text
     * @param m number of multiplier to show, e.g. 1x, 2x, 7.5x etc
     */
    private fun showUnitMultiplierDialog(c: Context, m: String) {
        Analytics.logEvent("UNIT_MULTIPLIER_DIALOG_LAUNCHED", mGame.gameBundle)
        val f = FeatureManager.getFeature("reward_rate")
        val description =
            StringInterpolator.interpolateString(c, f.getStringById(c, R.string.units_mult_description))
        val insertedText = StringHelper.insertString(description, mGame.title)
        val descriptionSpanned =
            if(insertedText.contains("::2"))
                StringHelper.insertColoredStrings(
                    c,
                    insertedText,
                    listOf(
                        if (mGame.campaign != null) RewardRateDisplay.boostedRewardRate
                        else RewardRateDisplay.getUmRewardRate(mGame),
                        m
                    ),
                    null,
                    0,
                    true
                )
            else
                StringHelper.insertBoldString(c, insertedText, m)
        val title = f.getStringById(c, R.string.units_mult_title)
        SimpleDialog(
            c, "UNIT_MULT_EXPLAIN",
            title,
            descriptionSpanned,
            c.getString(R.string.got_it_caps)
        ).show()
    }

    /**
     * Cancels the GXP limit countdown timer shown on the game details section
     */
    override fun cancelTimer() {
        // Nulled so a second call does nothing.
        timer?.cancel()
        timer = null
    }

    /**
     * Removes the campaign so that unit/reward rate system is
     * used in its place
     */
    fun removeBoost() {
        showRewardRate(mGame)
    }

    /**
     * Renders the unit section with a boost
     * @param game game of the item view
     * @param campaign the campaign
     */
    override fun renderBoost(game: Game, campaign: Campaign) {
        setUpBoostedUnitSection(game, campaign)
        setUpUnitDecreaseText()
        setUpUnitText(campaign, null)
    }

    /**
     * Puts the campaign rendering into place followed by
     * reward rate to sit below
     * @param game game intended for display information
     * @param campaign campaign intended for display
     */
    override fun renderBoostAndRewardRate(game: Game, campaign: Campaign) {
        setUpBoostedUnitSection(game, campaign)
        // The crossed word shows the game's own rate and the main word the boosted one.
        unitsWordCrossed?.text = RewardRateDisplay.getUmRewardRate(game)
        unitsWord?.text = RewardRateDisplay.boostedRewardRate
        setUpUnitText(campaign, RewardRateDisplay.rewardRateTerm)

        boostLightning?.visibility = View.VISIBLE
        boostCounterweight?.visibility = View.VISIBLE
    }

    /**
     * Renders the call for implementing reward rate and the units drop
     * that sits with it if necessary too
     * @param game scope of function
     */
    override fun renderRewardRate(game: Game) {
        setUpUnboostedUnitSection(game)
        unitsWord?.text = RewardRateDisplay.getUmRewardRate(game)
        setUpUnitText(null, RewardRateDisplay.rewardRateTerm)
        // Must run after setUpUnitText, because for a dropped game it replaces the unit section
        // click listeners set there with ones that open the units drop dialog.
        setUpUnitDecreaseRewardRate()
        boostLightning?.visibility = View.GONE
        boostCounterweight?.visibility = View.GONE
    }

    /**
     * Shows the unit multiplier instead of reward rate
     * @param game scope of function
     */
    override fun renderUnitMultiplier(game: Game) {
        setUpUnboostedUnitSection(game)
        setUpUnitDecreaseText()
        setUpUnitText(null, null)
    }

    /**
     * Sets up the progress bar and game levelling up progression
     * @param game game to be shown on progress bar
     * @param user user that is level bound
     */
    fun setUpProgressBar(game: Game, user: User) {
        itemView.context?.let {
            mGameLevel.text = StringHelper.insertString(
                StringInterpolator.getString(it, R.string.game_level),
                game.gameLevel.toString()
            )

            mGameLevel.text = StringHelper.insertString(
                StringInterpolator.getString(it, R.string.level_num),
                game.gameLevel.toString()
            )

            mGXPLeft.text = StringHelper.insertString(
                it.getString(R.string.game_gxp),
                game.gxp.toString()
            )

            mGXPRight.text = StringHelper.insertString(
                it.getString(R.string.game_gxp),
                game.gxpForLevel.toString()
            )

            // Milliseconds until unlockTime; only a positive value starts the countdown.
            val gamingTime = game.unlockTime - System.currentTimeMillis()
            // Custom GXP text while gxp has not passed the level requirement and the level is
            // under the hard cap. A hardCap of 0 or less means no cap. E.g. hardCap 10 at level 10
            // shows the max level text.
            val showGxpCustom = (game.gxp <= game.gxpForLevel && (game.gameLevel < user.hardCap || user.hardCap <= 0))
            val descriptionString =
                if(showGxpCustom) {
                    StringHelper.insertDrawable(
                        StringHelper.insertString(
                            StringInterpolator.getString(it, R.string.gxp_history_gxp_explanation),
                            (game.gameLevel + 1).toString()
                        ),
                        it.createDrawable(R.drawable.icon_units),
                        ScreenUtils.getPixels(it, 9),
                        ScreenUtils.getPixels(it, 10)
                    )
                }
                else {
                    it.getString(R.string.max_level)
                }
            mGXPDescription.text = descriptionString
            if (gamingTime > 0) {
                // Kept so cancelTimer can stop it when the holder is done.
                timer = CountDownFactory.timerFactory(
                    it, mGXPDescription, gamingTime, it.getString(R.string.details_limit_reached),
                    SpannableStringBuilder(descriptionString)
                ).start()
            }

            // Both values are truncated to Int, e.g. 149.9 becomes 149.
            mProgress.max = game.getGameValueForLevel().toInt()
            mProgress.progress = game.gameValue.toInt()

            itemView.findViewById<ShrinkableConstraintLayout>(R.id.gxp_history_shrink).setOnClickListener(OneTimeClickListener { v ->
                Analytics.logEvent("GXP_HISTORY_LAUNCHED", game.gameBundle)
                val intent =  Intent(v.context, GxpHistoryActivity::class.java)
                intent.putExtra("game_extra", game)
                v.context.startActivity(intent)
                (v.context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            })
        }
    }

    init {
        val stubRes = if(useRewardRate)
            R.layout.component_game_details_top_reward_rate
        else
            R.layout.component_game_details_top_units

        // With unitsSection non-null, the stub is attached to it and the section itself comes
        // back; with null, the stub's root comes back unattached. Either way the lookups below
        // search the stub's views.
        val view = View.inflate(mMainView.context, stubRes, unitsSection)
        mPauseView.setOnClickListener {
            // Pause only when playing and either the fade is at 0 or the game is an install. A
            // playing video mid-fade for a non-install game falls through to the play branches. A
            // tap matching no branch does nothing.
            if (mFragment.videoView?.playing == true && (mFragment.videoView?.currFade == 0.0f || mGame.isInstall)) {
                mFragment.videoView?.pauseVideo(false)
                // Records an explicit user pause, so other code on the fragment can tell it apart
                // from an automatic stop.
                mFragment.mUserPaused = true
                Analytics.logEvent("GAME_DETAILS_PAUSE", mGame.gameBundle)
            } else if (mFragment.videoView?.canPlayVideo() == true) {
                mFragment.startVideo(withFade = true, true)
                mFragment.mUserPaused = false
                Analytics.logEvent("GAME_DETAILS_INSTALL_PLAY", mGame.gameBundle)
            } else if (mFragment.videoView?.currFade == 0.0f) {
                mFragment.startVideo(withFade = true, true)
                mFragment.mUserPaused = false
                Analytics.logEvent("GAME_DETAILS_OFFER_PLAY", mGame.gameBundle)
            }
        }

        mCrossedMultiplier = view.findViewById(R.id.faded_multiplier)
        mCrossedLine = view.findViewById(R.id.faded_strikethrough)
        mUnitMultiplier = view.findViewById(R.id.unit_multiplier)
        mUnitText = view.findViewById(R.id.unit_text)
        mDecreaseText = view.findViewById(R.id.decrease_text)
        mDecreaseImage = view.findViewById(R.id.decrease_image)
        mDecreaseButton = view.findViewById(R.id.decrease_button)
        unitsWord = view.findViewById(R.id.unitsWord)
        unitsWordCrossed = view.findViewById(R.id.unitsWordCrossed)
        boostLightning = view.findViewById(R.id.boost_lightning)
        boostCounterweight = view.findViewById(R.id.boost_counterweight)

        val lightTheme = AppManager.isLightTheme()
        val gradient = view.findViewById<View>(R.id.game_details_gradient)
        // The gradient that fades the video is hidden on the light theme. It may be absent from
        // the stub, hence the safe call.
        gradient?.visibility = if (lightTheme) View.GONE else View.VISIBLE

        UserManager.localUser()?.let { user ->
            setUpProgressBar(mGame, user)
        }

        setUpGameIcon()



        // Must stay after the view assignments above, since the unit section methods of this class
        // read those fields.
        showRewardRate(mGame)

        // Checks the precondition of setUpLoyaltyUnits: a local user, a loyalty and converted
        // game, and one of the two loyalty features on. If both are on, gems are shown.
        if (UserManager.localUser() != null && mGame.isLoyalty && mGame.converted &&
            (FeatureManager.checkEnabled("loyalty_units") ||
                    FeatureManager.checkEnabled("loyalty_gems"))
        ) {
            setUpLoyaltyUnits(mGame, FeatureManager.checkEnabled("loyalty_gems"))
        }
    }
}
