/*
 * Binds one search-result game card in a recycler list, filling its views from a
 * SearchGameViewModel that is built fresh from the SearchGame item on every bind. onBind cancels
 * any running countdown, builds the model, fills the views group by group (click handling, images,
 * text, unit circles, boost and coming-soon badges), and then starts the model's timer. When that
 * timer calls back it runs onBind on the same item again, so the card redraws itself. The class
 * also reports impressions using the bound item and its adapter position, and frees its images
 * when recycled.
 */
package com.brinetia.brinetia.game.search.holders

import com.brinetia.brinetia.impressions.ImpressionListData
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.search.models.SearchGame
import com.brinetia.brinetia.game.search.models.SearchGameQuery
import com.brinetia.brinetia.game.search.models.SearchGameViewModel
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.impressions.ImpressionUtils
import com.brinetia.brinetia.impressions.ImpressionUtilsImpl
import com.brinetia.brinetia.impressions.Impressionable
import com.brinetia.brinetia.utils.Timer
import com.brinetia.brinetia.views.RoundCornerShrinkable
import com.brinetia.brinetia.views.RoundCornerView
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class SearchGameViewHolder(private val view: View, private val coloredTimer: Boolean) : SimpleViewHolder<SearchGame>(view),
    Timer, Impressionable, ImpressionUtils by ImpressionUtilsImpl {

    companion object {

        /**
         * Diameter and spacing are passed to ImageLoader.setUnitCount for both the normal and the
         * crossed-out unit circle rows, so the two rows are drawn at the same size.
         */
        private const val UNIT_DIAMETER = 10f
        private const val UNIT_SPACING = 2f
        private const val ICON_CORNER_RADIUS = 100
    }

    private val gameCardView: ShrinkableConstraintLayout = view.findViewById(R.id.gameCard)
    private val gameIconView: RoundCornerView? = view.findViewById(R.id.gameIcon)

    /**
     * The card doubles as the large image view only in layouts whose card implements
     * RoundCornerShrinkable; otherwise this is null and addImages skips the large image and its
     * shadow.
     */
    private val gameImageView: RoundCornerShrinkable? = if (gameCardView is RoundCornerShrinkable) {
        gameCardView
    } else {
        null
    }

    private val gameTitleView: TextView = view.findViewById(R.id.gameTitle)
    private val gameCategoryView: TextView = view.findViewById(R.id.gameCategory)
    private val gameRatingIconView: ImageView = view.findViewById(R.id.gameStar)
    private val unitsCirclesView: LinearLayout = view.findViewById(R.id.unitsCircles)
    private val gameInstalledView: TextView = view.findViewById(R.id.gameInstalled)
    private val gameInstalledIconView: ImageView = view.findViewById(R.id.gameInstalledIcon)
    private val unitsCirclesCrossedView: LinearLayout = view.findViewById(R.id.unitsCirclesCrossed)
    private val unitsCrossLineView: View = view.findViewById(R.id.unitsCrossLine)
    private val boostLayoutView: View = view.findViewById(R.id.gameBoostStamp)
    private val bottomBoostedView: ImageView = view.findViewById(R.id.bottomBoosted)
    private val comingSoonLayoutView: View = view.findViewById(R.id.comingSoonStamp)
    private val gameArrowView: View? = view.findViewById(R.id.gameArrow)
    private val rewardRateTitle: TextView = view.findViewById(R.id.rewardRateTitle)
    private val unitsWordView: TextView = view.findViewById(R.id.unitsWord)
    private val unitsWordCrossedView: TextView = view.findViewById(R.id.unitsWordCrossed)
    private val unitsMargin: View? = view.findViewById(R.id.unitsMargin)

    /**
     * Holds the countdown from the current bind so that cancelTimer and the next onBind can stop
     * it before a new one replaces it.
     */
    private var timer: CountDownTimer? = null

    /**
     * The crossed-out row draws the item's own unitMultiplier in grey, while addGameInformation
     * draws model.getUnitMultiplier() in the normal row. One visibility value controls the
     * crossed-out word, circles, strike line and boost stamp together.
     */
    private fun addBoostedInformation(item: SearchGame, model: SearchGameViewModel) {
        val boostedVisibility = model.getBoostedVisibility()

        unitsWordCrossedView.visibility = boostedVisibility
        unitsCirclesCrossedView.visibility = boostedVisibility
        unitsCrossLineView.visibility = boostedVisibility

        ImageLoader.setUnitCount(
            itemView.context, unitsCirclesCrossedView, item.unitMultiplier, model.getMaxUnitMultiplier(), UNIT_DIAMETER, UNIT_SPACING, "unit_color_grey"
        )

        boostLayoutView.visibility = boostedVisibility
        bottomBoostedView.visibility = model.getBottomBoostedVisibility()
    }

    private fun addClickListener(model: SearchGameViewModel) {
        // Clickable and enabled state follow the same model flag, so a card that can't be clicked
        // also shows as disabled.
        gameCardView.isClickable = model.isClickable()
        gameCardView.isEnabled = model.isClickable()

        val clickListener = model.getClickListener(itemView.context)
        // A null listener from the model is passed as null, which removes any listener left from a
        // previous bind of this recycled holder.
        gameCardView.setOnClickListener(clickListener?.let { listener ->
            View.OnClickListener { view: View ->
                listener(view)
            }
        })
    }

    private fun addComingSoonInformation(model: SearchGameViewModel) {
        comingSoonLayoutView.visibility = model.getComingSoonVisibility()
        gameArrowView?.visibility = model.getArrowVisibility()
    }

    private fun addGameInformation(item: SearchGame, model: SearchGameViewModel) {
        gameTitleView.text = item.choppedTitle
        gameCategoryView.text = model.getCategoryAndRating(itemView.context)
        gameRatingIconView.visibility = model.getRatingVisibility()

        ImageLoader.setUnitCount(itemView.context, unitsCirclesView, model.getUnitMultiplier(), model.getMaxUnitMultiplier(), UNIT_DIAMETER, UNIT_SPACING)

        val installedVisibility = model.getInstalledVisibility()
        gameInstalledView.visibility = installedVisibility
        gameInstalledIconView.visibility = installedVisibility
    }

    private fun addImages(item: SearchGame) {
        // The shadow is removed first and only added back in onComplete, so a recycled card shows
        // no shadow until its new image has loaded.
        gameImageView?.removeShadow()
        if (gameIconView != null) {
            gameIconView.setCornerSize(ICON_CORNER_RADIUS)
            // The urlCheck lambda reads mItem each time it runs, so it returns the URL of whatever
            // item is bound at that moment rather than the item passed in.
            ImageLoader.loadRecyclerImage(gameIconView.context, gameIconView, item.imgURL, urlCheck = {
                mItem?.imgURL ?: ""
            })
        }

        if (gameImageView != null) {
            ImageLoader.loadRecyclerImage(gameImageView.context, gameImageView, item.fullNetflixImage,
                urlCheck = {
                    mItem?.fullNetflixImage ?: ""
                }, onComplete = {
                    gameImageView.addShadow()
                })
        }
    }

    private fun addRewardRateStrings(model: SearchGameViewModel) {
        rewardRateTitle.text = model.getRewardRateTitle()
        unitsWordCrossedView.text = model.getUnboostedUnitsText(itemView.context)
        unitsWordView.text = model.getUnitsText(itemView.context)

        // Assigning layoutParams back to the view, rather than only changing the height field,
        // makes Android request a new layout so the new margin height takes effect.
        unitsMargin?.layoutParams = unitsMargin?.layoutParams?.apply {
            height = model.getDynamicMargin(itemView.context)
        }
    }

    override fun cancelTimer() {
        timer?.cancel()
        timer = null
    }

    override fun getImpressionListData(): ImpressionListData {
        return getImpressionListDataLogic(adapterPosition, null, null, mItem?.searchQuery)
    }

    override fun getPackageNumber(): String? {
        return mItem?.packageNumber
    }

    override fun isOnScreen(): Boolean {
        return isOnScreenLogic(view)
    }

    /**
     * The order of steps matters: the old timer is cancelled before the views are refilled, so a
     * countdown started for an earlier item can't rebind this holder after it shows a different
     * game.
     */
    override fun onBind(item: SearchGame) {
        super.onBind(item)

        cancelTimer()

        val model = SearchGameViewModel(item, coloredTimer)
        addClickListener(model)
        addImages(item)
        addGameInformation(item, model)
        addBoostedInformation(item, model)
        addComingSoonInformation(model)
        addRewardRateStrings(model)

        // The callback calls onBind on the same item again. That call cancels this timer and
        // creates a new one, so only one timer per holder is active at a time.
        timer = model.getTimer(gameCategoryView) { onBind(item) }
    }

    override fun onRecycle() {
        super.onRecycle()
        // gameImageView is either gameCardView or null, so unloading the card here also covers the
        // large image.
        gameIconView?.let { ImageLoader.unloadImage(it) }
        gameCardView.let { ImageLoader.unloadImage(it) }
    }

    override fun trackImpression() {
        // Passes the same adapter position and search query as getImpressionListData, so the
        // tracked impression matches the reported list data.
        trackImpressionLogic(view, mItem, false, adapterPosition, null, null, mItem?.searchQuery)
    }
}
