/*
 * Binds one month of loyalty history. The title and date come from string templates, filled
 * through StringHelper.insertString with the item's display level and its month-end date. The hex
 * icon is picked from the raw level string.
 */
package com.brinetia.brinetia.loyaltystatus

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class LoyaltyHistoryStatusHolder(val view: View) : SimpleViewHolder<LoyaltyHistoryStatusItem>(view) {
    private val statusLevel: TextView
    private val month: TextView
    private val unitHex: ImageView

    /**
     * Views are looked up once here, so onBind only sets text and drawables.
     */
    init {
        statusLevel = view.findViewById(R.id.loyalty_history_status_title)
        month = view.findViewById(R.id.loyalty_history_status_date)
        unitHex = view.findViewById(R.id.loyalty_history_status_hex)

    }

    override fun onBind(item: LoyaltyHistoryStatusItem) {
        super.onBind(item)
        statusLevel.text = StringHelper.insertString(view.context.getString(R.string.loyalty_status_activity_status_level), item.getStatusLevelForDisplay(view.context))
        month.text = StringHelper.insertString(view.context.getString(R.string.loyalty_status_activity_status_history_through), item.getDateForDisplay())

        // Matching uses exact string equality on the raw JSON level, so any other value, including
        // an empty one or a different case, falls back to the bronze icon.
        when(item.statusLevel) {
            "silver" -> unitHex.setImageDrawable(view.context.createDrawable(R.attr.icon_loyalty_silver_large_hex))
            "gold" -> unitHex.setImageDrawable(view.context.createDrawable(R.attr.icon_loyalty_gold_hex))
            "platinum" -> unitHex.setImageDrawable(view.context.createDrawable(R.attr.icon_loyalty_platinum_hex))
            else -> unitHex.setImageDrawable(view.context.createDrawable(R.attr.icon_loyalty_bronze_large_hex))
        }
    }
}
