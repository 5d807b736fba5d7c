/*
 * A base holder that keeps the bound item in mItem until the holder is recycled, and offers empty
 * onBind and onClick hooks for subclasses.
 */
package com.brinetia.brinetia.views.recyclerviews

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class SimpleViewHolder<I>(view: View) : RecyclerView.ViewHolder(view){
    var mItem: I? = null
        protected set
    open fun onBind() {/* Nothing Usually */
    }

    open fun onBind(item: I) {
        mItem = item
    }

    open fun onRecycle() { mItem = null }

    open fun onClick(v: View?) {}
}
