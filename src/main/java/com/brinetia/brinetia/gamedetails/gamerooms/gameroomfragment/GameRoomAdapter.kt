/*
 * Shows a game's chat rooms as one scrolling list: a search bar, then sections for created rooms,
 * joined rooms and popular rooms, with the popular rooms packed three to a row. Every room list
 * comes from UltraRoomManager.currentGameChatRoomManager, and a missing manager counts as empty
 * lists. addGameRooms rebuilds the whole list, while the add, remove and update methods compare
 * the adapter's items with the manager's lists and send fine-grained notify calls. Section headers
 * are GameRoomTitle items tagged with a type (0 created, 1 joined, 2 popular), and later calls use
 * that tag to find where a section starts.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomfragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.pagination.LoaderHolder
import com.brinetia.brinetia.pagination.PaginatedAdapter
import kotlin.math.min

/**
 * items comes from PaginatedAdapter; each method here changes it and then sends the matching
 * notify call, so adapter positions stay in step with the list.
 */
class GameRoomAdapter(context: Context): PaginatedAdapter<GameRoom>(R.attr.colorBackgroundDark) {

    /**
     * View type ids returned by getItemViewType; TITLE also serves as the section type of the
     * created-rooms header.
     */
    companion object {
        private const val TITLE = 0
        private const val LONG_ROOM = 1
        private const val TRIPLE_ROOM = 2
        private const val LOADER_TYPE = 3
        private const val SEARCH_BAR_TYPE = 4
    }

    /**
     * Fills the list as soon as the adapter is built, so it shows rooms before any other call.
     */
    init {
        addGameRooms(context)
    }

    /**
     * If any triple row fails checkAll against the manager's current popular list, the whole list
     * is rebuilt rather than patched row by row.
     */
    private fun removePopularRooms(context: Context){
        val rooms = UltraRoomManager.currentGameChatRoomManager?.popularRooms?: listOf()
        val toAdd = items.filter { it is GameRoom.TripleGameRoom && !it.checkAll(rooms) }
        if (toAdd.isNotEmpty()){
            addGameRooms(context)
        }
    }

