package com.brinetia.brinetia.gamedetails.gamerooms

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.pagination.PaginatedManager

/**
 * Registry of the rooms the app knows: the user's active rooms (chat feed, gameroom/feed answers
 * "rooms", most recent first), every room a screen opened, and the manager of the game whose
 * rooms are shown.
 */
object UltraRoomManager : PaginatedManager() {

    @JvmField
    var currentGameChatRoomManager: GameRoomManager? = null

    private val mActiveRooms = mutableListOf<GameRoom>()
    private val mRooms = mutableMapOf<String, GameRoom>()

    private var mGameRoomListener: ((GameRoom) -> Unit)? = null
    private var mGameRoomRemoveListener: ((GameRoom) -> Unit)? = null
    private var mGameRoomAddListener: ((GameRoom) -> Unit)? = null

    val activeRooms: List<GameRoom> get() = mActiveRooms.toList()

    fun getCurrentGameChatRoomManager(): GameRoomManager? = currentGameChatRoomManager

    fun setCurrentGameChatRoomManager(manager: GameRoomManager?) {
        currentGameChatRoomManager = manager
    }

    fun setGameRoomListener(callback: ((GameRoom) -> Unit)?) {
        mGameRoomListener = callback
    }

    fun setGameRoomRemoveListener(callback: ((GameRoom) -> Unit)?) {
        mGameRoomRemoveListener = callback
    }

    fun setGameRoomAddListener(callback: ((GameRoom) -> Unit)?) {
        mGameRoomAddListener = callback
    }

    fun getActiveRoom(roomId: String): GameRoom? = mActiveRooms.find { it.roomId == roomId }

    /**
     * The latest copy of the room: the current game's manager first, then the active rooms, then
     * the rooms opened so far.
     */
    fun getGameRoom(roomId: String): GameRoom? {
        if (roomId.isEmpty()) return null
        return currentGameChatRoomManager?.getGameRoom(roomId) ?: getActiveRoom(roomId) ?: mRooms[roomId]
    }

    fun addGameRoom(room: GameRoom) {
        if (room.roomId.isNotEmpty()) mRooms[room.roomId] = room
    }

    /** Puts the room first among the active rooms. */
    fun addActiveRoom(room: GameRoom) {
        addGameRoom(room)
        val index = mActiveRooms.indexOfFirst { it.roomId == room.roomId }
        if (index >= 0) mActiveRooms.removeAt(index)
        mActiveRooms.add(0, room)
        if (index < 0) mGameRoomAddListener?.invoke(room)
        else mGameRoomListener?.invoke(room)
    }

    /** Puts the room in place of every copy with its id. */
    fun replaceGameRoom(room: GameRoom) {
        if (mRooms.containsKey(room.roomId)) mRooms[room.roomId] = room
        val index = mActiveRooms.indexOfFirst { it.roomId == room.roomId }
        if (index >= 0) mActiveRooms[index] = room
        currentGameChatRoomManager?.replaceGameRoom(room)
        mGameRoomListener?.invoke(room)
    }

    /** One more unread message in the room, pushed while the app runs. */
    fun incrementRoom(room: GameRoom) {
        val active = getActiveRoom(room.roomId)
        if (active == null) {
            room.unreadMessages += 1
            addActiveRoom(room)
            return
        }
        active.unreadMessages += 1
        currentGameChatRoomManager?.getGameRoom(room.roomId)?.takeIf { it !== active }
            ?.let { it.unreadMessages = active.unreadMessages }
        mGameRoomListener?.invoke(active)
    }

    /** A room that a push told of (e.g. a mention or an approved request) becomes active, if not already. */
    fun addGameRoomFromNotification(room: GameRoom) {
        if (getActiveRoom(room.roomId) == null) addActiveRoom(room)
    }

    fun removeRoom(room: GameRoom?) {
        if (room == null) return
        mRooms.remove(room.roomId)
        mActiveRooms.removeAll { it.roomId == room.roomId }
        mGameRoomRemoveListener?.invoke(room)
    }

    /**
     * Loads the active rooms; later pages continue after the oldest one.
     */
    override fun fetchItems(
        context: Context,
        clear: Boolean,
        onPageSuccess: (() -> Unit)?,
        onPageFailure: ((String, String, Int) -> Unit)?
    ): Boolean {
        if (!super.fetchItems(context, clear, onPageSuccess, onPageFailure)) return false
        val start = if (clear) 0L else mActiveRooms.minOfOrNull { it.timeStamp } ?: 0L
        val paginationStart = System.currentTimeMillis()
        CommunicationManager.getInstance().fetchActiveRooms(context, start,
            object : BrinetiaHttpResponseHandler() {
                override fun onSuccess(response: BrinetiaServerResponse) {
                    super.onSuccess(response)
                    onFetchSuccess(clear)
                    if (!clear && !canCompletePagination(paginationStart)) return
                    val array = JSONParser.parseJSONArray(response.data, "rooms")
                    val rooms = (0 until array.length()).mapNotNull { i ->
                        JSONParser.parseJSONObject(array, i)?.let { GameRoom.getGameRoom(it, true) }
                    }.filter { it.roomId.isNotEmpty() }
                    if (clear) mActiveRooms.clear()
                    rooms.forEach { room ->
                        if (mActiveRooms.none { it.roomId == room.roomId }) mActiveRooms.add(room)
                        addGameRoom(room)
                    }
                    if (rooms.isEmpty()) setPagingComplete()
                    rooms.firstOrNull()?.let { mGameRoomAddListener?.invoke(it) }
                    onPageSuccess?.invoke()
                }

                override fun onFailure(errorDomain: String, errorMessage: String, errorCode: Int) {
                    super.onFailure(errorDomain, errorMessage, errorCode)
                    onPageFailure?.invoke(errorDomain, errorMessage, errorCode)
                }
            })
        return true
    }
}
