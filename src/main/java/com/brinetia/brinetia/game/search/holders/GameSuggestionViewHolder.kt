/*
 * Shows one search suggestion, either a game query or a category, and sets apart the typed portion
 * of the suggestion through StringHelper.insertBoldString. onBind sets the text and then branches
 * on the runtime type. Category suggestions show their emoji image and start a category search.
 * Plain game queries hide the image and start a game search. Both log an analytics event first,
 * and the image is unloaded on recycle.
 */
package com.brinetia.brinetia.game.search.holders

import android.content.Context
import android.text.SpannableString
import android.view.View
import android.widget.ImageView

import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.search.models.SearchCategoryQuery
import com.brinetia.brinetia.game.search.models.SearchGameQuery
import com.brinetia.brinetia.game.search.models.SearchGamesViewModel
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class GameSuggestionViewHolder(private val searchGamesViewModel: SearchGamesViewModel, private val suggestionQuery: String, private val view: View)
    : SimpleViewHolder<SearchGameQuery>(view) {

    companion object {
        private const val PLACEHOLDER = "::1"
    }

    private val imageView = itemView.findViewById<ImageView>(R.id.categoryImage)
    private val suggestionView = itemView.findViewById<BrinetiaTextView>(R.id.suggestionQuery)
    private val cardView = itemView.findViewById<ShrinkableConstraintLayout>(R.id.suggestionCard)

    /**
     * If the typed text is at least as long as the suggestion, the whole suggestion is the
     * inserted string. Otherwise the suggestion's prefix of typed length is inserted and the rest
     * follows the placeholder. For example, with typed "ma" and suggestion "mario", the template
     * is PLACEHOLDER + "rio" and "ma" is inserted. Only the lengths are compared; the typed
     * characters are never checked against the suggestion.
     */
    fun getSuggestionText(context: Context, suggestionQuery: String, item: SearchGameQuery): SpannableString
       = if (suggestionQuery.length >= item.query.length) {
                StringHelper.insertBoldString(context, PLACEHOLDER, item.query)
         } else {
                StringHelper.insertBoldString(context, PLACEHOLDER + item.query.substring(suggestionQuery.length),
                    item.query.substring(0, suggestionQuery.length))
             }

    private fun categorySuggestion(item: SearchCategoryQuery) {
        imageView.visibility = View.VISIBLE
        // The safe cast yields an empty string if the bound item is no longer a category when the
        // lambda runs.
        ImageLoader.loadRecyclerImage(imageView, item.emoji, { (mItem as? SearchCategoryQuery)?.emoji ?: "" })

        cardView.setOnClickListener {
            Analytics.logEvent("CATEGORY_SUGGESTION_PRESSED", item.getBundle(), itemView.context)
            searchGamesViewModel.searchCategory(view.context, item)
        }
    }

    private fun gameSuggestion(item: SearchGameQuery) {
        // Set on every game bind because a recycled holder keeps the visibility it had while
        // showing a category.
        imageView.visibility = View.GONE

        cardView.setOnClickListener {
            Analytics.logEvent("GAME_SUGGESTION_PRESSED", item.getBundle(), itemView.context)
            searchGamesViewModel.searchGames(view.context, item)
        }
    }

    override fun onBind(item: SearchGameQuery) {
        super.onBind(item)

        suggestionView.text = getSuggestionText(itemView.context, suggestionQuery, item)

        if (item is SearchCategoryQuery) {
            categorySuggestion(item)
        }
        else {
            gameSuggestion(item)
        }
    }

    override fun onRecycle() {
        super.onRecycle()
        ImageLoader.unloadImage(imageView)
    }
}
