/*
 * Binds one gems ledger row to a recycled row view, choosing between a gems-to-units conversion
 * layout and a purchase layout based on the item's transaction type. Each layout sets the
 * visibility of the inner image and bonus holder and the main image's background, which clears
 * state left behind when a view last showed the other kind of row. The short flag only changes
 * which date format the item supplies.
 */
package com.brinetia.brinetia.ledger

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

/**
 * When short is true, the row shows the month-and-day date without the year.
 */
class GemsLedgerAmountHolder(val view: View, val short: Boolean = false): SimpleViewHolder<GemsLedgerAmountItem>(view) {
    private val date: TextView = view.findViewById(R.id.gems_ledger_date)
    private val desc: TextView = view.findViewById(R.id.gems_ledger_desc)
    private val gems: TextView = view.findViewById(R.id.gems_ledger_amount)
    private val gameName: TextView = view.findViewById(R.id.gems_ledger_game_name)
    private val image: ImageView = view.findViewById(R.id.gems_ledger_game_image)
    private val bonusGemsHolder: ViewGroup = view.findViewById(R.id.gems_ledger_bonus_gems_holder)
    private val bonusGemsHex: ImageView = view.findViewById(R.id.gems_ledger_bonus_gems_tier_hex)
    private val bonusGemsAmount: TextView = view.findViewById(R.id.gems_ledger_bonus_gems_amount)

    private val innerImage: ImageView = view.findViewById(R.id.gems_ledger_game_image_inner)

    override fun onBind(item: GemsLedgerAmountItem) {
        super.onBind(item)
        // Only the exact type string "gtu" takes the units layout; any other value, including an
        // empty type, is drawn as a purchase.
        when(item.transactionType) {
            GEMS_TO_UNITS_TYPE -> setUpUnitsItem(item)
            else -> setUpIapItem(item)
        }
    }

    /**
     * The gem count shown is baseGems, which is the total minus the bonus. For example, gems 120
     * with bonus_gems 20 shows 100 in the main amount and 20 in the bonus holder, both through the
     * plus_number template.
     */
    private fun setUpIapItem(item: GemsLedgerAmountItem) {
        val context = view.context
        date.text = if (short) item.shortDateForDisplay else item.dateForDisplay
        val gemString = context.getString(R.string.plus_number)
        gems.text = StringHelper.insertString(gemString, item.baseGems.toString())
        desc.text = StringHelper.insertStrings(context.getString(R.string.loyalty_units_ledger_message), listOf(item.amountSpentString, item.gameTitle))
        gameName.text = item.gameTitle
        innerImage.visibility = View.GONE
        // Clears the colorPrimary background that the units layout may have set on this recycled
        // view.
        image.background = null
        ImageHelper.displayImageFromUrl(item.imageUrl, image)
        if (item.bonusGems > 0){
            bonusGemsHolder.visibility = View.VISIBLE
            bonusGemsAmount.text = StringHelper.insertString(gemString, item.bonusGems.toString())

            // Any tier other than exactly "platinum" gets the gold hex icon.
            bonusGemsHex.setImageDrawable(createDrawable(
                view.context,
                if (item.tier == "platinum") R.attr.icon_loyalty_platinum_hex else R.attr.icon_loyalty_gold_hex
            ))
        } else {
            bonusGemsHolder.visibility = View.GONE
        }
    }

    /**
     * The amount is shown as a plain number without the plus template. The title is the
     * units-earned count inserted into the title string, with the units icon placed in it at the
     * UNIT_HEX sizes, and the result is trimmed.
     */
    private fun setUpUnitsItem(item: GemsLedgerAmountItem) {
        val context = view.context
        date.text = if (short) item.shortDateForDisplay else item.dateForDisplay
        gems.text = item.baseGems.toString()
        desc.text = context.getString(R.string.loyalty_gems_to_units_transaction_desc)

        gameName.text = StringHelper.insertCenteredDrawable(
                StringHelper.insertString(
                    context.getString(R.string.loyalty_gems_to_units_transaction_title),
                    item.unitsEarned.toString()
                ),
                createDrawable(context, R.drawable.icon_units),
                ScreenUtils.getPixels(context, UNIT_HEX_WIDTH),
                ScreenUtils.getPixels(context, UNIT_HEX_HEIGHT)
            )
            .trim()

        innerImage.visibility = View.VISIBLE
        // Drops any game image from an earlier purchase row so that only the colour fill and inner
        // image show.
        image.setImageDrawable(null)
        image.setBackgroundColor(getAttrColor(context, R.attr.colorPrimary))

        // Units rows never show bonus gems.
        bonusGemsHolder.visibility = View.GONE
    }

    companion object {
        private const val UNIT_HEX_WIDTH = 14
        private const val UNIT_HEX_HEIGHT = 15
        private const val GEMS_TO_UNITS_TYPE = "gtu"
    }
}
