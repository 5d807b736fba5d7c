/*
 * Runs game searches, by text query or by category, and keeps the results of the latest one for
 * display. Every search empties the results and pushes its query onto queryStack at index 0. A
 * reply, success or failure, reaches the caller only while its query is still at the top, so
 * replies to superseded searches are dropped. Accepted results are parsed into searchGames
 * together with the server's best match and returned behind a title row.
 */
package com.brinetia.brinetia.game.search.managers

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.game.search.models.SearchCategoryQuery
import com.brinetia.brinetia.game.search.models.SearchGame
import com.brinetia.brinetia.game.search.models.SearchGameQuery
import com.brinetia.brinetia.game.search.models.SearchResultsTitle
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.utils.FeatureManager
import org.json.JSONObject

class SearchGamesManager {

    var communicationManager: CommunicationManager = CommunicationManager.getInstance()
    private val searchGames = mutableListOf<SearchGame>()
    /**
     * Holds the queries searched, newest at index 0. Only the query at index 0 can still have its
     * reply shown.
     */
    private val queryStack = mutableListOf<SearchGameQuery>()
    private var bestMatch = ""

    private fun getGames(searchQuery: SearchGameQuery): List<SearchGame> {
        val allGames = mutableListOf<SearchGame>()
        if (searchGames.isNotEmpty()) {
            // The title row carries the query and bestMatch, and is added only when at least one
            // game was parsed.
            allGames.add(SearchResultsTitle(searchQuery, bestMatch))
            allGames.addAll(searchGames)
        }
        return allGames
    }

    private fun parseGames(data: JSONObject?, searchQuery: SearchGameQuery) {
        searchGames.clear()
        // This value is overwritten on every accepted reply.
        bestMatch = JSONParser.parseJSONString(data, "bestMatch")
        val gamesJSON = JSONParser.parseJSONArray(data, "games")
        for (i in 0 until gamesJSON.length()) {
            val gameJSON = JSONParser.parseJSONObject(gamesJSON, i) ?: continue
            // The position i in the JSON array is passed on, so skipped non-object entries leave
            // gaps. For example, if entry 1 is skipped, the game from entry 2 still gets 2.
            searchGames.add(SearchGame(gameJSON, searchQuery, i))
        }
    }

    /**
     * Discards the current query, then removes and returns the one beneath it. Example: stack [C,
     * B, A] becomes [A] and B is returned. With one entry or none, the stack ends empty and null
     * is returned.
     */
    fun popQueryStack(): SearchGameQuery? {
        if (queryStack.size > 0) {
            queryStack.removeAt(0)
        }
        return if (queryStack.size > 0) {
            queryStack.removeAt(0)
        } else {
            null
        }
    }

    fun searchCategory(context: Context, searchQuery: SearchCategoryQuery,
                       onSuccess: (List<SearchGame>) -> Unit,
                       onFailure: (errorDomain: String, errorStatus: String, errCode: Int) -> Unit) {
        searchGames.clear()
        queryStack.add(0, searchQuery)
        communicationManager.searchCategory(context, searchQuery, object:
            BrinetiaHttpResponseHandler() {

            override fun onSuccess(response: BrinetiaServerResponse?) {
                super.onSuccess(response)
                // Equality with the top entry decides. If a newer search was pushed in the
                // meantime, this reply does nothing.
                if (queryStack.getOrNull(0) == searchQuery) {
                    parseGames(response?.data, searchQuery)
                    onSuccess(getGames(searchQuery))
                }
            }

            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                super.onFailure(errorDomain, errorMessage, errCode)
                // Errors for superseded searches are swallowed as well.
                if (queryStack.getOrNull(0) == searchQuery) {
                    onFailure(errorDomain, errorMessage, errCode)
                }
            }
        })
    }

    fun searchGames(context: Context, searchQuery: SearchGameQuery,
                    onSuccess: (List<SearchGame>) -> Unit,
                    onFailure: (errorDomain: String, errorStatus: String, errCode: Int) -> Unit) {
        searchGames.clear()
        // Same flow as searchCategory, but sent through the text-search endpoint.
        queryStack.add(0, searchQuery)
        communicationManager.searchGames(context, searchQuery, object: BrinetiaHttpResponseHandler() {

            override fun onSuccess(response: BrinetiaServerResponse?) {
                super.onSuccess(response)
                if (queryStack.getOrNull(0) == searchQuery) {
                    parseGames(response?.data, searchQuery)
                    onSuccess(getGames(searchQuery))
                }
            }

            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                super.onFailure(errorDomain, errorMessage, errCode)
                if (queryStack.getOrNull(0) == searchQuery) {
                    onFailure(errorDomain, errorMessage, errCode)
                }
            }
        })
    }

    companion object {

        const val REGULAR = "regular"
        const val EXACT = "exact"
        const val SIMILAR = "similar"
        const val NONE = "none"

        /**
         * Reads the boolean "tab" param of the "game_search" feature, or false when it is missing.
         */
        fun usingTab(): Boolean {
            return JSONParser.parseJSONBooleanWithDefault(
                FeatureManager.getFeature("game_search").params, "tab", false)
        }
    }
}
