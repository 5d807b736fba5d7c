/*
 * Shows the search screen's categories in a RecyclerView, mixing section titles with category
 * rows. The item list is read from CategoryManager when the adapter is built. getItemViewType maps
 * each item's class to a view type, and onCreateViewHolder builds the matching holder.
 * onBindViewHolder binds by holder class. Category holders receive the shared view model and are
 * told to recycle when RecyclerView reuses them.
 */
package com.brinetia.brinetia.game.search.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.search.holders.CategoryViewHolder
import com.brinetia.brinetia.game.search.holders.SearchTitleHolder
import com.brinetia.brinetia.game.search.managers.CategoryManager
import com.brinetia.brinetia.game.search.models.Category
import com.brinetia.brinetia.game.search.models.CategoryTitle
import com.brinetia.brinetia.game.search.models.GameSearchItem
import com.brinetia.brinetia.game.search.models.SearchGamesViewModel
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class CategoryAdapter(private val searchGamesViewModel: SearchGamesViewModel):
    RecyclerView.Adapter<SimpleViewHolder<out GameSearchItem>>() {

    /**
     * Assigned once at construction; the adapter never changes it or notifies of changes.
     */
    private val mItems: List<Category> = CategoryManager.getCategories()

    override fun getItemCount(): Int = mItems.size

    /**
     * Only CategoryTitle items become titles; every other Category is a category row.
     */
    override fun getItemViewType(position: Int): Int {
        when (mItems[position]) {
            is CategoryTitle -> return TITLE_TYPE
            else -> return CATEGORY_TYPE
        }
    }

    override fun onBindViewHolder(viewHolder: SimpleViewHolder<out GameSearchItem>, position: Int) {
        // Binding checks the holder's class, so it relies on onCreateViewHolder pairing each view
        // type with the right holder.
        when (viewHolder) {
            is CategoryViewHolder -> viewHolder.onBind(mItems[position])
            is SearchTitleHolder -> viewHolder.onBind(mItems[position])
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SimpleViewHolder<out GameSearchItem> {
        return when (viewType) {
            // The title layout is cast to TextView, so its root view must be a TextView.
            TITLE_TYPE -> SearchTitleHolder(
                LayoutInflater.from(viewGroup.context).inflate(R.layout.item_search_title, viewGroup, false) as TextView
            )
            else -> CategoryViewHolder(
                searchGamesViewModel,
                LayoutInflater.from(viewGroup.context).inflate(R.layout.item_search_game_category, viewGroup, false)
            )
        }
    }

    override fun onViewRecycled(holder: SimpleViewHolder<out GameSearchItem>) {
        // Only category holders get onRecycle; title holders are left as they are.
        super.onViewRecycled(holder)
        (holder as? CategoryViewHolder)?.onRecycle()
    }

    companion object {
        private const val TITLE_TYPE = 0
        private const val CATEGORY_TYPE = 1
    }
}
