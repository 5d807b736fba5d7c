package com.brinetia.brinetia.gamedetails.gxphistory

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.Translator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * One row per server entry. It passes 2 to GxpHistoryItem, and the empty item passes 3.
 */
class GxpHistoryAmountItem(
    data: JSONObject
) : GxpHistoryItem(
    2
) {
    val date: String = JSONParser.parseJSONString(data, "date")
    val amount: Int = JSONParser.parseJSONInteger(data, "gxp")

    /**
     * The given date is in format: yyyy-MM-dd.
     *
     * We need to present it as: Today OR MMM DD, YYYY.
     *
     * @param context used for getting string resources [R.string.gxp_history_today]
     */
    fun getDateForDisplay(context: Context): String {

        // format handed back by server
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // format we want to display to the user
        val displayFormat = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())

        // SimpleDateFormat.parse throws ParseException if the string doesn't start in yyyy-MM-dd
        // form.
        val dateFormattedRaw = formatter.parse(date)
        val dateStringDisplay = displayFormat.format(dateFormattedRaw)

        // The dates are compared as display strings, so "today" means the same calendar day in the
        // default locale and time zone.
        val today = displayFormat.format(Date(System.currentTimeMillis()))

        if (dateStringDisplay == today) {
            return context.getString(R.string.gxp_history_today)
        }

        return dateStringDisplay
    }

    /**
     * @return the formatted amount inserted into [R.string.gxp_history_recycler_amount]
     */
    fun getAmountString(context: Context): String {
        // Translator formats the number, which then goes into the amount template.
        val formattedNumber = Translator.getFormattedNumber(amount)
        val raw = context.getString(R.string.gxp_history_recycler_amount)
        return StringHelper.insertString(raw, formattedNumber)
    }
}
