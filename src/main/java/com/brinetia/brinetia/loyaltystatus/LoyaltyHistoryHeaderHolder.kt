/*
 * Binds the loyalty header row of a ledger list. Each bind reads the item's context and
 * LoyaltyStatus, then renders the localized status, the bonus multiplier and the upper-cased
 * end-of-status text into a header component.
 */
package com.brinetia.brinetia.loyaltystatus

import android.view.View
import android.view.ViewGroup
import com.brinetia.brinetia.R
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder
import java.util.Locale

class LoyaltyHistoryHeaderHolder(val view: View) : SimpleViewHolder<LoyaltyHistoryHeaderItem>(view) {
    private var loyaltyStatusHeader: LoyaltyStatusHeaderComponent? = null

    override fun onBind(item: LoyaltyHistoryHeaderItem) {
        super.onBind(item)
        val context = item.context
        val status = item.status

        // The component wraps the same header view, so it is built on the first bind and reused
        // whenever the holder is rebound.
        if (loyaltyStatusHeader == null) {
            loyaltyStatusHeader = LoyaltyStatusHeaderComponent(view.findViewById<ViewGroup>(R.id.loyalty_status_header), false)
        }

        loyaltyStatusHeader?.render(LoyaltyStatusHeaderComponentState(
                status.getCurrentStatusLocalized(context),
                status.getBonusUnitMultiplierWithX(context),
                status.getEndOfLoyaltyStatus().toUpperCase(Locale.getDefault()),
                true
        ))
    }
}
