/*
 * Binds one GXP history entry, looking up the date and amount TextViews once and filling them on
 * each onBind with the item's display date (or today label) and formatted amount.
 */
package com.brinetia.brinetia.gamedetails.gxphistory

import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class GxpHistoryAmountHolder(val view: View) :
    SimpleViewHolder<GxpHistoryAmountItem>(view) {

    private val date = view.findViewById<TextView>(R.id.gxp_date)
    private val amount = view.findViewById<TextView>(R.id.gxp_amount)

    override fun onBind(item: GxpHistoryAmountItem) {
        super.onBind(item)

        // Skip binding when the view has no context.
        view.context?.let {
            this.date.text = item.getDateForDisplay(it)
            this.amount.text = item.getAmountString(it)
        }
    }
}
