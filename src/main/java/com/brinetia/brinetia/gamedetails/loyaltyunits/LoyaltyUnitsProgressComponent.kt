/*
 * Shows a loyalty units count, a progress line and an icon from a
 * LoyaltyUnitsProgressComponentState. The layout is inflated into the container as soon as the
 * component is constructed. The three views are found on the first render and reused after that.
 */
package com.brinetia.brinetia.gamedetails.loyaltyunits

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.redux.UIComponent

/**
 * Loyalty status component
 */
open class LoyaltyUnitsProgressComponent(private val container: ViewGroup) :
    UIComponent<LoyaltyUnitsProgressComponentState> {

    /**
     * With attachToRoot true, inflate returns the container itself rather than the inflated
     * layout's top view.
     */
    private val root = LayoutInflater.from(container.context)
            .inflate(R.layout.loyalty_units_progress, container, true)


    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val currentUnits: TextView by lazy { root.findViewById(R.id.loyalty_units_amount) }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val progressTextView: TextView by lazy { root.findViewById(R.id.loyalty_units_progress_text) }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val imageView: ImageView by lazy { root.findViewById(R.id.unit_icon) }

    /**
     * Because root is the container, this is the container's id.
     */
    override val containerId: Int get() = root.id

    override fun render(state: LoyaltyUnitsProgressComponentState) {
        currentUnits.text = state.currentLoyaltyUnits
        progressTextView.text = state.progressText

        // The drawable is resolved again from the resource id on every render.
        imageView.setImageDrawable(container.context.createDrawable(state.imageDrawable))
    }
}
