package com.brinetia.brinetia.gamedetails.gamerooms

import android.content.Context
import androidx.annotation.AttrRes
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.pagination.PaginatedManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The rooms of one game as the rooms tab shows them: the ones the local user created, the ones
 * they joined and the popular ones, plus the room being built by the create wizard.
 *
 * gameroom/fetchrooms answers "created", "joined" and "popular" room arrays, and "min_level" and
 * "eligibility" for creating a room in this game.
 */
class GameRoomManager(val pid: String) : PaginatedManager() {

    private val mCreatedRooms = mutableListOf<GameRoom>()
    private val mJoinedRooms = mutableListOf<GameRoom>()
    private val mPopularRooms = mutableListOf<GameRoom>()

    val createdRooms: List<GameRoom> get() = mCreatedRooms.toList()
    val joinedRooms: List<GameRoom> get() = mJoinedRooms.toList()
    val popularRooms: List<GameRoom> get() = mPopularRooms.toList()

    /** The room the create wizard fills, step by step. */
    var creatorRoom: GameRoom? = null

    /** Set when the create wizard is done, so every step closes when resumed. */
    var finishCreator = false

    /** Set when the open room was left or deleted, so its screens close when resumed. */
    var finishChat = false

    private var mGameRoomListener: ((GameRoom) -> Unit)? = null
    private var mGameRoomRemoveListener: ((GameRoom) -> Unit)? = null
    private var mGameRoomAddListener: ((GameRoom) -> Unit)? = null

    fun setGameRoomListener(callback: ((GameRoom) -> Unit)?) {
        mGameRoomListener = callback
    }

    fun setGameRoomRemoveListener(callback: ((GameRoom) -> Unit)?) {
        mGameRoomRemoveListener = callback
    }

    fun setGameRoomAddListener(callback: ((GameRoom) -> Unit)?) {
        mGameRoomAddListener = callback
    }

    /**
     * Starts a new room for the create wizard, with the game's image and no privacy chosen yet.
     */
    fun createChatRoom(game: Game?) {
        creatorRoom = GameRoom(pid, game?.imgURL ?: "", creatorRoom?.minLevel).also {
            it.privacy = -1
            it.userEligibility = creatorRoom?.userEligibility ?: 0
        }
    }

    fun getGameRoom(roomId: String): GameRoom? {
        return (mCreatedRooms + mJoinedRooms + mPopularRooms).find { it.roomId == roomId }
    }

    /**
     * Puts the room in place of the one with its id, in every list that holds it.
     */
    fun replaceGameRoom(room: GameRoom) {
        var found = false
        listOf(mCreatedRooms, mJoinedRooms, mPopularRooms).forEach { list ->
            val index = list.indexOfFirst { it.roomId == room.roomId }
            if (index >= 0) {
                list[index] = room
                found = true
            }
        }
        if (found) mGameRoomListener?.invoke(room)
    }

    /**
     * Icon of the rooms tab: plain on the rooms page, dimmed elsewhere, with a dot while a room
     * of the user has unread messages.
     */
    @AttrRes
    fun getChatButton(page: Int): Int {
        val unread = (mCreatedRooms + mJoinedRooms).any { it.unreadMessages > 0 }
        return when {
            page == GameDetails.CHAT_PAGE -> R.attr.icon_chat
            unread -> R.attr.icon_chat_dot_dim
            else -> R.attr.icon_chat_dim
        }
    }

    private fun parseRooms(array: JSONArray, calculateState: Boolean): List<GameRoom> {
        return (0 until array.length()).mapNotNull { i ->
            JSONParser.parseJSONObject(array, i)?.let { GameRoom.getGameRoom(it, calculateState) }
        }.filter { it.roomId.isNotEmpty() }
    }

    private fun addNew(list: MutableList<GameRoom>, rooms: List<GameRoom>) {
        rooms.forEach { room -> if (list.none { it.roomId == room.roomId }) list.add(room) }
    }

    private fun handler(
        onSuccess: (JSONObject) -> Unit,
        onFailure: ((String, String, Int) -> Unit)?
    ) = object : BrinetiaHttpResponseHandler() {
        override fun onSuccess(response: BrinetiaServerResponse) {
            super.onSuccess(response)
            onSuccess(response.data ?: JSONObject())
        }

        override fun onFailure(errorDomain: String, errorMessage: String, errorCode: Int) {
            super.onFailure(errorDomain, errorMessage, errorCode)
            onFailure?.invoke(errorDomain, errorMessage, errorCode)
        }
    }

