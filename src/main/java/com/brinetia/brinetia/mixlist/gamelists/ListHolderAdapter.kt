/*
 * A base adapter for the games in one row. It starts impression tracking when attached to a
 * recycler and gives each bound holder the row's position and title. It adds each bound holder as
 * a pending impression and removes it again when its view is recycled. It starts with an empty
 * list.
 */
package com.brinetia.brinetia.mixlist.gamelists

import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.impressions.ImpressionTracker
import com.brinetia.brinetia.mixlist.GameColumnViewHolder
import com.brinetia.brinetia.views.recyclerviews.BrinetiaAdapter

abstract class ListHolderAdapter
    : BrinetiaAdapter<Game, GameColumnViewHolder>(emptyList()), NestableAdapter {

    // Both stay null until the owning row holder binds, so holders bound earlier get null.
    override var nestedPosition: Int? = null
    override var rowTitle: String? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        ImpressionTracker.startTracking(recyclerView)
    }

    override fun onBindViewHolder(holder: GameColumnViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.nestedPosition = nestedPosition
        holder.rowTitle = rowTitle
        ImpressionTracker.addPendingImpression(holder)
    }

    override fun onViewRecycled(holder: GameColumnViewHolder) {
        super.onViewRecycled(holder)
        ImpressionTracker.removePendingImpression(holder)
    }


}
