/*
 * Shows a boosted game as a card in a column list, with the game image, the plain and the boosted
 * unit rows, and a countdown to the end of the boost. onBind loads the image and wires the click,
 * while the RewardRateDisplay overrides fill in units and labels from a Game and its Campaign.
 * renderBoost owns the single countdown held in boostTimer, and cancelTimer must run before a new
 * one is made or when the holder stops showing. When the countdown ends, expired campaign games
 * are cleaned up and the callback gets the game's package number.
 */
package com.brinetia.brinetia.mixlist.gamelists.gameholders

import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.campaigns.Campaign
import com.brinetia.brinetia.campaigns.CampaignManager
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.RewardRateDisplay
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.mixlist.GameColumnViewHolder
import com.brinetia.brinetia.stringutils.CountDownFactory
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.Timer
import com.brinetia.brinetia.views.RoundCornerShrinkable
import kotlin.math.ceil

class BoostedOfferNetflix(view: View, val callback: ((String) -> Unit)) : GameColumnViewHolder(view), Timer,
    RewardRateDisplay {
    /**
     * The running boost countdown, or null when none is running. It is replaced on each
     * renderBoost and cleared by cancelTimer.
     */
    private var boostTimer: CountDownTimer? = null
    private val card: RoundCornerShrinkable = view.findViewById(R.id.game_shrink)
    private val title: TextView = view.findViewById(R.id.game_category)
    private val boost: TextView = view.findViewById(R.id.ends_in)
    private val unitsView: LinearLayout = view.findViewById(R.id.unit_circle_holder)
    private val unitsCrossedView: LinearLayout = view.findViewById(R.id.unit_crossed_circle_holder)
    private val unitsLabel: TextView = view.findViewById(R.id.units_word)
    private val unitsLabelCrossed: TextView = view.findViewById(R.id.units_word_crossed)

    override fun cancelTimer() {
        boostTimer?.cancel()
        boostTimer = null
    }

    override fun onBind(item: Game?) {
        if (item != null) {
            super.onBind(item)

            // The shadow is removed first and only added back in the image load callbacks, so a
            // card never shows a shadow without an image.
            card.removeShadow()
            // Stops a countdown left from the game this holder showed before, so it can't keep
            // writing into the boost label.
            cancelTimer()

            showRewardRate(item)

            // Uses the dedicated full image when there is one. Otherwise it picks a best fit from
            // imgList at IMAGE_RATIO and stores the pick in item.fullImg.
            if (item.fullNetflixImage.isNotEmpty()) {
                ImageLoader.loadRecyclerImage(
                    card.context,
                    card,
                    item.fullNetflixImage,
                    { mItem?.fullNetflixImage ?: "" },
                    { card.addShadow() }
                )
            } else {
                ImageLoader.loadBestFitRecyclerImage(
                    card, item.imgList, IMAGE_RATIO, 1, item.packageNumber,
                    { mItem?.packageNumber ?: "" },
                    {
                        item.fullImg = it
                        card.addShadow()
                    },
                    {
                        ImageLoader.loadRecyclerImage(
                            card.context,
                            card,
                            item.fullNetflixImage,
                            { mItem?.fullNetflixImage ?: "" },
                            { card.addShadow() }
                        )
                    }
                )
            }

            // The click handler captures the item bound here. It logs the click, counts a details
            // view tagged "mixlist", then opens the details screen.
            card.setOnClickListener(OneTimeClickListener {
                // Initiate game details
                Analytics.logEvent("BOOSTED_CARD_CLICK", mItem?.gameBundle)
                CommunicationManager.getInstance().incrementGameDetailsView(
                    it.context,
                    item.offerId,
                    item.packageNumber,
                    item.networkId,
                    "mixlist"
                )
                GameDetails.startActivity(it.context, item)
            })
        }
    }

    override fun renderBoost(game: Game, campaign: Campaign) {
        // Reset label text to reference um
        unitsLabel.setText(R.string.units_lower)
        unitsLabelCrossed.setText(R.string.units_lower)

        // Set title based on setting
        val showTitle = FeatureManager.checkEnabled("mixlist_titles")
        title.text = if (showTitle) game.title else game.category

        // Set units, unit crossed, and UM
        val boostTimes = campaign.getAdjustedMultiplier(game.unitMultiplier)
        // The grey crossed row shows the game's base unit multiplier. The row below shows the
        // boosted value.
        ImageLoader.setUnitCount(itemView.context, unitsCrossedView, game.unitMultiplier, ceil(boostTimes).toInt(),
            UNIT_DIAMETER, UNIT_SPACING, "unit_color_grey")
        ImageLoader.setUnitCount(itemView.context, unitsView, boostTimes, ceil(boostTimes).toInt(), UNIT_DIAMETER,
            UNIT_SPACING)

        // Assigning a new timer to boostTimer would not stop the old one, so it is cancelled
        // first.
        cancelTimer()

        // Set boost end time
        val timeRemaining = campaign.timeRemaining()
        val endsInText = itemView.context.getString(R.string.boost_ends_in_lower)
        // The timer writes its text into the boost view, counting down from the campaign's
        // remaining time with the "ends in" prefix.
        boostTimer = CountDownFactory.getEventTimer(
            itemView.context,
            boost,
            timeRemaining,
            endsInText,
            true,
            true,
            false,
            onFinish = {
                CampaignManager.cleanCampaignGames()
                callback(game.packageNumber)
            }
        ).start()
    }

    override fun renderBoostAndRewardRate(game: Game, campaign: Campaign) {
        // renderBoost resets both labels to units_lower, so it must run first, or it would
        // overwrite the reward rate text set below.
        renderBoost(game, campaign)

        // Add the reward rate to the unit labels
        unitsLabel.setText(RewardRateDisplay.boostedRewardRate)
        unitsLabelCrossed.setText(RewardRateDisplay.getUmRewardRate(game))
    }

    /**
     * Boosted cards only show units through the boost paths, so there is nothing to render here.
     */
    override fun renderRewardRate(game: Game) {
        // Nothing to render
    }

    override fun renderUnitMultiplier(game: Game) {
        // Nothing to render
    }

    companion object {
        private const val UNIT_DIAMETER = 10f
        private const val UNIT_SPACING = 2f
        private const val IMAGE_RATIO = 1.7619047f
    }
}
