/*
 * Lets views cancel running timers. The companion walks a RecyclerView and its attached child view
 * holders.
 */
package com.brinetia.brinetia.utils

import androidx.recyclerview.widget.RecyclerView

interface Timer {

    companion object {
        fun cancelAllTimerViews(recyclerView: RecyclerView?) {
            (recyclerView as? Timer)?.cancelTimer()

            recyclerView?.apply {
                // Only attached children are visited, not cached or recycled holders.
                for (i in 0 until childCount) {
                    (getChildViewHolder(getChildAt(i)) as? Timer)?.cancelTimer()
                }
            }
        }
    }

    fun cancelTimer()
}
