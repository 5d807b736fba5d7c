/*
 * Extends Game with the query that produced it and its position in the result list. Bundles built
 * from it carry the position, the query text and the query's search type alongside the base game
 * fields.
 */
package com.brinetia.brinetia.game.search.models

import android.os.Bundle
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.game.Game
import org.json.JSONObject

/**
 * this is the game delivered during a specific search.
 */
open class SearchGame(
    jsonGame: JSONObject,
    val searchQuery: SearchGameQuery,
    val searchPosition: Int
) : Game(jsonGame), GameSearchItem {

    companion object {
        const val SIMILAR = "similar"
        const val EXACT = "exact"
        const val CATEGORY = "category"
    }

    /**
     * Raw value of the "search" key. It is separate from searchQuery.getSearchType(), which is
     * what the bundle reports.
     */
    val searchType = JSONParser.parseJSONString(jsonGame, "search")

    override fun getGameBundle(): Bundle {
        return super.getGameBundle().apply {
            putInt("SEARCH_POSITION", searchPosition)
            putString("SEARCH_QUERY", searchQuery.query)
            putString("SEARCH_TYPE", searchQuery.getSearchType())
        }
    }
}
