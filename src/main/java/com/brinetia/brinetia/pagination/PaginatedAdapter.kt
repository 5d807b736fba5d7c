/*
 * Base adapter for paged lists that keeps at most one loader item, found by isLoader, inside the
 * item list. Subclasses build loader rows through onCreateLoader or onCreateLoaderHorizontal,
 * which remember the newest loader holder so addLoader and removeLoader can toggle its spinner as
 * they insert or remove the loader item. manageMemory trims the tail once the list grows past a
 * limit while the user is near its head.
 */
package com.brinetia.brinetia.pagination

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.AttrRes
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.common.pagination.PaginatedItem
import com.brinetia.brinetia.R

abstract class PaginatedAdapter<T: PaginatedItem>(@AttrRes private val loadBackground: Int):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val MAX_MESSAGES_THRESHOLD = 500
        private const val CLEAR_THRESHOLD = 300
    }

    private var mLoader: LoaderHolder? = null
    protected var mItems = mutableListOf<T>()
    /** The same list, under the name most adapters use. */
    protected val items: MutableList<T> get() = mItems

    // Index of the last loader item, or -1 if none is present
    private fun getLoaderPosition(): Int {
        return mItems.indexOfLast { it.isLoader() }
    }

    open fun addLoader(position: Int, loader: T) {
        if(getLoaderPosition() >= 0) return
        // Only existing indexes are accepted, so an empty list rejects every position; to append,
        // use the one-argument overload.
        if(position < 0 || position >= mItems.size) return
        mLoader?.switchOn(true)
        mItems.add(position, loader)
        notifyItemInserted(position)
    }

    open fun addLoader(loader: T) {
        if(getLoaderPosition() >= 0) return
        mLoader?.switchOn(true)
        mItems.add(loader)
        notifyItemInserted(mItems.size - 1)
    }

    override fun getItemCount(): Int = mItems.size

    fun manageMemory(currentItem: Int) {
        if(mItems.size > MAX_MESSAGES_THRESHOLD && currentItem < CLEAR_THRESHOLD) {
            // With 650 items and current item 100, removed is 150 and indexes 500 to 649 go; the
            // list becomes a new copy rather than a subList view of the old one.
            val removed = mItems.size - MAX_MESSAGES_THRESHOLD
            mItems = mItems.subList(0, MAX_MESSAGES_THRESHOLD).toMutableList()
            notifyItemRangeRemoved(MAX_MESSAGES_THRESHOLD, removed)
        }
    }

    fun onBindLoader(viewHolder: LoaderHolder) {
        viewHolder.onBind()
    }

    fun onCreateLoader(viewGroup: ViewGroup): RecyclerView.ViewHolder {
        return LoaderHolder(LayoutInflater.from(viewGroup.context).inflate(
            R.layout.item_loader_vertical, viewGroup, false), loadBackground).also {
            // Only the latest loader holder is kept, so switchOn reaches just that one.
            mLoader = it
        }
    }

    fun onCreateLoaderHorizontal(viewGroup: ViewGroup): RecyclerView.ViewHolder {
        return LoaderHolder(LayoutInflater.from(viewGroup.context).inflate(
            R.layout.item_loader_horizontal, viewGroup, false), loadBackground).also {
            mLoader = it
        }
    }

    open fun removeLoader() {
        with(getLoaderPosition()) {
            if(this < 0) return
            mLoader?.switchOn(false)
            mItems.removeAt(this)
            notifyItemRemoved(this)
        }
    }

}
