/*
 * Binds a game to a card that shows its title and image. A tap logs an analytics event, reports a
 * game-details view with the "mixlist" source and opens the details screen for the bound game.
 */
package com.brinetia.brinetia.mixlist.gamelists.gameholders

import android.view.View
import android.widget.TextView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.mixlist.GameColumnViewHolder
import com.brinetia.brinetia.views.RoundCornerView
import com.brinetia.brinetia.views.ShrinkableConstraintLayout

class DiscoverWeeklyNetflixHolder(view: View): GameColumnViewHolder(view) {
    private val card = view.findViewById<ShrinkableConstraintLayout>(R.id.game_shrink)
    private val image = view.findViewById<RoundCornerView>(R.id.game_image)
    private val title = view.findViewById<TextView>(R.id.game_title)

    override var disableImpressions = true

    init {
        // The listener is set once per holder and reads mItem only when tapped, so it always acts
        // on the most recently bound game; a tap with no bound item does nothing.
        card.setOnClickListener( OneTimeClickListener { v ->
            mItem?.let {
                Analytics.logEvent("DISCOVER_WEEKLY_CARD_CLICK", it.getGameBundle())
                CommunicationManager.getInstance()
                    .incrementGameDetailsView(v.context, it.offerId, it.packageNumber, it.networkId, "mixlist")
                GameDetails.startActivity(v.context, it)
            }
        })
    }

    override fun onBind(item: Game?) {
        // A null item is ignored, so the views keep whatever the previous bind put there.
        item?.let {
            super.onBind(it)
            // This is set again after super.onBind, so it is true whatever the base call leaves it
            // as.
            disableImpressions = true
            title.text = it.title

            // The lambda reads the holder's current item URL when it is invoked, falling back to
            // an empty string when no item is bound.
            ImageLoader.loadRecyclerImage(image.context, image, it.imgURL,
                { mItem?.imgURL ?: "" }, null)
        }
    }
}
