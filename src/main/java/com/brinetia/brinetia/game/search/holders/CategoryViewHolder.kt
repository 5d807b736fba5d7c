/*
 * Binds a Category to a search card that shows its emoji image and title. Tapping the card logs an
 * analytics event and asks the shared SearchGamesViewModel to search by the category's title and
 * tag. The image is unloaded when the holder is recycled.
 */
package com.brinetia.brinetia.game.search.holders

import android.view.View
import android.widget.ImageView

import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.search.models.Category
import com.brinetia.brinetia.game.search.models.SearchCategoryQuery
import com.brinetia.brinetia.game.search.models.SearchGamesViewModel
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class CategoryViewHolder(private val searchGamesViewModel: SearchGamesViewModel, private val view: View)
    : SimpleViewHolder<Category>(view) {

    private val imageView = itemView.findViewById<ImageView>(R.id.categoryImage)
    private val titleView = itemView.findViewById<BrinetiaTextView>(R.id.categoryTitle)
    private val cardView = itemView.findViewById<ShrinkableConstraintLayout>(R.id.categoryCard)

    override fun onBind(item: Category) {
        super.onBind(item)

        // The lambda reads mItem when it runs, so it reflects whichever category is bound at that
        // moment rather than the one captured here. It yields an empty string when nothing is
        // bound.
        ImageLoader.loadRecyclerImage(imageView, item.emoji, { mItem?.emoji ?: "" })
        titleView.text = item.title

        // The listener is replaced on each bind, so a reused card always searches the latest
        // category.
        cardView.setOnClickListener {
            Analytics.logEvent("MAIN_SEARCH_CATEGORY_PRESSED", item.getBundle(), itemView.context)
            searchGamesViewModel.searchCategory(view.context, SearchCategoryQuery(item.title, item.tag, false))
        }
    }

    override fun onRecycle() {
        super.onRecycle()
        ImageLoader.unloadImage(imageView)
    }
}
