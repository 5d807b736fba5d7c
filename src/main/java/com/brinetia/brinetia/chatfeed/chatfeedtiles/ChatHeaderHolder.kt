/*
 * Binds the chat feed's header row: a search bar that opens user search, and a horizontal list of
 * game rooms copied from UltraRoomManager.activeRooms. The local rooms list is the adapter's only
 * data, so each change to it is followed by a notify call. The room list's scroll position is kept
 * in the companion and shared by every header instance: saveScrollState stores it, onBind restores
 * it after refreshing, and clear drops it.
 */
package com.brinetia.brinetia.chatfeed.chatfeedtiles

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.chatfeed.Conversation
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.search.UserSearchActivity
import com.brinetia.brinetia.user.UserManager

/**
 * The top of the chat feed: a search bar for finding people and a horizontal list of the user's
 * active game rooms.
 */
class ChatHeaderHolder(view: View) : ChatFeedHolder(view) {

    companion object {
        // Scroll position of the room list, kept while the header is recycled
        private var roomsScrollState: Parcelable? = null

        /**
         * User search opens, sliding in from the top, only when promptSignupWall runs the block it
         * is given.
         */
        fun searchBarClick(context: Context) {
            UserManager.promptSignupWall(context, "GUEST_CONVERT_CHAT") {
                Analytics.logEvent("CHAT_SEARCH_BAR_SELECTED", context)
                context.startActivity(Intent(context, UserSearchActivity::class.java))
                (context as? Activity)?.overridePendingTransition(R.anim.slide_from_top_bar, R.anim.nothing)
            }
        }
    }

    private val rooms = mutableListOf<GameRoom>()
    private val roomList: RecyclerView = view.findViewById(R.id.room_recycler)
    /**
     * Binds rooms by position and calls onRecycle on each room cell the list recycles.
     */
    private val roomAdapter = object : RecyclerView.Adapter<GameRoomFeedHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameRoomFeedHolder {
            return GameRoomFeedHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_game_room_feed, parent, false)
            )
        }

        override fun onBindViewHolder(holder: GameRoomFeedHolder, position: Int) {
            holder.onBind(rooms[position])
        }

        override fun onViewRecycled(holder: GameRoomFeedHolder) {
            holder.onRecycle()
        }

        override fun getItemCount() = rooms.size
    }

    init {
        roomList.layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
        roomList.adapter = roomAdapter
        view.findViewById<View>(R.id.search_bar)?.setOnClickListener { searchBarClick(it.context) }
    }

    override fun onBind(item: Conversation) {
        super.onBind(item)
        refreshRooms()
        // This runs after refreshRooms so the saved position applies to the new data. With no
        // saved state the list keeps its default position.
        roomsScrollState?.let { roomList.layoutManager?.onRestoreInstanceState(it) }
    }

    // Shows the active rooms as UltraRoomManager holds them now
    fun refreshRooms() {
        rooms.clear()
        rooms.addAll(UltraRoomManager.activeRooms)
        // An empty room list is set to GONE, so it takes no space in the header.
        roomList.visibility = if (rooms.isEmpty()) View.GONE else View.VISIBLE
        roomAdapter.notifyDataSetChanged()
    }

    fun updateGameRoom(gameRoom: GameRoom) {
        // A room whose id is already shown is replaced in place and only its cell is redrawn. An
        // unknown id means the active set changed, so the whole list is rebuilt from
        // UltraRoomManager.
        val index = rooms.indexOfFirst { it.roomId == gameRoom.roomId }
        if (index >= 0) {
            rooms[index] = gameRoom
            roomAdapter.notifyItemChanged(index)
        } else {
            refreshRooms()
        }
    }

    fun updateGameRooms() {
        refreshRooms()
    }

    fun saveScrollState() {
        roomsScrollState = roomList.layoutManager?.onSaveInstanceState()
    }

    // Forgets the rooms and the saved scroll position
    fun clear() {
        roomsScrollState = null
        rooms.clear()
        roomAdapter.notifyDataSetChanged()
    }
}
