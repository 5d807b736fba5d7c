/*
 * Builds a summary dialog of earned, spent and current balance for either units or gems, as chosen
 * by useGems. Each widget lookup is lazy and reads from the single lazily inflated layout, so the
 * first lookup in init triggers inflation and later lookups reuse it. The init block asks a
 * UnitGemLedgerRenderer for every string and icon, fills the widgets, and wires the button to
 * dismiss the dialog. It then hands the inflated layout to dialogBuilder.
 */
package com.brinetia.brinetia.ledger

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.dialogs.GenericDialog
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.ShrinkableBrinetiaButton

/**
 * The useGems flag picks the tag string passed to GenericDialog and, through the renderer, which
 * pair of counts and labels is shown; the other pair is passed along but never displayed.
 */
class UnitGemBalanceDialog(
    context: Context,
    currentUnits: Int,
    currentGems: Int,
    totalUnits: Int,
    totalGems: Int,
    useGems: Boolean
) : GenericDialog(context, if (useGems) "GEM_BALANCE" else "UNIT_BALANCE") {

    /**
     * Inflated once, on first access; every lookup below reads from this same instance, so if
     * inflate returns null, each widget is null and the safe calls in init skip every setter.
     */
    private val view by lazy { inflate() }
    private val title by lazy {
        view?.findViewById<TextView>(R.id.unit_gem_balance_title)
    }
    private val totalText by lazy {
        view?.findViewById<TextView>(R.id.unit_gem_balance_total_earned)
    }
    private val totalAmountText by lazy {
        view?.findViewById<TextView>(R.id.unit_gem_balance_total_earned_amount)
    }
    private val totalAmountImage by lazy {
        view?.findViewById<ImageView>(R.id.unit_gem_balance_total_earned_image)
    }
    private val spentText by lazy {
        view?.findViewById<TextView>(R.id.unit_gem_balance_total_spent)
    }
    private val amountSpentText by lazy {
        view?.findViewById<TextView>(R.id.unit_gem_balance_total_spent_amount)
    }
    private val amountSpentImage by lazy {
        view?.findViewById<ImageView>(R.id.unit_gem_balance_total_spent_image)
    }
    private val currentText by lazy {
        view?.findViewById<TextView>(R.id.unit_gem_balance_current)
    }
    private val currentBalance by lazy {
        view?.findViewById<TextView>(R.id.unit_gem_balance_current_amount)
    }
    private val currentBalanceImage by lazy {
        view?.findViewById<ImageView>(R.id.unit_gem_balance_current_image)
    }

    init {
        // Every label and number in the dialog comes from this one renderer, so they all agree on
        // gems versus units.
        val unitGemLedger = UnitGemLedgerRenderer(
            context, currentUnits, currentGems, totalUnits, totalGems, useGems
        )
        title?.setText(unitGemLedger.unitGemLedgerActivityDialogTitle)
        totalText?.setText(unitGemLedger.unitGemLedgerActivityDialogTotalEarned)
        totalAmountText?.setText(unitGemLedger.unitGemLedgerActivityDialogTotalEarnedAmount)
        // All three icons use the progress image (icon_loyalty_gems for gems, icon_units for
        // units), never the title image.
        totalAmountImage?.setImageDrawable(
            createDrawable(context, unitGemLedger.unitGemLedgerActivityProgressImage)
        )
        spentText?.setText(unitGemLedger.unitGemLedgerActivityDialogSpent)
        // The spent amount is derived, not passed in: total earned minus current, so 1200 earned
        // and 450 current shows 450 subtracted from 1200, giving 750 in the minus_number string.
        amountSpentText?.setText(unitGemLedger.unitGemLedgerActivityDialogAmountSpent)
        amountSpentImage?.setImageDrawable(
            createDrawable(context, unitGemLedger.unitGemLedgerActivityProgressImage)
        )
        currentText?.setText(unitGemLedger.unitGemLedgerActivityDialogCurrent)
        currentBalance?.setText(unitGemLedger.unitGemLedgerActivityProgress)
        currentBalanceImage?.setImageDrawable(
            createDrawable(context, unitGemLedger.unitGemLedgerActivityProgressImage)
        )

        view?.apply {
            findViewById<ShrinkableBrinetiaButton>(R.id.unit_gem_balance_positive)?.apply {
                setSpinnerSize(24)
                setSpinnerColor(R.attr.colorAccent)
                // The 15 margin is converted with ScreenUtils.getPixels before use, while the
                // spinner size of 24 is passed as is.
                val size = ScreenUtils.getPixels(context, 15)
                setSpinnerMargins(size, size)
                // Tapping the button only dismisses the dialog; no value is written back anywhere.
                setPositiveClickListener(this) { dismiss() }
            }
        }
        // Passes the same lazily inflated instance that the widgets above were looked up in and
        // filled.
        dialogBuilder
            .setView(view)
    }

    /**
     * In this file it is called only by the view delegate; each call returns a fresh layout with
     * no parent.
     */
    fun inflate(): View? = View.inflate(context, R.layout.dialog_unit_gem_balance, null)
}
