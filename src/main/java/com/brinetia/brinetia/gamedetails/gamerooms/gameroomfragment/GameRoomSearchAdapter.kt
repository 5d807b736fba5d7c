/*
 * Feeds a paginated RecyclerView of game rooms from two lists kept in step: the shown rows, which
 * pass through Room.getFilteredRooms, and every room received, unfiltered. addGameRooms replaces
 * both lists, addPaginatedRooms appends to both, and clear empties both. Each shown row becomes a
 * loader holder or a long room holder, chosen by its isLoader flag.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomfragment

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.Room
import com.brinetia.brinetia.pagination.LoaderHolder
import com.brinetia.brinetia.pagination.PaginatedAdapter

class GameRoomSearchAdapter : PaginatedAdapter<GameRoom>(R.attr.colorBackground) {

    companion object {
        private const val LONG_ROOM = 1
        private const val LOADER_TYPE = 2
    }

    /**
     * Unfiltered rooms in arrival order, never bound to a row and only counted by allItemCount.
     */
    private val mAllItems = mutableListOf<GameRoom>()

    /**
     * Can differ from the shown row count, since the shown list holds only the filtered rooms.
     */
    val allItemCount get() = mAllItems.size

    fun addGameRooms(rooms: List<GameRoom>) {
        mItems.clear()
        mAllItems.clear()
        mItems.addAll(Room.getFilteredRooms(rooms))
        mAllItems.addAll(rooms)
        notifyDataSetChanged()
    }

    fun addPaginatedRooms(rooms: List<GameRoom>) {
        val initialLength = mItems.size
        mItems.addAll(Room.getFilteredRooms(rooms))
        mAllItems.addAll(rooms)
        // Only the rows that pass filtering are announced: with 10 rows shown and 3 of 5 new rooms
        // kept, rows 10 to 12 are inserted.
        notifyItemRangeInserted(initialLength, mItems.size - initialLength)
    }

    fun clear() {
        mItems.clear()
        mAllItems.clear()
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // getOrNull makes an out-of-range position fall back to the long room type instead of
        // throwing.
        val item = mItems.getOrNull(position)
        return if (item != null && item.isLoader()) {
            LOADER_TYPE
        } else {
            LONG_ROOM
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = mItems[position]

        when (holder) {
            is LoaderHolder -> {
                holder.onBind()
            }

            is LongGameRoomHolder -> {
                holder.onBind(item)
            }
        }
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return if (viewType == LOADER_TYPE) {
            onCreateLoader(viewGroup)
        } else {
            LongGameRoomHolder(
                LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.item_game_room_long, viewGroup, false)
            )
        }
    }
}
