/*
 * A view holder for a row that holds its own scrolling list. The adapter can save that list's
 * layout-manager position through saveState and restore it on bind. A null state leaves the
 * position untouched.
 */
package com.brinetia.brinetia.views.recyclerviews

import android.os.Parcelable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class CollectionViewHolder<I : Any>(view: View) : SimpleViewHolder<I>(view) {
    abstract val layoutManager: RecyclerView.LayoutManager

    fun onBind(state: Parcelable?) {
        state?.let {
            layoutManager.onRestoreInstanceState(it)
        }
    }

    open fun onBind(item: I, state: Parcelable?) {
        onBind(state)
    }

    val saveState: Parcelable?
        get() {
            return layoutManager.onSaveInstanceState()
        }
}
