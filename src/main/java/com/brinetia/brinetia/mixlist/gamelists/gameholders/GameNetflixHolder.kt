/*
 * Binds a game to a portrait card whose image is sized once, at construction. Each bind then loads
 * the image, applies the "mixlist_titles" feature flag to the title and unit rows, and sets the
 * reward display through showRewardRate. The render methods override RewardRateDisplay members and
 * share the same views. The pxp row doubles as the units row whenever the separate units row is
 * hidden, and the flag cached in mixlistTitles during onBind decides the layout in
 * renderUnitMultiplier.
 */
package com.brinetia.brinetia.mixlist.gamelists.gameholders

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.campaigns.Campaign
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.RewardRateDisplay
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.mixlist.GameColumnViewHolder
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.Resizer
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.RoundCornerShrinkable
import com.brinetia.brinetia.views.ShrinkableConstraintLayout

import kotlin.math.ceil

class GameNetflixHolder(
    view: View,
    private val listId: String,
    private val large: Boolean
): GameColumnViewHolder(view), RewardRateDisplay {
    companion object {
        /**
         * These set the diameter and gap of the unit icons in every setUnitCount call. The PXP
         * values below are used only by the pxp circle row in renderUnitMultiplier.
         */
        private const val UNIT_DIAMETER = 10f
        private const val UNIT_SPACING = 2f
        private const val PXP_DIAMETER = 9f
        private const val PXP_SPACING = 3f
        /**
         * The gap between tiles is converted with ScreenUtils.getPixels before resizing.
         */
        private const val TILE_PADDING = 7f
        /**
         * This is the tile count per row for normal cards; large cards ask for one instead.
         */
        private const val MIN_TILES = 2f
        private const val MIN_LAST_SHOWN = 0.3f
        private const val MAX_LAST_SHOWN = 0.7f
    }
    private val image = view.findViewById<RoundCornerShrinkable>(R.id.game_shrink)
    private val card = view.findViewById<ShrinkableConstraintLayout>(R.id.game_holder)
    private val boostView = view.findViewById<View>(R.id.boost_layout)
    private val title = view.findViewById<TextView>(R.id.game_title)
    private val pxpView = view.findViewById<LinearLayout>(R.id.pxp_circle_holder)
    private val unitsView = view.findViewById<LinearLayout>(R.id.unit_circle_holder)
    private val unitsWord = view.findViewById<TextView>(R.id.units_word)
    private val pxpWord = view.findViewById<TextView>(R.id.pxp_word)
    private val unitsCrossedLine = view.findViewById<View>(R.id.unit_line)
    private val rewardRate = view.findViewById<TextView>(R.id.reward_rate_title)
    /**
     * Refreshed from the feature flag on each bind, and false until the first bind.
     */
    private var mixlistTitles = false

    init {
        // Resize the image so a row fits the given number of tiles, with the last one shown between [MIN/MAX]_LAST_SHOWN
        val layoutParams = image.layoutParams
        // Starting from the image's layout width and height, a large card passes 1 tile and a
        // normal card passes 2, together with the 0.3 and 0.7 bounds.
        Resizer.resizeView(
            image, layoutParams.width.toFloat(), layoutParams.height.toFloat(),
            if (large) 1f else MIN_TILES, MIN_LAST_SHOWN, MAX_LAST_SHOWN,
            ScreenUtils.getPixels(view.context, TILE_PADDING).toFloat()
        )
    }

    override fun onBind(item: Game?) {
        item?.let {
            super.onBind(it)
            // The shadow comes off before loading and is added back only by the callback passed to
            // loadRecyclerImage, so a recycled card gets its shadow from the new load.
            image.removeShadow()
            ImageLoader.loadRecyclerImage(
                image.context, image, it.getPortraitImage(large),
                { mItem?.getPortraitImage(large) ?: "" }, { image.addShadow() }
            )

            // The flag is read before showRewardRate is called, and renderUnitMultiplier reads
            // this field.
            mixlistTitles = FeatureManager.checkEnabled("mixlist_titles")

            title.visibility = if (mixlistTitles) View.VISIBLE else View.GONE
            title.text = it.title

            this.showRewardRate(it)

            // The listener is replaced on every bind. The view count and navigation use the game
            // captured here, while the analytics bundle reads mItem at tap time.
            card.setOnClickListener( OneTimeClickListener { v ->
                Analytics.logEvent("GAME_CARD_CLICK", mItem?.getGameBundle(listId))
                CommunicationManager.getInstance().incrementGameDetailsView(v.context, it.offerId, it.packageNumber, it.networkId, "mixlist")
                GameDetails.startActivity(v.context, it, listId = listId)
            })
        }
    }

    // Shows the un-boosted and boosted unit multipliers
    override fun renderBoost(game: Game, campaign: Campaign) {
        unitsView.visibility = View.VISIBLE
        unitsWord.visibility = View.VISIBLE
        unitsCrossedLine.visibility = View.VISIBLE
        boostView.visibility = View.VISIBLE
        rewardRate.setText(R.string.empty_string)
        unitsWord.setText(R.string.units_lower)
        // The pxp row is reused here for the boosted units, so it is labelled as units too.
        pxpWord.setText(R.string.units_lower)
        // Both rows below get ceil(boost) as their second count. For example, a boost of 2.5
        // passes 3 to both the grey un-boosted row and the boosted row.
        val boost = campaign.getAdjustedMultiplier(game.unitMultiplier)

        // Un-boosted UM multiplier
        ImageLoader.setUnitCount(
            itemView.context, unitsView,
            game.unitMultiplier, ceil(boost).toInt(), UNIT_DIAMETER, UNIT_SPACING,
            "unit_color_grey"
        )
        // Boosted UM multiplier
        ImageLoader.setUnitCount(
            itemView.context, pxpView,
            boost, ceil(boost).toInt(), UNIT_DIAMETER, UNIT_SPACING
        )
    }

    // Show unboosted and boosted reward rate
    override fun renderBoostAndRewardRate(game: Game, campaign: Campaign) {
        // This runs first because renderBoost sets both labels to units_lower; the next two lines
        // replace them with reward-rate text.
        renderBoost(game, campaign)
        unitsWord.text = RewardRateDisplay.getUmRewardRate(game)
        pxpWord.text = RewardRateDisplay.boostedRewardRate
    }

    // Show reward rate
    override fun renderRewardRate(game: Game) {
        // Only the pxp row stays visible, and it shows the plain unit multiplier with a fixed 4.
        unitsCrossedLine.visibility = View.GONE
        boostView.visibility = View.GONE
        unitsWord.visibility = View.GONE
        unitsView.visibility = View.GONE
        rewardRate.text = RewardRateDisplay.rewardRateTerm
        pxpWord.text = RewardRateDisplay.getUmRewardRate(game)
        ImageLoader.setUnitCount(
            itemView.context, pxpView,
            game.unitMultiplier, 4, UNIT_DIAMETER, UNIT_SPACING
        )
    }

    override fun renderUnitMultiplier(game: Game) {
        rewardRate.setText(R.string.empty_string)

        unitsCrossedLine.visibility = View.GONE
        boostView.visibility = View.GONE

        // With the flag on, units and pxp get separate rows. Otherwise the units row is hidden and
        // the unit multiplier moves into the pxp row, as in renderRewardRate.
        if (mixlistTitles) {
            unitsWord.visibility = View.VISIBLE
            unitsView.visibility = View.VISIBLE

            unitsWord.setText(R.string.units_lower)
            pxpWord.setText(R.string.notification_pxp)

            ImageLoader.setUnitCount(
                itemView.context, unitsView,
                game.unitMultiplier, 4, UNIT_DIAMETER, UNIT_SPACING
            )
            ImageLoader.setCircleCount(
                itemView.context, pxpView,
                game.pxpMultiplier, 4, PXP_DIAMETER, PXP_SPACING
            )
        } else {
            unitsWord.visibility = View.GONE
            unitsView.visibility = View.GONE

            pxpWord.setText(R.string.units_lower)
            ImageLoader.setUnitCount(
                itemView.context, pxpView,
                game.unitMultiplier, 4, UNIT_DIAMETER, UNIT_SPACING
            )
        }
    }
}