    /**
     * Drops a section header that no longer has rooms under it.
     */
    private fun removeTitle(type: Int){
        val index = items.indexOfFirst { it is GameRoom.GameRoomTitle && it.type == type }
        // The header counts as empty when nothing follows it or the next item has an empty roomId,
        // which is also the test removeRooms uses for non-room items; index > 0 also skips a
        // missing header (-1).
        if (index > 0 &&
            (items.getOrNull(index+1) == null ||
                items.getOrNull(index+1)?.roomId?.isEmpty() == true)){
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Adds created rooms that are not in the list yet; rooms already present are found by roomId
     * and skipped.
     */
    fun addCreatedRooms(context: Context){
        val rooms = UltraRoomManager.currentGameChatRoomManager?.createdRooms?: listOf()
        val list = rooms.filter { room ->
            items.none { it.roomId == room.roomId }
        }
        var index = items.indexOfFirst { it is GameRoom.GameRoomTitle && it.type == TITLE }
        // With no created header, the section goes right after the search bar; if there is no
        // search bar either, nothing is added.
        if (index < 0){
            index = items.indexOfFirst { it is GameRoom.GameRoomSearchBar }
            if (index >= 0 && list.isNotEmpty()){
                items.add(index+1, GameRoom.GameRoomTitle(context.getString(R.string.game_room_created), TITLE))
                notifyItemInserted(index+1)
                // Each room goes in at the same position, so they end up in reverse of the
                // manager's order: [A, B] shows as B, A under the header.
                list.forEach {
                    items.add(index+2, it)
                    notifyItemInserted(index+2)
                }
            }
        }else{
            list.forEach {
                items.add(index+1, it)
                notifyItemInserted(index+1)
            }
        }
    }

    /**
     * Builds the full list from scratch, in the order search bar, created, joined, popular; a
     * section and its header are left out when its list is empty.
     */
    fun addGameRooms(context: Context){
        items.clear()
        items.add(GameRoom.GameRoomSearchBar())

        val createdRooms = UltraRoomManager.currentGameChatRoomManager?.createdRooms?: listOf()
        val joinedRooms = UltraRoomManager.currentGameChatRoomManager?.joinedRooms?: listOf()
        val popularRooms = UltraRoomManager.currentGameChatRoomManager?.popularRooms?: listOf()

        if (createdRooms.isNotEmpty()){
            items.add(GameRoom.GameRoomTitle(context.getString(R.string.game_room_created), TITLE))
            createdRooms.forEach {
                items.add(it)
            }
        }
        if (joinedRooms.isNotEmpty()){
            items.add(GameRoom.GameRoomTitle(context.getString(R.string.game_room_joined), 1))
            joinedRooms.forEach {
                items.add(it)
            }
        }
        if (popularRooms.isNotEmpty()){
            items.add(GameRoom.GameRoomTitle(context.getString(R.string.game_room_popular), 2))
            // Rounds up to whole rows of three: 7 rooms give (7+2)/3 = 3 rows, [0,1,2], [3,4,5]
            // and [6,null,null].
            val loops = (popularRooms.size+2)/3
            for (i in 0 until loops){
                val obj = GameRoom.TripleGameRoom(
                    popularRooms.getOrNull(i*3),
                    popularRooms.getOrNull(i*3+1),
                    popularRooms.getOrNull(i*3+2)
                )
                items.add(obj)
            }
        }
        // The whole list was replaced, so a full refresh is used instead of range notifications.
        notifyDataSetChanged()
    }

    /**
     * Adds joined rooms that are not shown yet, keeping the joined section between the created and
     * popular sections.
     */
    fun addJoinedRooms(context: Context){
        val rooms = UltraRoomManager.currentGameChatRoomManager?.joinedRooms ?: listOf()
        val list = rooms.filter { room -> items.none { it.roomId == room.roomId } }
        var index = items.indexOfFirst { it is GameRoom.GameRoomTitle && it.type == 1 }
        if (index < 0){
            // Without a joined header, the new section goes in front of the popular header, or at
            // the end when there is none.
            index = items.indexOfFirst { it is GameRoom.GameRoomTitle && it.type == 2 }
            if (index < 0) index = items.size
            if (list.isNotEmpty()) {
                items.add(index, GameRoom.GameRoomTitle(context.getString(R.string.game_room_joined), 1))
                notifyItemInserted(index)
                // As in addCreatedRooms, inserting at index+1 each time reverses the rooms under
                // the header.
                list.forEach {
                    items.add(index+1, it)
                    notifyItemInserted(index+1)
                }
            }
        }else{
            list.forEach {
                items.add(index+1, it)
                notifyItemInserted(index+1)
            }
        }
    }

    /**
     * Merges a newly loaded page: unseen joined rooms go before the popular section, and unseen
     * popular rooms go at the end of the list, so the popular section is assumed to be last.
     */
    fun addPaginatedRooms(context: Context){
        val rooms = UltraRoomManager.currentGameChatRoomManager?.joinedRooms?: listOf()
        val popularRooms = UltraRoomManager.currentGameChatRoomManager?.popularRooms?: listOf()
        val toInsert = rooms.filter { room ->
            items.none { it.roomId == room.roomId } }
        var toInsertPopularRooms = popularRooms.filter { popularRoom ->
            items.none { item ->
                item is GameRoom.TripleGameRoom && item.contains(popularRoom.roomId)
            }
        }

        // Current items size
        var itemsSize = items.size

        // Insert joined rooms
        if (toInsert.isNotEmpty()){
            val title = context.getString(R.string.game_room_joined)
            var index = items.indexOfFirst { it is GameRoom.GameRoomTitle && it.type == 2 }
            if (index < 0) index = items.size
            val start = index
            // The header is looked up by its text, not by its type, to decide whether one must be
            // added.
            if (items.none { it is GameRoom.GameRoomTitle && it.sectionTitle == title }){
                items.add(index, GameRoom.GameRoomTitle(title, 1))
                index++
            }
            items.addAll(index, toInsert)
            // The range covers the header too when one was added: start 5, header added so index
            // 6, three rooms give a count of 6+3-5 = 4.
            notifyItemRangeInserted(start, index + toInsert.size - start)
            // Moving the baseline forward keeps the final range notification limited to the
            // popular items added below.
            itemsSize = items.size
        }
        // Insert popular rooms
        if (toInsertPopularRooms.isNotEmpty()){
            val title = context.getString(R.string.game_room_popular)
            // A new popular header is appended at the end; the last item is then that header, so
            // no partly filled row is topped up.
            if (items.none { it is GameRoom.GameRoomTitle && it.sectionTitle == title }){
                items.add(GameRoom.GameRoomTitle(title, 2))
            }
            // If the last row is a TripleGameRoom with free slots, those slots are filled first
            // and the row is reported as changed, not inserted; only what is left over forms new
            // rows.
            val lastItem = items.last()
            val empty = (lastItem as? GameRoom.TripleGameRoom)?.getEmptySlots()?: 0
            if (empty > 0){
                val remaining = min(empty, toInsertPopularRooms.size)
                val subList = toInsertPopularRooms.subList(0, remaining)
                toInsertPopularRooms = toInsertPopularRooms.subList(remaining, toInsertPopularRooms.size)
                for (x in 0..remaining){
                    (lastItem as? GameRoom.TripleGameRoom)?.addGameRoom(subList.getOrNull(x))
                }
                notifyItemChanged(items.lastIndex)
            }
            // Leftover popular rooms are split into rows of three the same way as in addGameRooms.
            val loops = (toInsertPopularRooms.size+2)/3
            for (i in 0 until loops){
                val obj = GameRoom.TripleGameRoom(
                    toInsertPopularRooms.getOrNull(i*3),
                    toInsertPopularRooms.getOrNull(i*3+1),
                    toInsertPopularRooms.getOrNull(i*3+2))
                items.add(obj)
            }
        }

        // Covers everything appended in the popular step, header included: items.size 10 before,
        // header plus 2 rows after gives a range of (10, 3).
        notifyItemRangeInserted(
            /* positionStart = */ itemsSize,
            /* itemCount = */ items.size - itemsSize,
        )
    }

    fun clear(){
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * The loader check comes first, so an item reporting isLoader() gets the loader view whatever
     * its class; any other or missing item falls back to LONG_ROOM.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items.getOrNull(position)
        return if (item?.isLoader() == true) LOADER_TYPE
        else if (item is GameRoom.GameRoomTitle) TITLE
        else if (item is GameRoom.TripleGameRoom) TRIPLE_ROOM
        else if (item is GameRoom.GameRoomSearchBar) SEARCH_BAR_TYPE
        else LONG_ROOM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int){
        // A holder is bound only when the item's class matches it; the search bar holder has no
        // branch and gets its pid when it is created instead.
        val item = items.getOrNull(position)?: return
        if (holder is LoaderHolder) {
            holder.onBind()
        }else if (holder is RoomTitleHolder && item is GameRoom.GameRoomTitle){
            holder.onBind(item)
        }else if (holder is ShortGameRoomHolder && item is GameRoom.TripleGameRoom){
            holder.onBind(item)
        }else if (holder is LongGameRoomHolder){
            holder.onBind(item)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // With no manager the search holder gets an empty pid.
        val pid = UltraRoomManager.currentGameChatRoomManager?.pid?: ""
        val itemView: View
        return when (viewType) {
            TITLE -> {
                itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_title, viewGroup, false)
                RoomTitleHolder(itemView)
            }
            TRIPLE_ROOM -> {
                itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.row_game_rooms, viewGroup, false)
                ShortGameRoomHolder(itemView)
            }
            LOADER_TYPE -> onCreateLoader(viewGroup)
            SEARCH_BAR_TYPE -> {
                itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.game_room_search_bar, viewGroup, false)
                GameRoomSearchHolder(itemView, pid)
            }
            else -> {
                itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_game_room_long, viewGroup, false)
                LongGameRoomHolder(itemView)
            }
        }
    }

    /**
     * Removes rooms that are no longer in the joined or created lists, then cleans up headers and
     * popular rows.
     */
    fun removeRooms(context: Context){
        val joinedRooms = UltraRoomManager.currentGameChatRoomManager?.joinedRooms?: listOf()
        val createdRooms = UltraRoomManager.currentGameChatRoomManager?.createdRooms?: listOf()
        // Items with an empty roomId are never removed here.
        val toRemove = items.filter { item ->
            item.roomId.isNotEmpty() && (joinedRooms + createdRooms).none { it.roomId == item.roomId }
        }
        toRemove.forEach { remove ->
            val index = items.indexOfFirst { it.roomId == remove.roomId }
            if (index >= 0){
                items.removeAt(index)
                notifyItemRemoved(index)
            }
        }

        // Headers are checked after the rooms are gone, so a section emptied by this call loses
        // its header.
        removeTitle(TITLE)
        removeTitle(1)
        removePopularRooms(context)
    }

    /**
     * Replaces the first item with the same non-empty roomId and redraws only that position;
     * nothing happens when no item matches.
     */
    fun updateGameRoom(gameRoom: GameRoom){
        val index = items.indexOfFirst { it.roomId.isNotEmpty() && it.roomId == gameRoom.roomId }
        if (index >= 0){
            items.removeAt(index)
            items.add(index, gameRoom)
            notifyItemChanged(index)
        }
    }

    /**
     * Copies only unreadMessages onto the existing items, in place, and notifies just the
     * positions whose count changed.
     */
    fun updateGameRooms(){
        val createdRooms = UltraRoomManager.currentGameChatRoomManager?.createdRooms?: listOf()
        val joinedRooms = UltraRoomManager.currentGameChatRoomManager?.joinedRooms?: listOf()
        if (createdRooms.isNotEmpty()){
            createdRooms.forEach { createdRoom ->
                val index = items.indexOfFirst { it.roomId == createdRoom.roomId }
                if (index >= 0){
                    if (items[index].unreadMessages != createdRoom.unreadMessages){
                        items[index].unreadMessages = createdRoom.unreadMessages
                        notifyItemChanged(index)
                    }
                }
            }
        }
        if (joinedRooms.isNotEmpty()){
            joinedRooms.forEach { joinedRoom ->
                val index = items.indexOfFirst { it.roomId == joinedRoom.roomId }
                if (index >= 0){
                    if (items[index].unreadMessages != joinedRoom.unreadMessages){
                        items[index].unreadMessages = joinedRoom.unreadMessages
                        notifyItemChanged(index)
                    }
                }
            }
        }
    }

    /**
     * Created rooms are replaced whole when equalsDetails reports a difference; joined rooms are
     * not refreshed here.
     */
    fun updateRooms(){
        // Update created rooms
        val createdRooms = UltraRoomManager.currentGameChatRoomManager?.createdRooms?: listOf()
        createdRooms.forEach { newData ->
            val index = items.indexOfFirst { it.roomId.isNotEmpty() && it.roomId == newData.roomId }
            if (index >= 0 && !newData.equalsDetails(items[index])){
                items.removeAt(index)
                items.add(index, newData)
                notifyItemChanged(index)
            }
        }
        // Update popular rooms
        val popularRooms = UltraRoomManager.currentGameChatRoomManager?.popularRooms?: listOf()
        // Popular rooms live inside triple rows, so the row holding the room is updated and
        // redrawn; when no row contains it, index is -1, getOrNull gives null and the room is
        // skipped.
        popularRooms.forEach { newData ->
            val index = items.indexOfFirst { it is GameRoom.TripleGameRoom && it.contains(newData.roomId)}
            val item = items.getOrNull(index) as? GameRoom.TripleGameRoom
            if (item != null && !item.equalsDetails(newData)){
                item.updateRoom(newData)
                notifyItemChanged(index)
            }
        }
    }
}
