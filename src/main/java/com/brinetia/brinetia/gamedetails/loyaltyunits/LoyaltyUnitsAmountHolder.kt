/*
 * Binds one purchase row, showing the date, the amount spent and the amount earned as the item
 * formats them.
 */
package com.brinetia.brinetia.gamedetails.loyaltyunits

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class LoyaltyUnitsAmountHolder(val view: View) : SimpleViewHolder<LoyaltyUnitsAmountItem>(view) {

    private val date = view.findViewById<TextView>(R.id.loyalty_units_date)
    private val spent = view.findViewById<TextView>(R.id.loyalty_units_spent)
    private val earned = view.findViewById<TextView>(R.id.loyalty_units_earned)
    private val icon = view.findViewById<ImageView>(R.id.loyalty_units_icon)

    override fun onBind(item: LoyaltyUnitsAmountItem) {
        super.onBind(item)
        date.text = item.dateForDisplay
        spent.text = item.amountSpentString
        earned.text = item.earnedString
        // The icon follows the item's own gems flag, so it matches the earned figure.
        icon.setImageResource(if (item.useGems) R.drawable.icon_loyalty_gems else R.drawable.icon_units)
    }
}