    /** The room the server answers, or null when it sends none. */
    private fun roomFrom(data: JSONObject): GameRoom? {
        return JSONParser.parseJSONObject(data, "room")?.let { GameRoom.getGameRoom(it) }
            ?.takeIf { it.roomId.isNotEmpty() }
    }

    /**
     * A clear fetch reloads the first page; otherwise the next page continues after the popular
     * rooms loaded and the oldest joined room.
     */
    override fun fetchItems(
        context: Context,
        clear: Boolean,
        onPageSuccess: (() -> Unit)?,
        onPageFailure: ((String, String, Int) -> Unit)?
    ): Boolean {
        if (!super.fetchItems(context, clear, onPageSuccess, onPageFailure)) return false
        val startJoin = if (clear) 0L else mJoinedRooms.minOfOrNull { it.timeStamp } ?: 0L
        val startTrend = if (clear) 0 else mPopularRooms.size
        val paginationStart = System.currentTimeMillis()
        CommunicationManager.getInstance().fetchGameRooms(context, pid, startJoin, startTrend,
            handler({ data ->
                onFetchSuccess(clear)
                if (!clear && !canCompletePagination(paginationStart)) return@handler
                val created = parseRooms(JSONParser.parseJSONArray(data, "created"), true)
                val joined = parseRooms(JSONParser.parseJSONArray(data, "joined"), true)
                val popular = parseRooms(JSONParser.parseJSONArray(data, "popular"), false)
                if (clear) {
                    mCreatedRooms.clear()
                    mJoinedRooms.clear()
                    mPopularRooms.clear()
                    creatorRoom?.minLevel =
                        JSONParser.parseJSONIntegerWithDef(data, "min_level", Int.MAX_VALUE)
                    creatorRoom?.userEligibility = JSONParser.parseJSONInteger(data, "eligibility")
                }
                addNew(mCreatedRooms, created)
                addNew(mJoinedRooms, joined)
                addNew(mPopularRooms, popular)
                if (!clear && joined.isEmpty() && popular.isEmpty()) setPagingComplete()
                onPageSuccess?.invoke()
            }, onPageFailure))
        return true
    }

    /**
     * Reloads the first page and takes the new state (e.g. unread counts) of the rooms already
     * listed, without touching the pagination.
     */
    fun updateGameRooms(
        context: Context,
        onSuccess: (() -> Unit)?,
        onFailure: ((String, String, Int) -> Unit)?
    ) {
        CommunicationManager.getInstance().fetchGameRooms(context, pid, 0L, 0, handler({ data ->
            (parseRooms(JSONParser.parseJSONArray(data, "created"), true) +
                parseRooms(JSONParser.parseJSONArray(data, "joined"), true) +
                parseRooms(JSONParser.parseJSONArray(data, "popular"), false)).forEach { room ->
                listOf(mCreatedRooms, mJoinedRooms, mPopularRooms).forEach { list ->
                    val index = list.indexOfFirst { it.roomId == room.roomId }
                    if (index >= 0) list[index] = room
                }
            }
            onSuccess?.invoke()
        }, onFailure))
    }

    /** Fetches the room's current details (gameroom/details answers "room"). */
    fun updateGameRoom(
        context: Context,
        room: GameRoom,
        onSuccess: (GameRoom) -> Unit,
        onFailure: ((String, String, Int) -> Unit)?
    ) {
        CommunicationManager.getInstance().updateGameRoom(context, room, handler({ data ->
            roomFrom(data)?.let {
                UltraRoomManager.replaceGameRoom(it)
                onSuccess(it)
            }
        }, onFailure))
    }

    /** Creates [creatorRoom]; gameroom/create answers the new "room". */
    fun createGameRoom(
        context: Context,
        onSuccess: (GameRoom) -> Unit,
        onFailure: (String, String, Int) -> Unit
    ) {
        val room = creatorRoom ?: return
        CommunicationManager.getInstance().createGameRoom(context, room, handler({ data ->
            val created = roomFrom(data)
            if (created == null) {
                onFailure("", "", 0)
                return@handler
            }
            mCreatedRooms.add(0, created)
            UltraRoomManager.addActiveRoom(created)
            mGameRoomAddListener?.invoke(created)
            creatorRoom = GameRoom(pid, room.imageURL, room.minLevel).also {
                it.privacy = -1
                it.userEligibility = room.userEligibility
            }
            onSuccess(created)
        }, onFailure))
    }

