/*
 * Header row for a vertical game list that picks one of three looks in onBind from its boosted
 * flag and CampaignManager's boosted-campaign count. Once wired through notifyMainRecycler, it
 * also updates the outer recycler's scrollType whenever the row is touched.
 */
package com.brinetia.brinetia.mixlist.verticalgametiles

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.campaigns.CampaignManager
import com.brinetia.brinetia.mixlist.GameRowViewHolder
import com.brinetia.brinetia.mixlist.gamelists.Listception
import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler

class BoostedTitleHolder(
    view: View,
    val boosted: Boolean
) : GameRowViewHolder(view), Listception {
    private val boostView: TextView = view.findViewById(R.id.boosted)
    private val lightning: ImageView = view.findViewById(R.id.lightning_boost)
    override var disableImpressions = true

    override fun notifyMainRecycler(recyclerView: SmoothPaginatedRecycler) {
        // setOnTouchListener holds a single listener, so each call replaces the previous one and
        // only the most recently passed recycler is updated.
        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Switch the main recycler's scroll type on touch; the event is not consumed
                recyclerView.scrollType = 1
                return false
            }

        })
    }

    override fun onBind() {
        super.onBind()
        // Only this case keeps the lightning icon visible, so the early return skips the shared
        // hide at the end. Boosted with zero campaigns hides both views, and boosted false shows
        // the more-games text without the icon.
        if(boosted && CampaignManager.numberOfBoostedCampaigns() > 0) {
            boostView.text = itemView.context.getString(R.string.boosted_games)
            boostView.visibility = View.VISIBLE
            lightning.visibility = View.VISIBLE
            return
        }

        if(boosted) {
            boostView.visibility = View.GONE
        }
        else {
            boostView.text = itemView.context.getString(R.string.more_games)
            boostView.visibility = View.VISIBLE
        }
        lightning.visibility = View.GONE
    }
}
