package com.brinetia.brinetia.loyaltystatus

import android.content.Context
import androidx.annotation.AttrRes
import com.brinetia.brinetia.R
import com.brinetia.brinetia.stringutils.StringHelper
import java.text.NumberFormat

/**
 * The texts and hexes that show a loyalty status. The progress bar runs from 0 to the gems
 * platinum needs, with the silver and gold hexes where those tiers start.
 */
class LoyaltyStatusRenderer(private val context: Context, private val status: LoyaltyStatus) {

    private fun format(number: Int): String = NumberFormat.getInstance().format(number)

    val loyaltyMaxProgress: Int
        get() = status.getGemsRequired(LoyaltyStatus.PLATINUM).coerceAtLeast(1)

    val loyaltyCurrentProgress: Float
        get() = status.totalGemsEarned.coerceAtMost(loyaltyMaxProgress).toFloat()

    /** The bonus the current status gives, e.g. "1.5x bonus units". */
    val loyaltyProgressBarBenefit: CharSequence
        get() = StringHelper.insertString(context.getString(R.string.loyalty_progress_benefit),
            status.getBonusUnitMultiplierWithX(context))

    /** The gems still needed for the next tier, or that the top tier is reached. */
    fun loyaltyProgressBarDesc(onLightBackground: Boolean): CharSequence {
        if (status.currentStatus == LoyaltyStatus.PLATINUM) return context.getString(R.string.loyalty_progress_desc_top)
        val template = StringHelper.insertString(context.getString(R.string.loyalty_progress_desc),
            status.getNextTierLocalized(context), '2')
        return StringHelper.insertColoredString(context, template, format(status.getGemsUntilNextTier()),
            if (onLightBackground) R.attr.colorAccent else R.attr.loyaltyGemColor, true)
    }

    /** How the statuses are earned, with the gems each tier needs. */
    fun getLoyaltyProgressBarDialogDesc(context: Context): CharSequence {
        return StringHelper.insertStrings(context.getString(R.string.loyalty_progress_dialog), listOf(
            format(status.getGemsRequired(LoyaltyStatus.SILVER)),
            format(status.getGemsRequired(LoyaltyStatus.GOLD)),
            format(status.getGemsRequired(LoyaltyStatus.PLATINUM))
        ))
    }

    private fun bias(tier: String): Float =
        (status.getGemsRequired(tier).toFloat() / loyaltyMaxProgress).coerceIn(0f, 1f)

    /** The silver and gold hexes along the bar, each with its place on it. */
    fun getLoyaltyProgressMiddleHexes(onLightBackground: Boolean): List<Pair<Int, Float>> {
        return listOf(
            Pair(if (onLightBackground) R.drawable.icon_loyalty_silver_hex_lighttheme else R.attr.icon_loyalty_silver_hex,
                bias(LoyaltyStatus.SILVER)),
            Pair(R.attr.icon_loyalty_gold_hex, bias(LoyaltyStatus.GOLD))
        )
    }

    fun getLoyaltyProgressEndHexForDisplay(onLightBackground: Boolean): Int =
        if (onLightBackground) R.drawable.icon_loyalty_platinum_large_hex_lighttheme else R.attr.icon_loyalty_platinum_hex

    /** e.g. "Silver status". */
    val bonusUnitsTitle: CharSequence
        get() = StringHelper.insertString(context.getString(R.string.loyalty_status_level_title),
            status.getCurrentStatusLocalized(context))

    @get:AttrRes
    val bonusUnitsTitleHex: Int
        get() = when (status.currentStatus) {
            LoyaltyStatus.SILVER -> R.attr.icon_loyalty_silver_large_hex
            LoyaltyStatus.GOLD -> R.attr.icon_loyalty_gold_large_hex
            LoyaltyStatus.PLATINUM -> R.attr.icon_loyalty_platinum_large_hex
            else -> R.attr.icon_loyalty_bronze_large_hex
        }

    /** Until when the status lasts. */
    val loyaltyDropDownDescription: CharSequence
        get() = StringHelper.insertString(context.getString(R.string.loyalty_drop_down_desc),
            status.getEndOfLoyaltyStatus())

    /** What keeps the status next month, or that it is kept. */
    fun getLoyaltyDetailsStatusDesc(): CharSequence {
        val keep = status.getGemsRequiredUntilKeep()
        return if (keep > 0 && !status.nextMonth) {
            StringHelper.insertStrings(context.getString(R.string.loyalty_details_keep_desc), listOf(
                format(keep), status.getEndOfMonth(), status.getCurrentStatusLocalized(context)))
        } else {
            StringHelper.insertStrings(context.getString(R.string.loyalty_details_kept_desc), listOf(
                status.getCurrentStatusLocalized(context), status.getEndOfLoyaltyStatus()))
        }
    }
}
