/*
 * Lists search suggestions under title rows in a RecyclerView. The list, view model and query text
 * are given at construction and never changed. getItemViewType marks GameSuggestionsTitle items as
 * titles and all others as suggestions, onCreateViewHolder builds the matching holder, and
 * onBindViewHolder binds by holder class. Each suggestion holder receives the view model and the
 * query that produced the list.
 */
package com.brinetia.brinetia.game.search.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.search.holders.GameSuggestionViewHolder
import com.brinetia.brinetia.game.search.holders.SearchTitleHolder
import com.brinetia.brinetia.game.search.models.GameSearchItem
import com.brinetia.brinetia.game.search.models.GameSuggestionsTitle
import com.brinetia.brinetia.game.search.models.SearchGameQuery
import com.brinetia.brinetia.game.search.models.SearchGamesViewModel
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class GameSuggestionsAdapter(
    private val suggestions: List<SearchGameQuery>,
    private val searchGamesViewModel: SearchGamesViewModel,
    private val suggestionQuery: String
): RecyclerView.Adapter<SimpleViewHolder<out GameSearchItem>>() {

    override fun getItemCount(): Int = suggestions.size

    override fun getItemViewType(position: Int): Int {
        // Only GameSuggestionsTitle entries become titles; every other query is a suggestion row.
        when (suggestions[position]) {
            is GameSuggestionsTitle -> return TITLE_TYPE
            else -> return SUGGESTION_TYPE
        }
    }

    override fun onBindViewHolder(viewHolder: SimpleViewHolder<out GameSearchItem>, position: Int) {
        // Binding checks the holder's class, so it relies on onCreateViewHolder pairing each view
        // type with the right holder.
        when (viewHolder) {
            is SearchTitleHolder -> viewHolder.onBind(suggestions[position])
            is GameSuggestionViewHolder -> viewHolder.onBind(suggestions[position])
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SimpleViewHolder<out GameSearchItem> {
        return when (viewType) {
            // The title layout is cast to TextView, so its root view must be a TextView.
            TITLE_TYPE -> SearchTitleHolder(
                LayoutInflater.from(viewGroup.context).inflate(R.layout.item_search_title, viewGroup, false) as TextView
            )
            else -> GameSuggestionViewHolder(
                searchGamesViewModel,
                suggestionQuery,
                LayoutInflater.from(viewGroup.context).inflate(R.layout.item_search_game_suggestion, viewGroup, false)
            )
        }
    }

    override fun onViewRecycled(holder: SimpleViewHolder<out GameSearchItem>) {
        // Only suggestion holders get onRecycle; title holders are left as they are.
        super.onViewRecycled(holder)
        (holder as? GameSuggestionViewHolder)?.onRecycle()
    }

    companion object {
        /**
         * The two values only need to differ from each other; they are private to this adapter.
         */
        private const val TITLE_TYPE = 0
        private const val SUGGESTION_TYPE = 1
    }
}
