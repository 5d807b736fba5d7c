/*
 * Feeds a horizontal RecyclerView from a copied list of games. The kind of holder it creates
 * depends on one type fixed for the whole adapter, not on per-row view types. Holders are bound,
 * reset on detach and recycled through the adapter callbacks. replaceAll swaps in a new list and
 * reads the matching set of dirty package numbers from GameManager. It sends per-row notifications
 * for those codes unless needsFullRefresh says they can't express the change, and then refreshes
 * the whole list; a dirty row that moved scrolls the list back to the top.
 */
package com.brinetia.brinetia.mixlist.horizontalgametiles

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager

class HorizontalAdapter(
    items: List<Game>,
    val type: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val KEEP_PLAYING_TYPE = 0
        const val DISCOVER_WEEKLY_TYPE = 1
    }

    /**
     * Copied with toList so changes to the caller's list do not change the rows until replaceAll
     * runs.
     */
    private var games = items.toList()

    override fun getItemCount() = games.size

    /**
     * Holders that do not implement OldHorizontalViewHolder are left unbound.
     */
    override fun onBindViewHolder(vH: RecyclerView.ViewHolder, position: Int) {
        (vH as? OldHorizontalViewHolder)?.onBind(
            games[position],
            position,
            itemCount
        )
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // viewType is ignored and every row uses the adapter's type. Any value other than
        // KEEP_PLAYING_TYPE gives discover weekly cards.
        return if (type != KEEP_PLAYING_TYPE) {
            DiscoverWeeklyHolder(
                LayoutInflater
                    .from(viewGroup.context)
                    .inflate(
                        R.layout.discover_weekly_item,
                        viewGroup,
                        false
                    )
            )
        } else {
            KeepPlayingHolder(
                LayoutInflater
                    .from(viewGroup.context)
                    .inflate(
                        R.layout.keep_playing_item,
                        viewGroup,
                        false
                    )
            )
        }
    }

    override fun onViewDetachedFromWindow(viewHolder: RecyclerView.ViewHolder) {
        // Resets the holder once its view leaves the window.
        super.onViewDetachedFromWindow(viewHolder)
        (viewHolder as? OldHorizontalViewHolder)?.reset()
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Only the two known holder types are told to release their resources.
        if (holder is DiscoverWeeklyHolder) {
            holder.onRecycle()
        } else if (holder is KeepPlayingHolder) {
            holder.onRecycle()
        }
    }

    /**
     * Only games whose packageNumber is in the dirty set for this type get notifications. Other
     * changed rows are not refreshed unless the whole list has to be.
     */
    fun replaceAll(
        recycler: RecyclerView?,
        games: List<Game>,
        clear: Boolean
    ) {
        // The dirty set follows the adapter's type, and any type other than KEEP_PLAYING_TYPE
        // reads discoverDirty.
        val setOfCodes = if (type == KEEP_PLAYING_TYPE)
            GameManager.getInstance().keepDirty
        else
            GameManager.getInstance().discoverDirty

        // Clear / initialize
        if (clear) {
            // The clear path replaces every row and skips the dirty-set logic and the scrolling.
            this.games = games.toList()
            notifyDataSetChanged()
            return
        }

        var scrollToTop = false

        // Old positions must be taken before this.games is replaced below. A value of -1 means the
        // code was not in the old list.
        val oldPositions = setOfCodes.associateWith { code ->
            this.games.indexOfFirst { it.packageNumber == code }
        }

        val newPositions = setOfCodes.associateWith { code ->
            games.indexOfFirst { it.packageNumber == code }
        }
        val oldSize = this.games.size
        this.games = games.toList()

        // Example: with dirty codes a and b, a moves from 0 to 2 and b from 3 to 1. Two codes
        // changed, so the whole list is refreshed.
        if (needsFullRefresh(setOfCodes, oldPositions, newPositions, oldSize, this.games.size)) {
            notifyDataSetChanged()
            // As below, a row that moved scrolls the list to the top.
            if (setOfCodes.any { oldPositions[it] != newPositions[it] && oldPositions[it] != -1 && newPositions[it] != -1 }) {
                recycler?.scrollToPosition(0)
            }
            return
        }

        for (code in setOfCodes) {
            // Both maps were built over setOfCodes, so the elvis only skips a code that has no
            // entry in one of them.
            val oldPos = oldPositions[code] ?: continue
            val newPos = newPositions[code] ?: continue
            if (oldPos < 0 && newPos < 0) {
                continue
            }
            if (newPos < 0) {
                notifyItemRemoved(oldPos)
                continue
            }
            if (oldPos < 0) {
                notifyItemInserted(newPos)
                continue
            }
            if (oldPos != newPos) {
                // After the move, both positions get change notifications so those rows rebind
                // with their new data.
                notifyItemMoved(oldPos, newPos)
                notifyItemChanged(oldPos)
                notifyItemChanged(newPos)
                scrollToTop = true
            } else {
                notifyItemChanged(newPos)
            }
        }

        // Scroll to top if an item moved
        if (scrollToTop && recycler != null) {
            // The scroll happens once, after all notifications for this call have been sent.
            recycler.scrollToPosition(0)
        }
    }

}

/**
 * True when the dirty rows' new positions can't be sent as per-row notifications: several of them
 * changed, or the list's size changed by more than their inserts and removals explain. -1 marks a
 * row that is not in that list.
 */
fun needsFullRefresh(dirty: Collection<String>, oldPositions: Map<String, Int>, newPositions: Map<String, Int>,
                     oldSize: Int, newSize: Int): Boolean {
    // Collects the dirty codes whose position differs, including inserted codes (old -1) and
    // removed codes (new -1).
    val changed = dirty.filter { oldPositions[it] != newPositions[it] }
    // Example: oldSize 5 and one dirty code inserted (old -1, new 2) with newSize 6 gives 5 + 1 -
    // 0 = 6, so per-row notifications are enough. If newSize were 7, a row outside the dirty set
    // was also added, and the whole list is refreshed.
    return changed.size > 1 || oldSize + changed.count { oldPositions[it] == -1 } -
            changed.count { newPositions[it] == -1 } != newSize
}
