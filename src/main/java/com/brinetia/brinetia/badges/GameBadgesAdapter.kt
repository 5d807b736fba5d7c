/*
 * Supplies a paginated list with two row kinds: loader rows and game badge cards. Items live in
 * the inherited mItems list. The view type for each position decides which holder is created and
 * how it is bound. New pages are appended with range notifications, so existing rows are not
 * rebound.
 */
package com.brinetia.brinetia.badges

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.pagination.LoaderHolder
import com.brinetia.brinetia.pagination.PaginatedAdapter

class GameBadgesAdapter() : PaginatedAdapter<Game>(R.attr.colorPrimary) {

    companion object {

        private const val GAME_TYPE = 0
        private const val LOADER_TYPE = 1
    }

    /**
     * A position beyond mItems yields null, which is treated as a game row.
     */
    override fun getItemViewType(position: Int): Int {

        val item = mItems.getOrNull(position)

        return when {

            item != null && item.isLoader() -> LOADER_TYPE
            else -> GAME_TYPE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder = when(viewType) {

            // Loader rows use the horizontal loader layout from PaginatedAdapter.
            LOADER_TYPE -> onCreateLoaderHorizontal(parent)
            else -> {
                val gameBadgeView = LayoutInflater.from(parent.context).inflate(R.layout.item_game_badges, parent, false)
                GameBadgeHolder(gameBadgeView)
            }
        }

        return holder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        when (viewHolder) {

            is LoaderHolder -> viewHolder.onBind()
            is GameBadgeHolder -> viewHolder.onBind(mItems[position])
        }
    }

    /**
     * Both branches notify only the inserted range. For example, with 5 items present, adding 3
     * notifies positions 5 to 7 (start 5, count 3). Adding an empty list notifies a count of 0.
     */
    fun addGames(games: List<Game>) {

        if (mItems.isEmpty()) {

            mItems.addAll(games)
            notifyItemRangeInserted(0, mItems.size)
        }
        else {

            val lastPos = mItems.size
            games.forEach { mItems.add(it) }
            notifyItemRangeInserted(lastPos, mItems.size - lastPos)
        }
    }

    fun clearItems() {

        mItems.clear()
        // A full refresh is needed because every row is removed.
        notifyDataSetChanged()
    }
}
