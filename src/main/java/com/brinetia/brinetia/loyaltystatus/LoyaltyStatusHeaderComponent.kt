/*
 * Renders a loyalty status header from a LoyaltyStatusHeaderComponentState into a view tree that
 * is either inflated into the container or is the container itself. render compares the state's
 * level against each tier's localized name to pick a hex icon and writes the status line. It then
 * fills the benefits line either with a fixed no-benefits text or with two values spliced into one
 * string, one after the other.
 */
package com.brinetia.brinetia.loyaltystatus

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.VisibleForTesting

import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.redux.UIComponent
import com.brinetia.brinetia.stringutils.StringHelper

import java.util.Locale

open class LoyaltyStatusHeaderComponent(container: ViewGroup, inflate: Boolean = true) :
    UIComponent<LoyaltyStatusHeaderComponentState> {

    private val context = container.context
    /**
     * When inflate is false the container itself becomes root, so it must already hold the header
     * views that the lookups below search for.
     */
    private val root =
        if (inflate) LayoutInflater.from(context).inflate(R.layout.component_loyalty_status_header, container, true) else container
    override val containerId: Int
        get() = root.id

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private val unitHex: ImageView = root.findViewById(R.id.loyalty_status_header_hex)
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private val status: TextView = root.findViewById(R.id.loyalty_status_header_status)
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private val benefits: TextView = root.findViewById(R.id.loyalty_status_header_benefits)
    private val divider: View = root.findViewById(R.id.loyalty_status_header_end_line)

    override fun render(state: LoyaltyStatusHeaderComponentState) {
        // The level comes localized, so it is matched against each tier's localized name; any
        // unrecognised level falls back to the bronze icon.
        val level = when (state.statusLevel) {
            LoyaltyStatus.parseStatusLevel(context, "silver") -> R.attr.icon_loyalty_silver_large_hex
            LoyaltyStatus.parseStatusLevel(context, "gold") -> R.attr.icon_loyalty_gold_large_hex
            LoyaltyStatus.parseStatusLevel(context, "platinum") -> R.attr.icon_loyalty_platinum_large_hex
            else -> R.attr.icon_loyalty_bronze_large_hex
        }
        unitHex.setImageDrawable(context.createDrawable(level))

        status.text = StringHelper.insertString(
            context.getString(R.string.loyalty_status_activity_status_level),
            state.statusLevel
        )
        // This uses the same localized comparison as the icon choice, and only the bronze name
        // gets the no-benefits text.
        benefits.text = if (state.statusLevel == LoyaltyStatus.parseStatusLevel(context, "bronze")) {
            context.getString(R.string.loyalty_status_no_benefits)
        } else {
            val withMultiplier = StringHelper.insertColoredStringIntoSpannableString(
                context,
                context.getString(R.string.loyalty_status_activity_status_benefit),
                state.unitMultiplier,
                null,
                R.attr.extraDescriptionText,
                true,
                '1'
            )
            // This pass works on the output of the first one, so the '1' marker is filled with
            // unitMultiplier and then the '2' marker with endOfBenefits, all in the same string.
            StringHelper.insertColoredStringIntoSpannableString(
                this.context,
                withMultiplier,
                state.endOfBenefits,
                null,
                R.attr.loyaltyGemColor,
                false,
                '2'
            )
        }
        // This only ever turns the divider on, so a later render with showDivider false leaves it
        // visible.
        if (state.showDivider) divider.visibility = View.VISIBLE
    }
}
