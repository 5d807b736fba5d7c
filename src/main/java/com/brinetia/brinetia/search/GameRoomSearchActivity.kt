/*
 * Gives the generic SearchActivity game-room behaviour: texts, an empty-state image, a loading
 * placeholder and network calls, all scoped to a pid read from the intent. A fresh search goes
 * through onSearched, which swaps in a new adapter. Later pages go through onPaginated, which
 * appends to that adapter. The adapter's allItemCount supplies the skip offset for the next page.
 * Both handlers read rooms from the response's "rooms" array.
 */
package com.brinetia.brinetia.search

import com.brinetia.brinetia.gamedetails.gamerooms.gameroomfragment.GameRoomLoader
import android.os.Bundle
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomfragment.GameRoomSearchAdapter
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import org.json.JSONObject

class GameRoomSearchActivity : SearchActivity<GameRoom>() {
    companion object {
        const val SEARCH_PID = "pid"
    }

    /**
     * Stays "" when the intent has no pid extra; it is sent with every suggestion and search
     * request.
     */
    private var pid = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        pid = intent.getStringExtra(SEARCH_PID) ?: ""
    }

    override fun getSuggestions(query: String, callback: BrinetiaHttpResponseHandler) {
        CommunicationManager.getInstance().getGameRoomSuggestions(this, query, pid, callback)
    }

    // Placeholder item shown while results are loading
    override fun getLoader(): GameRoom = GameRoomLoader()

    override fun getHint(): String = getString(R.string.game_room_search_title)

    override fun getEmptyText(): String = getString(R.string.game_room_search_empty)

    override fun getEmptyImageResource(): Int = R.drawable.search_for_people_bear

    override fun getBackgroundText(): String = getString(R.string.game_room_search_description)

    override fun onSearched(data: JSONObject) {
        val rooms = parseRooms(data)
        // A new adapter on each fresh search drops earlier results, so allItemCount, and with it
        // the next skip, starts again from the new rooms.
        adapter = GameRoomSearchAdapter()
        (adapter as? GameRoomSearchAdapter)?.addGameRooms(rooms)
    }

    override fun search(query: String, paginated: Boolean, callback: BrinetiaHttpResponseHandler) {
        // Example: with 20 rooms loaded, a paginated request sends skip 20, while a fresh search
        // sends 0. Skip is also 0 if the adapter is not a GameRoomSearchAdapter.
        val skip = if (paginated) {
            (adapter as? GameRoomSearchAdapter)?.allItemCount ?: 0
        } else {
            0
        }

        CommunicationManager.getInstance().searchGameRooms(this, query, pid, skip, callback)
    }

    override fun onPaginated(data: JSONObject) {
        val rooms = parseRooms(data)
        // An empty page turns the empty state on only when no rooms are loaded yet, and any rooms turn it off.
        if (rooms.isNotEmpty() || ((adapter as? GameRoomSearchAdapter)?.allItemCount ?: 0) == 0)
            showEmptyState(rooms.isEmpty())
        (adapter as? GameRoomSearchAdapter)?.addPaginatedRooms(rooms)
    }

    private fun parseRooms(data: JSONObject): List<GameRoom> {
        val array = JSONParser.parseJSONArray(data, "rooms")
        return ArrayList<GameRoom>().apply {
            for (i in 0 until array.length()) {
                // Keeps the response order, converting each array element with
                // GameRoom.getGameRoom.
                add(GameRoom.getGameRoom(JSONParser.parseJSONObject(array, i)))
            }
        }
    }
}
