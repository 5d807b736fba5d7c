/*
 * A list-row holder draws one game as a large image card, with a units row and a pxp row beneath
 * it. The lower rows switch between a boosted-campaign layout, a reward-rate layout and a plain
 * multiplier layout. onBind resets the row: it cancels any running countdown, drops the card
 * shadow and loads the image, adding the shadow back on completion. It then hands off to the
 * superclass showRewardRate. Each render method sets the visibility of the shared views itself, so
 * the last one called decides what is shown. The boost countdown is the only mutable field;
 * renderBoost starts it and cancelTimer clears it.
 */
package com.brinetia.brinetia.mixlist.gamelists.gameholders

import android.content.Context
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.campaigns.Campaign
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.RewardRateDisplay
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.mixlist.GameRowViewHolder
import com.brinetia.brinetia.mixlist.gamelists.Listception
import com.brinetia.brinetia.stringutils.CountDownFactory
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.Timer
import com.brinetia.brinetia.views.RoundCornerShrinkable
import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler
import kotlin.math.ceil

class OfferNetflix(view: View) : GameRowViewHolder(view), Listception, Timer, RewardRateDisplay {
    private val card = view.findViewById<RoundCornerShrinkable>(R.id.game_shrink)
    private val category = view.findViewById<TextView>(R.id.game_category)
    private val title = view.findViewById<TextView>(R.id.game_title)

    private val boostView: View = view.findViewById<View>(R.id.boost_layout)
    private val bottomBoost = view.findViewById<ImageView>(R.id.bottom_boosted)
    private val pxpView = view.findViewById<LinearLayout>(R.id.pxp_circle_holder)
    private val pxpWord = view.findViewById<TextView>(R.id.pxp_word)
    private val unitsView = view.findViewById<LinearLayout>(R.id.unit_circle_holder)
    private val unitsWord = view.findViewById<TextView>(R.id.units_word)
    private val unitsCrossedLine = view.findViewById<View>(R.id.unit_line)
    private val rewardRate = view.findViewById<TextView>(R.id.reward_rate_title)
    /**
     * Holds the countdown started by renderBoost and is null when none is running; its finish
     * callback rebinds the game it was created for.
     */
    private var boostTimer: CountDownTimer? = null

    /**
     * Setting the field to null after cancelling makes repeated calls harmless no-ops.
     */
    override fun cancelTimer() {
        if (boostTimer != null) {
            boostTimer?.cancel()
            boostTimer = null
        }
    }

    /**
     * The touch listener returns false, so the touch is not consumed and the card's click handling
     * still runs; it only switches the recycler to scroll type 1 when the card is touched.
     */
    override fun notifyMainRecycler(recyclerView: SmoothPaginatedRecycler) {
        card.addOnTouchListener { _, _ ->
            recyclerView.setScrollType(1)
            false
        }
    }

