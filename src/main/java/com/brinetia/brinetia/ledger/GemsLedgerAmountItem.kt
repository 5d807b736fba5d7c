/*
 * Parses one gems ledger transaction from JSON and derives display strings from it. The dates are
 * formatted from ts, read as epoch milliseconds, in the default locale. The price is formatted
 * with the transaction's currency.
 */
package com.brinetia.brinetia.ledger

import com.brinetia.common.stringutils.JSONParser
import org.json.JSONObject
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale

/**
 * Passes type 0 to the base class, which marks this as a real amount row rather than a loader.
 */
class GemsLedgerAmountItem(data: JSONObject) : GemsLedgerItem(0) {
    val ts: Long = JSONParser.parseJSONLong(data, "ts", 0L)

    private val amountSpent: Double = JSONParser.parseJSONDouble(data, "amount")
    private val currency: String = JSONParser.parseJSONString(data, "currency")

    val gems: Int = JSONParser.parseJSONInteger(data, "gems")
    val bonusGems: Int = JSONParser.parseJSONInteger(data, "bonus_gems")
    val tier: String = JSONParser.parseJSONString(data, "tier")

    val gameTitle: String = JSONParser.parseJSONString(data, "game_name")
    val imageUrl: String = JSONParser.parseJSONString(data, "imgUrl")

    val transactionType: String = JSONParser.parseJSONString(data, "type")
    val unitsEarned: Int = JSONParser.parseJSONInteger(data, "units_earned")

    val month: String
        get() {
            // Gives a four-digit year and a two-digit month. A new formatter is built on every
            // read.
            return SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(Date(ts))
        }

    val dateForDisplay: String
        get() {
            return SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(ts))
        }

    val shortDateForDisplay: String
        get() {
            return SimpleDateFormat("MMM d", Locale.getDefault()).format(Date(ts))
        }

    val amountSpentString: String
        get() {
            // A zero amount gives an empty string, which then fills the amount slot in the
            // holder's description.
            if (amountSpent == 0.0) return ""
            val format = NumberFormat.getCurrencyInstance()
            // If the currency code is rejected, the error is swallowed and the default locale's
            // currency symbol is kept. The code is still appended, so 4.99 with "EUR" gives the
            // euro-formatted amount followed by " EUR".
            runCatching { format.currency = Currency.getInstance(currency) }
            return format.format(amountSpent) + " $currency"
        }

    val baseGems: Int
        get() {
            // The result is negative if bonus_gems is larger than gems.
            return gems - bonusGems
        }
}
