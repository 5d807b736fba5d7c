/*
 * Draws a game tile's unit multiplier as two rows of circles. It can also show a campaign boost
 * and run a callback when that boost ends. setUpText and cancelTimer clear any running countdown
 * and any pending delayed post. This stops a holder that was bound to another game from firing
 * that game's expiry. renderBoost puts the base multiplier in the crossed row and the adjusted one
 * in the plain row. Non-global campaigns get a visible countdown. Global ones get a silent delayed
 * post instead.
 */
package com.brinetia.brinetia.mixlist.verticalgametiles.mixlisttiles

import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.campaigns.Campaign
import com.brinetia.brinetia.campaigns.CampaignManager
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.RewardRateDisplay
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.stringutils.CountDownFactory
import com.brinetia.brinetia.utils.Timer
import kotlin.math.ceil

class BoostedGameHolder(view: View, val callback:(String) -> Unit): MixlistGameHolder(view), Timer, RewardRateDisplay {

    private val mUnitsCrossedMultView: LinearLayout = view.findViewById(R.id.unit_crossed_circle_holder)
    private val mUnitsMultView: LinearLayout = view.findViewById(R.id.unit_circle_holder)
    private val boostedView: View = view.findViewById(R.id.boost_layout)

    private val unitsLabel: TextView = view.findViewById(R.id.units_word)
    private val unitsLabelCrossed: TextView = view.findViewById(R.id.units_word_crossed)
    private var campaignText: TextView = view.findViewById(R.id.ends_in)
    private var campaignTimer: CountDownTimer? = null
    /**
     * Holds only the global-campaign expiry post, so removeCallbacksAndMessages(null) here clears
     * exactly that pending callback.
     */
    private var handler: Handler = Handler()

    override fun setUpText(game: Game) {
        super.setUpText(game)
        campaignTimer?.cancel()
        campaignTimer = null
        handler.removeCallbacksAndMessages(null)
        showRewardRate(game)
    }

    override fun setUpVideo(game: Game) {
        super.setUpVideo(game)
        currentVideoView()?.addFadeView(boostedView)
    }

    override fun cancelTimer() {
        campaignTimer?.cancel()
        campaignTimer = null
        handler.removeCallbacksAndMessages(null)
    }

    override fun renderBoost(game: Game, campaign: Campaign) {
        unitsLabel.setText(R.string.units_lower)
        unitsLabelCrossed.setText(R.string.units_lower)

        // Both rows are sized to the ceiling of this value. For example, with a base of 2 and an
        // adjusted value of 2.5, each row is laid out for 3 circles, so the crossed base row lines
        // up under the boosted one.
        val adjustedMultiplier = campaign.getAdjustedMultiplier(game.unitMultiplier)

        ImageHelper.setCircles(
            itemView.context,
            mUnitsCrossedMultView,
            game.unitMultiplier,
            ceil(adjustedMultiplier).toInt(),
            0,
            UNIT_DIAMETER,
            UNIT_SPACING
        )
        ImageHelper.setCircles(
            itemView.context,
            mUnitsMultView,
            adjustedMultiplier,
            ceil(adjustedMultiplier).toInt(),
            1,
            UNIT_DIAMETER,
            UNIT_SPACING
        )

        // A campaign that is not global shows its remaining time. When the countdown finishes, the
        // campaign games are cleaned and the callback gets an empty string.
        if (!campaign.isGlobal()) {
            campaignText.visibility = View.VISIBLE
            campaignTimer = CountDownFactory.getEventTimer(
                itemView.context, campaignText, campaign.timeRemaining(), itemView.context.getString(
                    R.string.boost_ends_in)
            ) {
                CampaignManager.cleanCampaignGames()
                callback("")
            }.start()
        } else {
            campaignText.visibility = View.GONE
            // The text stays hidden here. The game's package number is passed back after
            // timeRemaining, which postDelayed reads as milliseconds.
            handler.postDelayed({
                // game boost has expired, reset my list
                callback.invoke(game.packageNumber)
            }, campaign.timeRemaining())
        }
    }


    /**
     * Must run after renderBoost, because renderBoost sets both labels to the plain units word and
     * these assignments replace it.
     */
    override fun renderBoostAndRewardRate(game: Game, campaign: Campaign) {
        renderBoost(game, campaign)
        unitsLabel.text = RewardRateDisplay.boostedRewardRate
        unitsLabelCrossed.text = RewardRateDisplay.getUmRewardRate(game)
    }

    /**
     * The labels are overwritten after renderUnitMultiplier sets them, so both rows end up showing
     * the same reward-rate text.
     */
    override fun renderRewardRate(game: Game) {
        renderUnitMultiplier(game)
        unitsLabel.text = RewardRateDisplay.getUmRewardRate(game)
        unitsLabelCrossed.text = RewardRateDisplay.getUmRewardRate(game)
    }

    /**
     * Both rows get the same multiplier and circle count, and the campaign text is hidden, so no
     * boost shows.
     */
    override fun renderUnitMultiplier(game: Game) {
        unitsLabel.setText(R.string.units_lower)
        unitsLabelCrossed.setText(R.string.units_lower)
        campaignText.visibility = View.GONE

        val unitMultiplier = game.unitMultiplier

        ImageHelper.setCircles(
            itemView.context,
            mUnitsCrossedMultView,
            game.unitMultiplier,
            ceil(unitMultiplier).toInt(),
            0,
            UNIT_DIAMETER,
            UNIT_SPACING
        )
        ImageHelper.setCircles(
            itemView.context,
            mUnitsMultView,
            unitMultiplier,
            ceil(unitMultiplier).toInt(),
            1,
            UNIT_DIAMETER,
            UNIT_SPACING
        )
    }

    /**
     * These are the diameter and spacing passed to every setCircles call.
     */
    companion object {
        private const val UNIT_SPACING = 2f
        private const val UNIT_DIAMETER = 7f
    }
}
