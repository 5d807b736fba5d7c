/*
 * Binds the loyalty units header row. Each bind builds a GameDetailsRenderer from the item's
 * multiplier, max, game name and gems flag. The renderer's text and drawable then feed a progress
 * component and an expandable description component. Both components are created on the first
 * bind, kept on the holder and re-rendered with new state on later binds.
 */
package com.brinetia.brinetia.gamedetails.loyaltyunits

import android.view.View
import com.brinetia.brinetia.R
import com.brinetia.brinetia.components.ExpandableDescriptionComponent
import com.brinetia.brinetia.components.ExpandableDescriptionComponentState
import com.brinetia.brinetia.gamedetails.GameDetailsRenderer
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder
import java.text.NumberFormat

class LoyaltyUnitsHeaderHolder(val view: View) :
        SimpleViewHolder<LoyaltyUnitsHeaderItem>(view) {

    private var progressDescription: LoyaltyUnitsProgressComponent? = null
    private var expandableDescription: ExpandableDescriptionComponent? = null

    override fun onBind(item: LoyaltyUnitsHeaderItem) {
        super.onBind(item)
        // Create this only once per holder: the component inflates its layout into the container
        // when it is constructed, so building it on every rebind would add another copy of that
        // layout.
        if (progressDescription == null) {
            progressDescription = LoyaltyUnitsProgressComponent(
                    view.findViewById(R.id.loyalty_units_header)
            )
        }
        // Built fresh on each bind because all its inputs come from the item being bound.
        val globalStatusRenderer =
                GameDetailsRenderer(
                        view.context,
                        item.multiplier, item.max,
                        item.gameName,
                        item.useGems
                )

        progressDescription?.render(
                LoyaltyUnitsProgressComponentState(
                        currentLoyaltyUnits = NumberFormat.getInstance().format(item.current),
                        progressText = globalStatusRenderer.loyaltyUnitsActivityHeaderSubtext,
                        imageDrawable = globalStatusRenderer.getLoyaltyUnitsActivityDrawable()
                )
        )

        val descRenderState = globalStatusRenderer.run {
            ExpandableDescriptionComponentState(
                    title = loyaltyUnitsActivityDescTitle,
                    initialDesc = loyaltyUnitsActivityDescMainText,
                    extraDesc = loyaltyUnitsActivityDescSubText,
                    initExpand = item.current == 0
            )
        }

        // Created on the first bind and reused on later binds, like the progress component.
        if (expandableDescription == null) {
            expandableDescription =
                    ExpandableDescriptionComponent(view.findViewById(R.id.loyalty_units_description))
        }

        expandableDescription?.render(descRenderState)
    }
}
