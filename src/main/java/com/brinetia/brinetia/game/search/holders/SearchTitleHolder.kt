/*
 * Shows the heading for a search list section in a single TextView, choosing the text from the
 * type of the GameSearchItem.
 */
package com.brinetia.brinetia.game.search.holders

import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.search.models.CategoryTitle
import com.brinetia.brinetia.game.search.models.GameSearchItem
import com.brinetia.brinetia.game.search.models.GameSuggestionsTitle
import com.brinetia.brinetia.game.search.models.SearchResultsTitle
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class SearchTitleHolder(private val titleView: TextView) : SimpleViewHolder<GameSearchItem>(titleView) {

    private fun getCategorySuggestionText() = titleView.context.getString(R.string.search_browse_categories)

    private fun getSuggestionText() = titleView.context.getString(R.string.search_suggestions)

    /**
     * The two suggestion headings use fixed string resources, a search results heading builds its
     * own text from the context, and any other item type shows an empty string.
     */
    fun getText(item: GameSearchItem) = when (item) {
        is CategoryTitle -> getCategorySuggestionText()
        is GameSuggestionsTitle -> getSuggestionText()
        is SearchResultsTitle -> item.getTitle(titleView.context)
        else -> ""
    }

    override fun onBind(item: GameSearchItem) {
        titleView.text = getText(item)
    }
}
