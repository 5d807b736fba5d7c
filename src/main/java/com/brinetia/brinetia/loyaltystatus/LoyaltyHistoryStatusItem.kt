/*
 * Reads one month's loyalty level and a hyphenated year-month string from JSON, and formats the
 * last day of that month for display.
 */
package com.brinetia.brinetia.loyaltystatus

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.ledger.GemsLedgerItem
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class LoyaltyHistoryStatusItem(data: JSONObject) : GemsLedgerItem(3) {
    val statusLevel: String = JSONParser.parseJSONString(data, "level")
    val yearMonth: String = JSONParser.parseJSONString(data, "month")
    private fun getMonth(): Int {
        val split = yearMonth.split(DELIMITER)
        if (split.count() < 2) return DEFAULT_MONTH
        // Calendar months are zero-based, so "2023-07" gives 6. A non-numeric month gives
        // DEFAULT_MONTH minus one, which is clamped back to 0.
        return ((split[1].toIntOrNull() ?: DEFAULT_MONTH) - 1).coerceAtLeast(0)
    }
    private fun getYear(): Int {
        val split = yearMonth.split(DELIMITER)
        if (split.count() < 2) return DEFAULT_YEAR
        return split[0].toIntOrNull() ?: DEFAULT_YEAR
    }

    fun getDateForDisplay(): String {
        val calendar = Calendar.getInstance()
        // Day 1 is set before the month so the date cannot spill into the next month, for example
        // when today is the 31st and the target is June.
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.MONTH, getMonth())
        calendar.set(Calendar.YEAR, getYear())
        // For "2023-07" this lands on July 31, which the pattern prints as Jul 31, 2023 in the
        // default locale.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))

        val dateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
        return dateFormat.format(calendar.time)
    }

    fun getStatusLevelForDisplay(context: Context): String {
        return LoyaltyStatus.parseStatusLevel(context, statusLevel)
    }

    companion object {
        const val DELIMITER = "-"
        const val DEFAULT_YEAR = 2020
        const val DEFAULT_MONTH = 0
    }
}
