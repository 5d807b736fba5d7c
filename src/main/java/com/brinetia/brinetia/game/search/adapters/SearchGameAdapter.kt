/*
 * Shows a list of SearchGame items in a RecyclerView with three row layouts: section titles, the
 * first item that is not a title drawn with the top-game layout, and every later result drawn with
 * the regular game layout. Each bound game row is queued as a pending impression in
 * ImpressionTracker and dropped from it when recycled. The tracker starts when the adapter is
 * attached, and pending impressions are flushed on the first holder creation and again on detach.
 */
package com.brinetia.brinetia.game.search.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.search.holders.SearchGameViewHolder
import com.brinetia.brinetia.game.search.holders.SearchTitleHolder
import com.brinetia.brinetia.game.search.models.GameSearchItem
import com.brinetia.brinetia.game.search.models.SearchGame
import com.brinetia.brinetia.game.search.models.SearchResultsTitle
import com.brinetia.brinetia.impressions.ImpressionTracker
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class SearchGameAdapter(private val games: List<SearchGame>) : RecyclerView.Adapter<SimpleViewHolder<out GameSearchItem>>() {

    companion object {
        private const val TITLE_TYPE = 0
        private const val FIRST_RESULT_TYPE = 1
        private const val OTHER_RESULT_TYPE = 2
    }

    /**
     * Cleared on the first onCreateViewHolder call, so the pending-impression flush there happens
     * once per adapter instance, before any of its rows is created.
     */
    private var justCreated = true

    override fun getItemCount(): Int
        = games.size

    /**
     * The list is rescanned on every call; for example [title, game A, title, game B] gives TITLE,
     * FIRST_RESULT, TITLE and OTHER_RESULT for positions 0 to 3.
     */
    override fun getItemViewType(position: Int): Int {

        // Index of the first item that is not a title, or -1 if there is none
        var firstResultIndex = -1

        for (i in 0 until games.size) {
            if (games[i] !is SearchResultsTitle) {
                firstResultIndex = i
                break
            }
        }

        return if (games[position] is SearchResultsTitle) {
            TITLE_TYPE
        }
        else {
            // This branch is reached only for a non-title item, so firstResultIndex is at least 0
            // here and the -1 case never matches.
            if (position == firstResultIndex) {
                FIRST_RESULT_TYPE
            }
            else {
                OTHER_RESULT_TYPE
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        ImpressionTracker.startTracking(recyclerView)
    }

    override fun onBindViewHolder(viewHolder: SimpleViewHolder<out GameSearchItem>, position: Int) {
        if (viewHolder is SearchTitleHolder) {
            viewHolder.onBind(games[position])
        } else if (viewHolder is SearchGameViewHolder) {
            viewHolder.onBind(games[position])
            // Only game rows are queued as impressions; title rows are just bound.
            ImpressionTracker.addPendingImpression(viewHolder)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SimpleViewHolder<out GameSearchItem> {

        if (justCreated) {
            justCreated = false
            ImpressionTracker.flushPendingImpressions(AppManager.getAppContext())
        }

        return when (viewType) {
            // The title layout's root is cast to TextView, so a different root view type would
            // throw ClassCastException here.
            TITLE_TYPE -> SearchTitleHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_search_title, viewGroup, false) as TextView)
            // The first result passes false as the second argument and every later result passes
            // true, alongside their different layouts.
            FIRST_RESULT_TYPE -> SearchGameViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_search_top_game, viewGroup, false), false)
            else -> SearchGameViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_search_game, viewGroup, false), true)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        ImpressionTracker.flushPendingImpressions(AppManager.getAppContext())
    }

    override fun onViewRecycled(holder: SimpleViewHolder<out GameSearchItem>) {
        super.onViewRecycled(holder)
        if (holder is SearchGameViewHolder) {
            // Drops the pending impression queued in onBindViewHolder, so each add is paired with
            // a removal when the row is reused.
            holder.onRecycle()
            ImpressionTracker.removePendingImpression(holder)
        }
    }
}
