package com.brinetia.brinetia.gamedetails.loyaltyunits

import com.brinetia.common.stringutils.JSONParser
import org.json.JSONObject
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale

/**
 * One purchase in a loyalty game and the units (or gems) it earned: "ts", "amount", "currency",
 * "units_earned" and "gems".
 */
class LoyaltyUnitsAmountItem(data: JSONObject?, val useGems: Boolean) :
    LoyaltyUnitsItem(LoyaltyUnitsRecyclerAdapter.AMOUNT_TYPE) {

    /** Epoch milliseconds; the oldest one loaded is where the next page starts. */
    val ts: Long = JSONParser.parseJSONLong(data, "ts", 0L)
    private val amountSpent: Double = JSONParser.parseJSONDouble(data, "amount")
    private val currency: String = JSONParser.parseJSONString(data, "currency")

    /** Units, or gems when gems are in use. */
    val earned: Int = JSONParser.parseJSONInteger(data, if (useGems) "gems" else "units_earned")

    val dateForDisplay: String
        get() = SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(ts))

    val amountSpentString: String
        get() = if (amountSpent == 0.0) "" else NumberFormat.getCurrencyInstance().also { f ->
            runCatching { Currency.getInstance(currency) }.getOrNull()?.let { f.currency = it }
        }.format(amountSpent) + " $currency"

    val earnedString: String
        get() = "+" + NumberFormat.getInstance().format(earned)
}
