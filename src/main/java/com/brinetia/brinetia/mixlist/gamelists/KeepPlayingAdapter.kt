/*
 * Adapts one GameList into the keep-playing RecyclerView row, reading its games through
 * GameListManager. Items are seeded from getGamesFromList at construction. addAll appends only the
 * games the manager accepts. notifyKeepPlaying rebuilds items after addKeepPlayingGame has flagged
 * pids dirty, then sends targeted notifications or a full refresh. Loader items bind to a loader
 * holder, and the rest bind to KeepPlayingNetflixHolder along with the row's nestedPosition and
 * rowTitle.
 */
package com.brinetia.brinetia.mixlist.gamelists

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.impressions.ImpressionTracker
import com.brinetia.brinetia.impressions.Impressionable
import com.brinetia.brinetia.mixlist.GameRowViewHolder
import com.brinetia.brinetia.mixlist.gamelists.gameholders.KeepPlayingNetflixHolder
import com.brinetia.brinetia.mixlist.horizontalgametiles.needsFullRefresh
import com.brinetia.brinetia.pagination.LoaderHolder
import com.brinetia.brinetia.pagination.PaginatedAdapter

class KeepPlayingAdapter(val list: GameList) :
    PaginatedAdapter<Game>(R.attr.colorBackground),
    NestableAdapter {

    override var nestedPosition: Int? = null
    override var rowTitle: String? = null

    companion object {
        private const val GAME_TYPE = 0
        private const val LOADER_TYPE = 1
    }

    init {
        items.addAll(GameListManager.getGamesFromList(list))
    }

    /**
     * The inserted range is computed after appending. For example, 5 items plus 2 added gives an
     * insertion at 5 for 2 items.
     */
    fun addAll(games: List<Game>) {
        val addedItems = GameListManager.addInstalls(games)
        items.addAll(addedItems)
        notifyItemRangeInserted(items.size - addedItems.size, addedItems.size)
    }

    override fun getItemViewType(position: Int): Int {
        return if (items.getOrNull(position)?.isLoader() == true) {
            LOADER_TYPE
        } else {
            GAME_TYPE
        }
    }

    /**
     * Dirty pids are read before any clear. Old positions come from items before the rebuild, and
     * new positions come from list.pids, where -1 means absent.
     */
    fun notifyKeepPlaying() {
        val dirtyPids = list.getDirty()

        val currentIndices = mutableMapOf<String, Int>()
        dirtyPids.forEach {
            val index = items.indexOfFirst { item -> item.packageNumber == it }
            currentIndices[it] = index
        }

        val updatedIndices = mutableMapOf<String, Int>()
        dirtyPids.forEach {
            val index = list.pids.indexOfFirst { pid -> pid == it }
            updatedIndices[it] = index
        }

        val oldSize = items.size
        // Update list
        items.clear()
        items.addAll(GameListManager.getGamesFromList(list))

        // When needsFullRefresh says so, the whole row is redrawn and the dirty flags are cleared
        // without per-item notifications.
        if (needsFullRefresh(dirtyPids, currentIndices, updatedIndices, oldSize, items.size)) {
            notifyDataSetChanged()
            list.clearDirty()
            return
        }

        for (pid in dirtyPids) {
            val currentIndex = currentIndices[pid] ?: continue
            val updatedIndex = updatedIndices[pid] ?: continue
            // A pid absent both before and after has nothing to report.
            if (currentIndex < 0 && updatedIndex < 0) { continue }

            if (updatedIndex < 0) {
                notifyItemRemoved(currentIndex)
                continue
            }

            if (currentIndex < 0) {
                notifyItemInserted(updatedIndex)
                continue
            }

            // For example, a pid moving from 3 to 0 sends a move from 3 to 0, then rebinds
            // position 3 here and position 0 below.
            if (currentIndex != updatedIndex) {
                notifyItemMoved(currentIndex, updatedIndex)
                notifyItemChanged(currentIndex) // update current keep playing section if necessary
            }

            // This is reached for a pid that kept its position too, so that game is still rebound
            // with fresh data.
            notifyItemChanged(updatedIndex)
        }

        list.clearDirty()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        ImpressionTracker.startTracking(recyclerView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LoaderHolder -> {
                holder.onBind()
            }
            is KeepPlayingNetflixHolder -> {
                // Row context is copied onto the holder on each bind, because holders are reused
                // across positions.
                holder.nestedPosition = nestedPosition
                holder.rowTitle = rowTitle
                holder.onBind(items[position])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            LOADER_TYPE -> {
                onCreateLoaderHorizontal(parent)
            }
            else -> {
                val root = LayoutInflater.from(parent.context).inflate(R.layout.item_keep_playing_netflix, parent, false)
                KeepPlayingNetflixHolder(root)
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Pending impressions are dropped only for GameRowViewHolder instances, and the cast
        // relies on them also being Impressionable.
        if (holder is GameRowViewHolder) {
            ImpressionTracker.removePendingImpression(holder as Impressionable)
        }
    }
}
