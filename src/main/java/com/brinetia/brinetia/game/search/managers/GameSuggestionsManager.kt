/*
 * Fetches game suggestions for text the user types and decides which server reply may replace the
 * shown list. Each request first pushes its query onto a newest-first stack. When a reply arrives,
 * isSuggestionNew compares that query's stack position with the position of latestSuggestion, the
 * last query whose reply was shown. Only accepted replies update latestSuggestion, refill the
 * parsed suggestion list and reach the caller, with a title row added in front by getSuggestions.
 */
package com.brinetia.brinetia.game.search.managers

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.game.search.models.GameSuggestionsTitle
import com.brinetia.brinetia.game.search.models.SearchCategoryQuery
import com.brinetia.brinetia.game.search.models.SearchGameQuery
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import org.json.JSONObject

class GameSuggestionsManager {

    var communicationManager: CommunicationManager = CommunicationManager.getInstance()
    private val suggestions = mutableListOf<SearchGameQuery>()
    /**
     * Holds the queries sent, newest at index 0, capped at MAX_SUGGESTION_STACK_SIZE. The same
     * text can appear more than once.
     */
    private val suggestionStack = mutableListOf<String>()
    private var latestSuggestion: String = ""

    companion object {
        private const val MAX_SUGGESTION_STACK_SIZE = 30
    }

    private fun parseSuggestions(data: JSONObject?) {
        suggestions.clear()
        val suggestionsJSON = JSONParser.parseJSONArray(data, "suggestions")
        for (i in 0 until suggestionsJSON.length()) {
            val suggestionJSON = JSONParser.parseJSONObject(suggestionsJSON, i) ?: continue
            val suggestion = SearchGameQuery.getSuggestionQuery(suggestionJSON)
            // Category suggestions are kept only if valid, and every other kind is kept as parsed.
            if (suggestion !is SearchCategoryQuery || suggestion.isValid()) {
                suggestions.add(suggestion)
            }
        }
    }

    fun addSuggestionToStack(suggestionQuery: String) {
        suggestionStack.add(0, suggestionQuery)
        if (suggestionStack.size > MAX_SUGGESTION_STACK_SIZE) {
            // With 30 entries already held, the 31st push lands at index 0 and the oldest, now at
            // index 30, is removed.
            suggestionStack.removeAt(suggestionStack.lastIndex)
        }
    }

    fun clearStack() {
        suggestionStack.clear()
    }

    fun getSuggestions(): List<SearchGameQuery> {
        val allSuggestions = mutableListOf<SearchGameQuery>()
        if (suggestions.isNotEmpty()) {
            allSuggestions.add(GameSuggestionsTitle())
            allSuggestions.addAll(suggestions)
        }
        return allSuggestions
    }

    /**
     * Checks if the suggestionQuery is newer than the latestSuggestion by comparing the index of the
     * suggestion on the stack. Returns true if suggestionQuery is more recent than latestSuggestion.
     * Treats data as being ordered newest to oldest.
     */
    fun isSuggestionNew(suggestionQuery: String): Boolean {
        if (suggestionQuery == latestSuggestion) {
            return false
        }
        var indexSelectedSuggestion = -1
        // Only the first (newest) occurrence counts, so a query typed again is judged by its
        // latest push.
        for (i in suggestionStack.indices) {
            if (suggestionStack[i] == suggestionQuery) {
                indexSelectedSuggestion = i
                break
            }
        }
        var indexOpenSuggestion = -1
        for (j in suggestionStack.indices) {
            if (suggestionStack[j] == latestSuggestion) {
                indexOpenSuggestion = j
                break
            }
        }
        // Example: with stack ["abc", "ab", "a"] and latestSuggestion "a" at index 2, a reply for
        // "ab" (index 1) is accepted because 1 <= 2, but with latestSuggestion "abc" (index 0) it
        // is rejected. If latestSuggestion is not on the stack, for instance after being pushed
        // past the cap, any stacked query counts as new. A query not on the stack never does.
        return (indexOpenSuggestion == -1 && indexSelectedSuggestion >= 0) ||
                (indexSelectedSuggestion >= 0 && indexSelectedSuggestion <= indexOpenSuggestion)
    }

    fun suggestGames(context: Context, suggestionQuery: String,
                     onSuccess: (List<SearchGameQuery>) -> Unit) {
        // The old list is emptied at once, so getSuggestions returns nothing until an accepted
        // reply arrives.
        suggestions.clear()
        addSuggestionToStack(suggestionQuery)
        communicationManager.suggestGames(context, suggestionQuery, object:
            BrinetiaHttpResponseHandler() {

            override fun onSuccess(response: BrinetiaServerResponse?) {
                super.onSuccess(response)
                // Responses can arrive out of order, and only one newer than the last shown, or one
                // for the current query, is applied. latestSuggestion is set before parsing, so
                // older responses that arrive later are rejected.
                if (isSuggestionNew(suggestionQuery) ||
                    (suggestionQuery == latestSuggestion &&
                            suggestionStack.firstOrNull() == suggestionQuery)) {
                    latestSuggestion = suggestionQuery
                    parseSuggestions(response?.data)
                    onSuccess(getSuggestions())
                }
            }
        })
    }

}
