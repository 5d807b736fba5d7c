/*
 * A RecyclerView that calls getMoreItems when the user nears the list end, from both touch
 * interception and scrolling, at most once per MIN_TIME milliseconds through the shared mLastGet
 * stamp. Positions come from a LinearLayoutManager, falling back to 0 for other layouts. Scrolling
 * also lets a PaginatedAdapter trim its items.
 */
package com.brinetia.brinetia.pagination

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class PaginatedRecycler(context: Context, attrs: AttributeSet): RecyclerView(context, attrs) {

    companion object {
        const val ITEM_REFRESH = 10
        const val EMPTY = 2

        const val MIN_TIME = 1000L
    }

    private var mLastGet: Long = 0

    var getMoreItems: (() -> Unit)? = null
        /**
         * JvmName avoids a JVM signature clash with the explicit setter methods below.
         */
        @JvmName("setGetMoreItemsValue") set
    var allowFetchOnTouch = false
        @JvmName("setAllowFetchOnTouchValue") set

    fun setGetMoreItems(getMoreItems: (() -> Unit)?) { this.getMoreItems = getMoreItems }

    fun setAllowFetchOnTouch(allow: Boolean) { allowFetchOnTouch = allow }

    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
        if(getMoreItems == null) {
            return super.onInterceptTouchEvent(e)
        }
        // With allowFetchOnTouch set, any touch action is checked, not only moves.
        if((e?.action == MotionEvent.ACTION_MOVE) || allowFetchOnTouch) {
            val time = System.currentTimeMillis()
            if(time - mLastGet < MIN_TIME)
                return super.onInterceptTouchEvent(e)
            val lastItem = (layoutManager as? LinearLayoutManager)?.findLastCompletelyVisibleItemPosition() ?: 0
            adapter?.also {
                // Fires once the last fully visible position is the final index, e.g. with 20
                // items lastItem must exceed 18.
                if(lastItem > it.itemCount - 2) {
                    mLastGet = time
                    getMoreItems?.invoke()
                }
            }
            return super.onInterceptTouchEvent(e)
        }
        return super.onInterceptTouchEvent(e)
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        if(getMoreItems == null) return
        val time = System.currentTimeMillis()
        if(time - mLastGet < MIN_TIME) return
        adapter?.apply {
            val visibleItems: Int = (layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition() ?: 0
            val currentVisibleItem: Int = (layoutManager as? LinearLayoutManager)?.findLastCompletelyVisibleItemPosition() ?: 0
            (this as? PaginatedAdapter<*>)?.manageMemory(visibleItems)
            // Fires within the final ten positions, e.g. with 50 items beyond 40, but not while
            // the first item is still fully visible.
            if(currentVisibleItem > itemCount - 10) {
                if(visibleItems > 0) {
                    mLastGet = time
                    getMoreItems?.invoke()
                }
            }
        }
    }

}
