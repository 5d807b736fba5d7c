package com.brinetia.brinetia.gamedetails

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import androidx.annotation.DrawableRes
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.ScreenUtils
import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * The data in some game details aspects changes depending on whether gems or units are used.
 *
 * This class will render said data, depending on the flow.
 */
class GameDetailsRenderer(val context: Context, val multiplier: Double, val max: Int,
                          private val gameName: String, private val useGems: Boolean) {

    /**
     * Recomputed on every read. It keeps at most one decimal digit and drops a trailing zero, so a
     * multiplier of 2.0 shows as "2" and 1.5 as "1.5".
     */
    private val truncatedMultiplier: String
        get() = DecimalFormat("0.#").format(multiplier)

    companion object {
        // These icon sizes go through ScreenUtils.getPixels before use. The units pair and the
        // gems pair must stay matched to their icons.
        const val UNIT_HEX_WIDTH = 9
        const val UNIT_HEX_HEIGHT = 10
        const val GEMS_WIDTH = 15
        const val GEMS_HEIGHT = 12
    }

    /**
     * @return The title for the Section containing the Loyalty information
     */
    val gameDetailsLoyaltyHolderTitle: String get() = context.getString(
        if (useGems) R.string.loyalty_gems_section_title
        else R.string.loyalty_units_section_title)

    /**
     * @return The subtitle info about said Loyalty information
     */
    val gameDetailsLoyaltyHolderDesc: SpannableStringBuilder
        get() {
            return if (useGems) {
                // The multiplier is inserted into the text first, and the icon is inserted into
                // that result.
                StringHelper.insertCenteredDrawable(StringHelper.insertString(
                    context.getString(R.string.loyalty_gems_section_desc), truncatedMultiplier),
                    context.createDrawable(R.drawable.icon_loyalty_gems),
                    ScreenUtils.getPixels(context, GEMS_WIDTH), ScreenUtils.getPixels(context, GEMS_HEIGHT))
            } else {
                // Same order as the gems branch, but with the units text, icon and size.
                StringHelper.insertCenteredDrawable(StringHelper.insertString(
                    context.getString(R.string.loyalty_units_section_desc), truncatedMultiplier),
                    context.createDrawable(R.drawable.icon_units),
                    ScreenUtils.getPixels(context, UNIT_HEX_WIDTH), ScreenUtils.getPixels(context, UNIT_HEX_HEIGHT))
            }
        }

    /**
     * @return the Title for the loyalty details Activity
     */
    val loyaltyUnitsActivityDescTitle: String
        get() = context.getString(
            if (useGems) R.string.loyalty_gems_title
            else R.string.loyalty_units_title
        )

    /**
     * @return the text shown when said Activity has no content
     */
    val loyaltyUnitsActivityEmptyText: String
        get() = context.getString(
            if (useGems) R.string.loyalty_gems_empty
            else R.string.loyalty_units_empty
        )

    /**
     * @return body text for the first paragraph of the Activity that displays loyalty information
     */
    val loyaltyUnitsActivityDescMainText: SpannableStringBuilder
        get() {
            return if (useGems) {
                // The plural is chosen from an integer standing in for the double multiplier. Only
                // an exact 1.0 selects the singular form. Every other value, such as 1.5, passes
                // 0, which falls to the "other" form in English.
                StringHelper.insertCenteredDrawable(StringHelper.insertString(
                    context.resources.getQuantityString(
                        R.plurals.loyalty_gems_description_initial,
                        if (multiplier == 1.0) 1 else 0,
                        truncatedMultiplier
                    ),
                    gameName
                ), context.createDrawable(R.drawable.icon_loyalty_gems),
                    ScreenUtils.getPixels(context, GEMS_WIDTH), ScreenUtils.getPixels(context, GEMS_HEIGHT))
            } else {
                // The units text takes two values, in this order: multiplier, then game name.
                StringHelper.insertCenteredDrawable(
                    StringHelper.insertStrings(
                        context.getString(R.string.loyalty_units_description_initial),
                        listOf(truncatedMultiplier, gameName)
                    ), context.createDrawable(R.drawable.icon_units),
                    ScreenUtils.getPixels(context, UNIT_HEX_WIDTH), ScreenUtils.getPixels(context, UNIT_HEX_HEIGHT))
            }
        }

    /**
     * @return header text for the Activity
     */
    val loyaltyUnitsActivityHeaderSubtext: String
        get() = context.getString(
            if (useGems) R.string.loyalty_gems_header_text
            else R.string.loyalty_units_header_text
        )

    /**
     * @return the extra description text, with the support email address highlighted
     */
    val loyaltyUnitsActivityDescSubText: SpannableString
        get() =
            if (useGems) {
                val titleText = context.getString(R.string.loyalty_gems_title)
                // The game name is supplied twice because the gems text takes three values in
                // order. Max is formatted with the default locale's grouping, e.g. 1000 becomes
                // "1,000" in English.
                val bodyText = StringHelper.insertStrings(context.getString(R.string.loyalty_gems_description_extra),
                    listOf(NumberFormat.getInstance().format(max), gameName, gameName))
                // Highlights the support email address in the theme's accent color.
                StringHelper.insertColoredString(context, bodyText, context.getString(R.string.support_email_address),
                    R.attr.colorAccent, false)
            } else {
                StringHelper.insertColoredString(context, StringHelper.insertString(
                    context.getString(R.string.loyalty_units_description_extra),
                    NumberFormat.getInstance().format(max)), context.getString(R.string.support_email_address),
                    R.attr.colorAccent, false)
            }

    /**
     * @return the drawable resource for the loyalty icon
     */
    @DrawableRes
    fun getLoyaltyUnitsActivityDrawable(): Int {
        // Keep in sync with the icons used in the description getters above.
        return if (useGems) R.drawable.icon_loyalty_gems
        else R.drawable.icon_units
    }
}
