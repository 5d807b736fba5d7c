package com.brinetia.brinetia.gamedetails.loyaltyunits

import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.gamedetails.GameDetailsRenderer
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

/**
 * The entry layout holds both an entry row and empty text. This holder hides the entry and shows
 * the text.
 */
class LoyaltyUnitsEmptyHolder(val view: View) : SimpleViewHolder<LoyaltyUnitsEmptyItem>(view) {

    private val entry = view.findViewById<View>(R.id.loyalty_units_entry)
    private val emptyText = view.findViewById<TextView>(R.id.empty)

    override fun onBind(item: LoyaltyUnitsEmptyItem) {
        super.onBind(item)
        entry.visibility = View.GONE
        emptyText.visibility = View.VISIBLE
        emptyText.text = GameDetailsRenderer(view.context, 0.0, 0, "", item.useGems).loyaltyUnitsActivityEmptyText
    }
}
