/*
 * Shows an upcoming game as a card that can't be clicked and never counts impressions, with its
 * title, image and unit multiplier. onBind sets the title and image and then turns to the
 * RewardRateDisplay overrides. Those overrides ignore any campaign, so boosted and plain games
 * look the same. They differ only in whether the reward rate labels are filled or reset.
 */
package com.brinetia.brinetia.mixlist.gamelists.gameholders

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.campaigns.Campaign
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.RewardRateDisplay
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.mixlist.GameColumnViewHolder
import com.brinetia.brinetia.views.RoundCornerView
import com.brinetia.brinetia.views.ShrinkableConstraintLayout

class ComingSoonNetflixHolder(view: View) : GameColumnViewHolder(view), RewardRateDisplay {
    private val card: ShrinkableConstraintLayout = view.findViewById(R.id.game_shrink)
    private val image: RoundCornerView = view.findViewById(R.id.game_image)
    private val title: TextView = view.findViewById(R.id.game_title)
    private val unitsView: LinearLayout = view.findViewById(R.id.units_circle_holder)
    private val unitsLabel: TextView = view.findViewById(R.id.units_word)
    private val rewardRate: TextView = view.findViewById(R.id.reward_rate_title)

    /**
     * Clicks are turned off once at creation, since this card opens nothing.
     */
    init {
        card.setOnClickListener(null)
        card.isClickable = false
    }

    /**
     * It is reset to true on every bind so a coming soon card never records impressions, whatever
     * the base holder does.
     */
    override var disableImpressions: Boolean = true

    /**
     * Show unit multiplier.
     */
    private fun showUm(game:Game) {
        // The fixed fourth argument of 4 is the same for every game, unlike the boosted holder,
        // which derives it from the multiplier.
        ImageLoader.setUnitCount(
            itemView.context,
            unitsView,
            game.unitMultiplier,
            4,
            UNIT_DIAMETER,
            UNIT_SPACING
        )
    }

    override fun onBind(item: Game?) {
        if (item != null) {
            super.onBind(item)

            // Set again here in case the base onBind changed it.
            disableImpressions = true

            title.text = item.title
            ImageLoader.loadRecyclerImage(image.context, image, item.imgURL, { mItem?.imgURL ?: "" }, null)

            showRewardRate(item)
        }
    }

    /**
     * The campaign is ignored, so a boost only shows the plain unit multiplier.
     */
    override fun renderBoost(game: Game, campaign : Campaign) {
        renderUnitMultiplier(game)
    }

    /**
     * Same as above, but this shows the reward rate with no boost.
     */
    override fun renderBoostAndRewardRate(game: Game, campaign: Campaign) {
        renderRewardRate(game)
    }

    override fun renderRewardRate(game: Game) {
        unitsLabel.text = RewardRateDisplay.getUmRewardRate(game)
        rewardRate.text = RewardRateDisplay.rewardRateTerm

        showUm(game)
    }

    override fun renderUnitMultiplier(game: Game) {
        unitsLabel.setText(R.string.units_lower)
        // The reward rate text is cleared with an empty resource, so a label left from an earlier
        // reward rate render doesn't stay on a recycled holder.
        rewardRate.setText(R.string.empty_string)

        showUm(game)
    }

    companion object {
        private const val UNIT_DIAMETER = 10f
        private const val UNIT_SPACING = 2f
    }
}
