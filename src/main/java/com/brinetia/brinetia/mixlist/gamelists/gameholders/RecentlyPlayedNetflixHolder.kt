/*
 * Shows one recently played game as a card with a progress bar, a level label, an image and an
 * optional title. The bar's maximum is the game's gxpForLevel and its progress is gxp. The image
 * comes from fullNetflixImage when that is non-empty, otherwise from a best-fit pick out of
 * imgList. The card's shadow is removed before loading and added back in the load callback. The
 * title shows only when the "mixlist_titles" feature is enabled; otherwise it is GONE, so it takes
 * no space.
 */
package com.brinetia.brinetia.mixlist.gamelists.gameholders

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.mixlist.GameColumnViewHolder
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.views.RoundCornerShrinkable

class RecentlyPlayedNetflixHolder(view: View): GameColumnViewHolder(view) {
    override var disableImpressions = true
    companion object {
        /**
         * Target ratio handed to the best-fit loader when choosing from imgList.
         */
        private const val IMAGE_RATIO = 0.6904762f
    }
    private val progressBar = view.findViewById<ProgressBar>(R.id.game_progress)
    private val level = view.findViewById<TextView>(R.id.game_level)
    private val title = view.findViewById<TextView>(R.id.game_title)
    private val card = view.findViewById<RoundCornerShrinkable>(R.id.game_shrink)

    override fun onBind(item: Game?) {
        // A null item leaves every view exactly as the previous bind left it.
        item?.let{
            super.onBind(it)

            // Set again after super.onBind, so each bind ends with impressions disabled whatever
            // the base bind does.
            disableImpressions = true

            progressBar.max = it.gxpForLevel
            progressBar.progress = it.gxp

            // Cleared first so a recycled card shows no shadow until this image's load callback
            // adds it.
            card.removeShadow()
            if (it.fullNetflixImage.isNotEmpty()) {
                // The supplier lambda reads the holder's current mItem when it is called later,
                // not the item captured at bind time.
                ImageLoader.loadRecyclerImage(
                    card.context, card, it.fullNetflixImage,
                    { mItem?.fullNetflixImage?: "" },
                    { card.addShadow() })
            } else {
                ImageLoader.loadBestFitRecyclerImage(
                    card, it.imgList, IMAGE_RATIO, 0, it.packageNumber,
                    { mItem?.packageNumber ?: "" },
                    { game -> it.fullImg = game },
                    {
                        ImageLoader.loadRecyclerImage(
                            card.context,
                            card,
                            it.fullNetflixImage,
                            { mItem?.fullNetflixImage ?: "" },
                            { card.addShadow() })
                    })
            }

            val context = itemView.context
            // Fills the level_num template with displayGameLevel.
            level.text = StringHelper.insertString(
                StringInterpolator.getString(context, R.string.level_num),
                it.displayGameLevel.toString()
            )
            if (FeatureManager.checkEnabled("mixlist_titles")) {
                title.visibility = View.VISIBLE
                title.text = it.title
            } else {
                title.visibility = View.GONE
            }
        }
    }
}