    override fun onBind(game: Game?) {
        super.onBind(game)
        // Cancelled first because the old countdown's finish callback would otherwise call onBind
        // with the previous game after this row was reused.
        cancelTimer()
        // The shadow stays off until an image finishes loading; every onComplete path below adds
        // it back.
        card.removeShadow()
        if (game != null) {
            //NETFLIX
            if (game.fullNetflixImage.isNotEmpty()) {
                // urlCheck reads mItem when the lambda runs, not the captured game, so it reports
                // the item bound to this row at that moment.
                ImageLoader.loadRecyclerImage(
                    card.context,
                    card,
                    game.fullNetflixImage,
                    urlCheck = { mItem?.fullNetflixImage ?: "" },
                    onComplete = {
                        card.addShadow()
                    }
                )
            } else {
                // Without a dedicated image URL, a best-fit image is chosen from imgList at
                // IMAGE_RATIO and kept in game.fullImg; on cancel, the single-URL loader is tried
                // instead.
                ImageLoader.loadBestFitRecyclerImage(
                    card,
                    game.imgList,
                    IMAGE_RATIO,
                    1,
                    game.packageNumber,
                    postCheck = { mItem?.packageNumber ?: "" },
                    onComplete = {
                        game.fullImg = it
                        card.addShadow()
                    },
                    onCancel = {
                        ImageLoader.loadRecyclerImage(
                            card.context,
                            card,
                            game.fullNetflixImage,
                            urlCheck = { mItem?.fullNetflixImage ?: "" },
                            onComplete = {
                                card.addShadow()
                            }
                        )
                    }
                )

            }
            showRewardRate(game)
            // The click logs with mItem's bundle but passes the captured game to the view counter
            // and the details screen, tagging the view with the "mixlist" source.
            card.setOnClickListener(OneTimeClickListener {
                Analytics.logEvent("MIXLIST_CARD_CLICK", mItem?.gameBundle)
                CommunicationManager.getInstance().incrementGameDetailsView(
                    it.context,
                    game.offerId,
                    game.packageNumber,
                    game.networkId,
                    "mixlist"
                )
                GameDetails.startActivity(it.context, game)
            })
        }
    }

    /**
     * Shows the base units with a crossed line next to the boosted units. For example, if
     * getAdjustedMultiplier returns 2.5 for a unitMultiplier of 2, ceil gives 3. The grey
     * unitsView then gets 2 and pxpView gets 2.5, both with a count of 3.
     */
    override fun renderBoost(game: Game, campaign: Campaign) {
        unitsCrossedLine.visibility = View.VISIBLE
        boostView.visibility = View.VISIBLE
        bottomBoost.visibility = View.VISIBLE
        bottomBoost.setImageResource(R.drawable.icon_lightning_bolt)
        unitsView.visibility = View.VISIBLE
        unitsWord.visibility = View.VISIBLE

        unitsWord.setText(R.string.units_lower)
        pxpWord.setText(R.string.units_lower)
        rewardRate.setText(R.string.empty_string)

        // The feature flag picks the title text: game title when enabled, category otherwise; the
        // title view is shown either way.
        val textTitle = FeatureManager.checkEnabled("mixlist_titles")

        title.visibility = View.VISIBLE
        title.text = if (textTitle) game.title else game.category
        category.setTextColor(
            getAttrColor(
                itemView.context,
                R.attr.textOnDark
            )
        )

        // The countdown writes its text into the category view; when it finishes it rebinds the
        // same game, which redraws the row from scratch.
        boostTimer = CountDownFactory.getEventTimer(
            itemView.context,
            category,
            campaign.timeRemaining(),
            itemView.context.getString(R.string.boost_ends_in_lower),
            true,
            true,
            false
        ) { onBind(game) }.start()

        val advertiserBoost = campaign.getAdjustedMultiplier(game.unitMultiplier)

        ImageLoader.setUnitCount(
            itemView.context,
            unitsView,
            game.unitMultiplier,
            ceil(advertiserBoost).toInt(),
            UNIT_DIAMETER,
            UNIT_SPACING,
            "unit_color_grey"
        )
        ImageLoader.setUnitCount(
            itemView.context,
            pxpView,
            advertiserBoost,
            ceil(advertiserBoost).toInt(),
            UNIT_DIAMETER,
            UNIT_SPACING
        )
    }

    /**
     * Order matters: renderBoost sets both word labels to units_lower, so the rate texts must be
     * written afterwards or they would be overwritten.
     */
    override fun renderBoostAndRewardRate(game: Game, campaign: Campaign) {
        renderBoost(game, campaign)
        unitsWord.text = RewardRateDisplay.getUmRewardRate(game)
        pxpWord.text = RewardRateDisplay.boostedRewardRate
    }

