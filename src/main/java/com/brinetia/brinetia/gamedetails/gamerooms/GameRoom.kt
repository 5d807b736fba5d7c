package com.brinetia.brinetia.gamedetails.gamerooms

import android.os.Bundle
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.user.UserManager
import org.json.JSONObject

/**
 * Base class representing a game-related chat room.
 * Contains generic logic for identifying rooms, retrieving metadata, and building socket URIs.
 */
open class GameRoom : Room {
    var pid = ""
        private set
    var imageURL = ""
    var minLevel = Int.MAX_VALUE

    constructor(
        pid: String = "",
        image: String = "",
        minLevel: Int? = Int.MAX_VALUE
    ) : super(null) {
        this.pid = pid
        this.imageURL = image
        // An explicit null minLevel also maps to Int.MAX_VALUE, the "no level reaches it" default.
        this.minLevel = minLevel ?: Int.MAX_VALUE
    }

    private constructor(
        data: JSONObject?,
        calculateState: Boolean = false
    ) : super(data) {
        // Fills room details from JSON data input
        pid = JSONParser.parseJSONString(data, "pid")
        imageURL = JSONParser.parseJSONImageString(data, "image")
        minLevel = JSONParser.parseJSONIntegerWithDef(data, "min_level", Int.MAX_VALUE)

        // Try to get a fallback image from local game data if JSON didn't include one
        if (imageURL.isEmpty()) {
            // This stays empty when the game isn't known locally.
            imageURL = GameManager.getInstance().getGame(pid)?.imgURL ?: ""
        }

        // State/Status calculation: 3 when the local user created the room, 2 otherwise
        if (calculateState) {
            // With no local user the comparison is against null.
            state = if (creatorUid == UserManager.localUser()?.uid) {
                3
            } else {
                2
            }
        }
    }

    /**
     * Determines which type of ChatManager should be used
     * depending on the room type
     */
    open val chatManagerType: Int
        get() = 3

    val bundle: Bundle
        get() = Bundle().apply {
            putString("PID", pid)
            putInt("STATE", state)
            putInt("PRIVACY", privacy)
        }

    /**
     * With no local user the template writes the text "null" as uid.
     */
    open val socketURI: String
        get() = "chat/gameroom?room=$roomId&uid=${UserManager.localUser()?.uid}&pid=$pid"

    /**
     * [TripleGameRoom] class is used to encapsulate functionality that deals
     * specifically with rooms that are of type game. We do so by using three
     * spots for indexing three rooms associated to a game.
     */
    class TripleGameRoom(
        var roomOne: GameRoom?,
        var roomTwo: GameRoom?,
        var roomThree: GameRoom?
    ) : GameRoom() {
        // Fills the first empty slot, if any
        fun addGameRoom(gameRoom: GameRoom?) {
            // When all three slots are taken the room is dropped, and passing null leaves the
            // first empty slot empty.
            if(roomOne == null) roomOne = gameRoom
            else if(roomTwo == null) roomTwo = gameRoom
            else if(roomThree == null) roomThree = gameRoom
        }

        /**
         * Checks that every held room is present in [rooms]
         * ---------------------------------------------------------------------------
         * Note that if a room is null,
         * it is still a valid room.
         * ---------------------------------------------------------------------------
         * @param rooms
         * @return [false] if a held room is missing, [true] otherwise
         */
        fun checkAll(rooms: List<GameRoom>): Boolean {
            // Check room 1
            roomOne?.let { mRoom1 ->
                if(!rooms.any { nRoom -> mRoom1.roomId == nRoom.roomId })
                    return false
            }

            // Check room 2
            roomTwo?.let { mRoom2 ->
                if(!rooms.any { nRoom -> mRoom2.roomId == nRoom.roomId })
                    return false
            }

            // Check room 3
            roomThree?.let { mRoom3 ->
                if(!rooms.any { nRoom -> mRoom3.roomId == nRoom.roomId })
                    return false
            }

            // With every slot empty this holds for any list, even an empty one.
            return true
        }

        fun contains(roomId: String): Boolean {
            return roomOne?.roomId == roomId
                || roomTwo?.roomId == roomId
                || roomThree?.roomId == roomId
        }

        override fun equalsDetails(gameRoom: GameRoom?): Boolean {
            // Empty slots count as no match, so an empty triple never matches.
            return roomOne?.equalsDetails(gameRoom) ?: false
                || roomTwo?.equalsDetails(gameRoom) ?: false
                || roomThree?.equalsDetails(gameRoom) ?: false
        }

        /**
         * This counts from the first null slot, so it relies on slots filling in order as
         * addGameRoom does. For example, only roomOne set gives 2.
         */
        fun getEmptySlots(): Int {
            return when {
                roomOne == null -> 3
                roomTwo == null -> 2
                roomThree == null -> 1
                else -> 0
            }
        }

        fun updateRoom(room: GameRoom) {
            // Only the first slot whose id matches is replaced. A room that matches no slot is
            // ignored.
            when (room.roomId) {
                roomOne?.roomId -> roomOne = room
                roomTwo?.roomId -> roomTwo = room
                roomThree?.roomId -> roomThree = room
            }
        }
    }

    class GeneralGameRoom(data: JSONObject?) : GameRoom(data) {
        override val chatManagerType: Int
            get() = 1

        override val socketURI: String
            get() = "chat/game?room=$pid&uid=${UserManager.localUser()?.uid}"
    }

    class GameRoomSearchBar : GameRoom()

    class GameRoomTitle(
        val sectionTitle: String,
        val type: Int
    ) : GameRoom() {
        companion object {
            // Static values representing the type of the title being used
            const val TYPE_CREATED = 0
            const val TYPE_JOINED = 1
            const val TYPE_POPULAR = 2
        }
    }

    companion object {
        /**
         * Builds a [GeneralGameRoom] when the "pid" and "uid" fields of [data]
         * match, and a regular [GameRoom] otherwise.
         */
        fun getGameRoom(
            data: JSONObject?,
            calculateState: Boolean = false
        ): GameRoom {
            val pid = JSONParser.parseJSONString(data, "pid")
            val uid = JSONParser.parseJSONString(data, "uid")
            // A room whose pid equals its uid is treated as the game's general room.
            return if(pid == uid) GeneralGameRoom(data)
            else GameRoom(data, calculateState)
        }
    }

    fun minimumLevelReached(game: Game?): Boolean {
        // Dev users are let in even without a game or the required level.
        val localUser = UserManager.localUser()
        // With the default minLevel of Int.MAX_VALUE, the level check passes only at that exact
        // value, so effectively only dev users get in.
        return (game != null && game.gameLevel >= minLevel) || (localUser?.isDev ?: false)
    }
}
