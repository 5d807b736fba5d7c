/*
 * Binds the loyalty status header row by rendering a LoyaltyStatusHeaderComponent from the item's
 * LoyaltyStatus. The component is created lazily on the first bind and reused on later binds of
 * the same holder. Each bind renders a fresh state: localized level, multiplier text with an "x",
 * and end-of-benefits text uppercased in the default locale.
 */
package com.brinetia.brinetia.loyaltystatus

import android.content.Context
import android.view.View
import com.brinetia.brinetia.R
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder
import java.util.Locale

class LoyaltyHeaderHolder(val view: View) : SimpleViewHolder<LoyaltyHeaderItem>(view) {

    private var loyaltyStatusHeader: LoyaltyStatusHeaderComponent? = null

    override fun onBind(item: LoyaltyHeaderItem) {
        super.onBind(item)

        // Strings are resolved with the context carried by the item rather than the view's
        // context.
        val context: Context = item.context
        val loyaltyStatus: LoyaltyStatus = item.status

        if (loyaltyStatusHeader == null) {
            loyaltyStatusHeader = LoyaltyStatusHeaderComponent(
                view.findViewById(R.id.loyalty_status_header),
                false
            )
        }

        loyaltyStatusHeader?.render(
            LoyaltyStatusHeaderComponentState(
                statusLevel = loyaltyStatus.getCurrentStatusLocalized(context),
                unitMultiplier = loyaltyStatus.getBonusUnitMultiplierWithX(context),
                endOfBenefits = loyaltyStatus.getEndOfLoyaltyStatus().uppercase(Locale.getDefault())
            )
        )
    }
}
