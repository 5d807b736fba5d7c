/*
 * Holds the empty-history row, which uses the entry layout: on bind it hides the entry group and
 * shows the empty text, and it reads no item data.
 */
package com.brinetia.brinetia.gamedetails.gxphistory

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class GxpHistoryEmptyHolder(val view: View) :
    SimpleViewHolder<Any>(view) {

    private val gxpHistoryAmountView = view.findViewById<ViewGroup>(R.id.gxp_history_entry)
    private val emptyText = view.findViewById<TextView>(R.id.empty)

    override fun onBind() {
        super.onBind()

        gxpHistoryAmountView.visibility = View.GONE
        emptyText.visibility = View.VISIBLE
    }
}