    /**
     * The boost layout and base units row are hidden; only pxpView is used, showing the game's
     * units with a count of 4 under the reward-rate heading.
     */
    override fun renderRewardRate(game: Game) {
        unitsCrossedLine.visibility = View.GONE
        boostView.visibility = View.GONE
        unitsWord.visibility = View.GONE
        unitsView.visibility = View.GONE
        title.visibility = View.VISIBLE
        title.text = game.title

        // A new arrival swaps the category text for a yellow new-arrival label with a star icon;
        // other games show their category in the theme's on-dark color.
        if (game.isNewArrival) {
            bottomBoost.visibility = View.VISIBLE
            bottomBoost.setImageResource(R.drawable.icon_star_yellow)
            category.text = itemView.context.getString(R.string.new_arrival_lower)
            category.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.melBrightYellow
                )
            )
        } else {
            bottomBoost.visibility = View.GONE
            category.text = game.category
            category.setTextColor(
                getAttrColor(
                    itemView.context,
                    R.attr.textOnDark
                )
            )
        }

        rewardRate.text = RewardRateDisplay.rewardRateTerm
        pxpWord.text = RewardRateDisplay.getUmRewardRate(game)

        ImageLoader.setUnitCount(
            itemView.context,
            pxpView,
            game.unitMultiplier,
            4,
            UNIT_DIAMETER,
            UNIT_SPACING
        )
    }

    /**
     * With the titles flag on, both rows are shown: unitsView gets the units and pxpView gets pxp
     * circles. With it off, only pxpView is used, holding the units and labelled units_lower.
     */
    override fun renderUnitMultiplier(game: Game) {
        unitsCrossedLine.visibility = View.GONE
        boostView.visibility = View.GONE
        rewardRate.setText(R.string.empty_string)

        // Same new-arrival handling as in renderRewardRate, so either method leaves the category
        // label consistent.
        if (game.isNewArrival) {
            bottomBoost.visibility = View.VISIBLE
            bottomBoost.setImageResource(R.drawable.icon_star_yellow)
            category.text = itemView.context.getString(R.string.new_arrival_lower)
            category.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.melBrightYellow
                )
            )
        } else {
            bottomBoost.visibility = View.GONE
            category.text = game.category
            category.setTextColor(
                getAttrColor(
                    itemView.context,
                    R.attr.textOnDark
                )
            )
        }

        val textTitle = FeatureManager.checkEnabled("mixlist_titles")
        title.visibility = if (textTitle) View.VISIBLE else View.GONE
        title.text = game.title

        if (textTitle) {
            unitsWord.visibility = View.VISIBLE
            unitsView.visibility = View.VISIBLE
            pxpWord.setText(R.string.notification_pxp)
            ImageLoader.setUnitCount(
                itemView.context,
                unitsView,
                game.unitMultiplier,
                4,
                UNIT_DIAMETER,
                UNIT_SPACING
            )
            ImageLoader.setCircleCount(
                itemView.context,
                pxpView,
                game.pxpMultiplier,
                4,
                PXP_DIAMETER,
                PXP_SPACING
            )
        } else {
            unitsWord.visibility = View.GONE
            unitsView.visibility = View.GONE
            pxpWord.setText(R.string.units_lower)
            ImageLoader.setUnitCount(
                itemView.context,
                pxpView,
                game.unitMultiplier,
                4,
                UNIT_DIAMETER,
                UNIT_SPACING
            )
        }
    }

    /**
     * Only delegates, so the behaviour is exactly the superclass's.
     */
    override fun showRewardRate(game: Game) {
        super.showRewardRate(game)
    }

    /**
     * Sizes passed to ImageLoader: unit icons use diameter 10 and spacing 2, pxp circles use
     * diameter 9 and spacing 3.
     */
    companion object {
        private const val UNIT_DIAMETER = 10f
        private const val UNIT_SPACING = 2f
        private const val PXP_DIAMETER = 9f
        private const val PXP_SPACING = 3f
        private const val IMAGE_RATIO = 1.7619047f
    }
}
