/*
 * Turns one set of balances plus a units-or-gems flag into the strings and drawable ids that the
 * ledger activity and the balance dialog display. Nothing is cached: each getter reads the
 * constructor values when called. The two private getters at the end choose which count of each
 * pair applies, so every label and amount agrees on gems versus units. Numbers are formatted with
 * the default locale's NumberFormat.
 */
package com.brinetia.brinetia.ledger

import android.content.Context
import androidx.annotation.DrawableRes
import com.brinetia.brinetia.R
import com.brinetia.brinetia.stringutils.StringHelper
import java.text.NumberFormat

class UnitGemLedgerRenderer(
    private val context: Context,
    private val currentUnits: Int,
    private val currentGems: Int,
    private val totalUnits: Int,
    private val totalGems: Int,
    private val useGems: Boolean
) {
    val unitGemLedgerActivityDialogSpent: String
        get() {
            return context.getString(
                if (useGems) R.string.unit_gem_ledger_dialog_gems_spent
                else R.string.unit_gem_ledger_dialog_units_spent
            )
        }

    val unitGemLedgerActivityDialogAmountSpent: String
        get() {
            // Spent is total earned minus current; with totalEarned 12500 and current 2000 this
            // formats 10500 (10,500 in an English locale) before insertString combines it with the
            // minus_number string. If current exceeds earned, the formatted difference is
            // negative.
            return StringHelper.insertString(
                context.getString(R.string.minus_number),
                NumberFormat.getInstance().format(totalEarned - currentProgress)
            )
        }

    @get:DrawableRes
    val unitGemLedgerActivityProgressImage: Int
        get() = if (useGems) R.drawable.icon_loyalty_gems
        else R.drawable.icon_units

    val unitGemLedgerActivityTitle: String
        get() {
            return context.getString(
                if (useGems) R.string.unit_gem_ledger_gems_title
                else R.string.unit_gem_ledger_units_title
            )
        }

    @get:DrawableRes
    val unitGemLedgerActivityTitleImage: Int
        get() = if (useGems) R.drawable.icon_loyalty_gems
        else R.drawable.icon_units_gemlike

    /**
     * A bare formatted count with no sign string, used by the header and by the dialog's current
     * amount.
     */
    val unitGemLedgerActivityProgress: String
        get() = NumberFormat.getInstance().format(currentProgress)

    val unitGemLedgerActivityDialogTitle: String
        get() {
            return context.getString(
                if (useGems) R.string.unit_gem_ledger_dialog_gems_title
                else R.string.unit_gem_ledger_dialog_units_title
            )
        }

    val unitGemLedgerActivityDialogTotalEarned: String
        get() {
            return context.getString(
                if (useGems) R.string.unit_gem_ledger_dialog_gems_earned
                else R.string.unit_gem_ledger_dialog_units_earned
            )
        }

    val unitGemLedgerActivityDialogTotalEarnedAmount: String
        get() {
            // The earned total is formatted and combined with the plus_number string; for example,
            // 1200 becomes 1,200 in an English locale.
            return StringHelper.insertString(
                context.getString(R.string.plus_number),
                NumberFormat.getInstance().format(totalEarned)
            )
        }

    val unitGemLedgerActivityDialogCurrent: String
        get() {
            return context.getString(
                if (useGems) R.string.unit_gem_ledger_dialog_gems_current
                else R.string.unit_gem_ledger_dialog_units_current
            )
        }

    /**
     * When useGems is true the gem counts are read, otherwise the unit counts; the other pair is
     * never read.
     */
    private val currentProgress: Int
        get() = if (useGems) currentGems else currentUnits

    private val totalEarned: Int
        get() = if (useGems) totalGems else totalUnits
}