    /** After joining, the user is a member: the room moves to the joined rooms. */
    fun joinGameRoom(
        context: Context,
        room: GameRoom,
        onSuccess: () -> Unit,
        onFailure: (String, String, Int) -> Unit
    ) {
        CommunicationManager.getInstance().joinGameRoom(context, room, handler({ data ->
            val joined = roomFrom(data) ?: room.also {
                it.state = Room.STATE_MEMBER
                it.userEligibility = Room.ELIGIBILITY_IN
            }
            mPopularRooms.removeAll { it.roomId == joined.roomId }
            mJoinedRooms.removeAll { it.roomId == joined.roomId }
            mJoinedRooms.add(0, joined)
            UltraRoomManager.addActiveRoom(joined)
            mGameRoomAddListener?.invoke(joined)
            onSuccess()
        }, onFailure))
    }

    fun requestToJoinGameRoom(
        context: Context,
        room: GameRoom,
        message: String,
        onSuccess: () -> Unit,
        onFailure: (String, String, Int) -> Unit
    ) {
        CommunicationManager.getInstance().requestToJoinRoom(context, room, message, handler({
            room.userEligibility = Room.ELIGIBILITY_PENDING
            UltraRoomManager.replaceGameRoom(room)
            onSuccess()
        }, onFailure))
    }

    fun cancelGameRoomRequest(
        context: Context,
        room: GameRoom,
        onSuccess: () -> Unit,
        onFailure: (String, String, Int) -> Unit
    ) {
        CommunicationManager.getInstance().cancelRequest(context, room, handler({
            room.userEligibility = Room.ELIGIBILITY_REQUEST
            UltraRoomManager.replaceGameRoom(room)
            onSuccess()
        }, onFailure))
    }

    private fun removeGameRoom(room: GameRoom) {
        listOf(mCreatedRooms, mJoinedRooms, mPopularRooms).forEach { list ->
            list.removeAll { it.roomId == room.roomId }
        }
        UltraRoomManager.removeRoom(room)
        mGameRoomRemoveListener?.invoke(room)
    }

    fun leaveGameRoom(
        context: Context,
        room: GameRoom,
        onSuccess: () -> Unit,
        onFailure: (String, String, Int) -> Unit
    ) {
        CommunicationManager.getInstance().leaveGameRoom(context, room, handler({
            removeGameRoom(room)
            onSuccess()
        }, onFailure))
    }

    /**
     * Sends the edited copy; the stored room takes the answered "room", or the edited fields.
     */
    fun editGameRoom(
        context: Context,
        room: GameRoom?,
        onSuccess: () -> Unit,
        onFailure: (String, String, Int) -> Unit
    ) {
        if (room == null) return
        CommunicationManager.getInstance().editGameRoom(context, room, handler({ data ->
            val edited = roomFrom(data) ?: UltraRoomManager.getGameRoom(room.roomId)?.also {
                it.title = room.title
                it.emoji = room.emoji
                it.color = room.color
                it.shortDescription = room.shortDescription
                it.longDescription = room.longDescription
            }
            edited?.let { UltraRoomManager.replaceGameRoom(it) }
            onSuccess()
        }, onFailure))
    }

    fun deleteGameRoom(
        context: Context,
        room: GameRoom?,
        onSuccess: () -> Unit,
        onFailure: (String, String, Int) -> Unit
    ) {
        if (room == null) return
        CommunicationManager.getInstance().deleteGameRoom(context, room, handler({
            removeGameRoom(room)
            onSuccess()
        }, onFailure))
    }

    fun kickOutGameRoom(
        context: Context,
        room: GameRoom?,
        puid: String,
        onSuccess: () -> Unit,
        onFailure: (String, String, Int) -> Unit
    ) {
        if (room == null) return
        CommunicationManager.getInstance().kickOutGameRoom(context, room, puid, handler({
            onSuccess()
        }, onFailure))
    }
}
