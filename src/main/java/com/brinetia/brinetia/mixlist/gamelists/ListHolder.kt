/*
 * A base view holder for one horizontal row of games inside a vertically scrolling main list,
 * showing a title, an optional emoji image and a nested recycler. notifyMainRecycler adds touch
 * listeners that set the main recycler's scrollType. onBind fills the views, restores a saved
 * horizontal scroll position once and stamps the row's position and title on the adapter that
 * subclasses supply through getAdapter. saveScrollState writes the position back onto the bound
 * item, so a later bind of that item restores it.
 */
package com.brinetia.brinetia.mixlist.gamelists

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.views.recyclerviews.ChildSmoothPaginatedRecycler
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder
import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler

abstract class ListHolder(val view: View) : SimpleViewHolder<GameList>(view), Listception {

    private val title: TextView = view.findViewById(R.id.list_title)
    private val emoji: ImageView = view.findViewById(R.id.list_emoji)
    protected val recyclerView: ChildSmoothPaginatedRecycler = view.findViewById(R.id.recycler)
    /** The same recycler and emoji view, under the names some rows use. */
    protected val recycler get() = recyclerView
    protected val icon get() = emoji

    protected fun emojiView(): ImageView = emoji
    protected fun recyclerView(): ChildSmoothPaginatedRecycler = recycler

    protected abstract fun getAdapter(): NestableAdapter?

    init {
        // Kotlin runs property initializers and init blocks in declaration order, so this block
        // must stay below the view lookups or it would read an unset recycler.
        recycler.layoutManager =
            LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun notifyMainRecycler(recyclerView: SmoothPaginatedRecycler) {
        // Returning false leaves the touch unconsumed, so the title and the nested recycler still
        // get their normal touch handling after scrollType is set.
        this.title.setOnTouchListener { _, _ ->
            recyclerView.scrollType = 1
            false
        }
        // The main recycler only scrolls normally while this row has more than one item
        this.recycler.setOnTouchListener { _, _ ->
            recyclerView.scrollType =
                if (this.recycler.adapter?.itemCount ?: 0 > 1) 0 else 1
            false
        }
    }

    override fun onBind(item: GameList) {
        super.onBind(item)
        title.text = item.title
        // An empty emoji string hides the image with GONE, so it takes no space in the row.
        if (item.emoji.isEmpty()) {
            emoji.visibility = View.GONE
        } else {
            emoji.visibility = View.VISIBLE
            // The lambda reads mItem when it is called, so it gives the emoji of whatever item is
            // bound then, or an empty string if none is.
            ImageLoader.loadRecyclerImage(emoji, item.emoji) {
                mItem?.emoji ?: ""
            }
        }
        // The saved state is cleared once applied, so a rebind with no new save does not jump back
        // to an old position.
        item.scrollState?.let {
            recycler.layoutManager?.onRestoreInstanceState(it)
            item.scrollState = null
        }
        // ListHolderAdapter copies these values onto each game holder it binds.
        getAdapter()?.let {
            it.nestedPosition = adapterPosition
            it.rowTitle = item.title
        }
    }

    /**
     * Does nothing if no item is bound. Call it before the holder is rebound, or the row's
     * position is lost.
     */
    fun saveScrollState() {
        mItem?.scrollState = recycler.layoutManager?.onSaveInstanceState()
    }

}
