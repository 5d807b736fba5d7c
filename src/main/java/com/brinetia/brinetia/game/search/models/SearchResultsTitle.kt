package com.brinetia.brinetia.game.search.models

import android.content.Context
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.search.managers.SearchGamesManager
import com.brinetia.brinetia.stringutils.StringHelper
import org.json.JSONObject

/**
 * The title row over the results of one search. Its text says how well the results match the
 * query (the reply's bestMatch) and names the query or category.
 */
class SearchResultsTitle(searchQuery: SearchGameQuery, private val bestMatch: String) :
    SearchGame(JSONObject(), searchQuery, -1) {

    fun getTitle(context: Context): String {
        val template = when {
            searchQuery is SearchCategoryQuery -> R.string.search_results_category
            bestMatch == SearchGamesManager.EXACT -> R.string.search_results_exact
            bestMatch == SearchGamesManager.SIMILAR -> R.string.search_results_similar
            bestMatch == SearchGamesManager.NONE -> R.string.search_results_none
            else -> R.string.search_results_regular
        }
        return StringHelper.insertString(context.getString(template), searchQuery.query)
    }
}
