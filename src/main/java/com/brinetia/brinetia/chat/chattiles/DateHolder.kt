/*
 * Shows a date header for chat messages, gem ledger entries, transactions and purchases. Every
 * onBind path ends in getDateString, which replaces today's and yesterday's dates with localized
 * words. The match is plain string equality, so a date must be formatted with the same pattern and
 * default locale to be recognized.
 */
package com.brinetia.brinetia.chat.chattiles

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.chat.ChatMessage
import com.brinetia.brinetia.ledger.GemsLedgerDateItem
import com.brinetia.brinetia.ledger.TransactionHolder
import com.brinetia.brinetia.ledger.UnitTransaction
import com.brinetia.brinetia.purchase.Purchase

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateHolder(view: View) : RecyclerView.ViewHolder(view), ChatHolder, TransactionHolder {
    private val dateView: BrinetiaTextView = view.findViewById(R.id.date)

    override fun onBind(message: ChatMessage?) {
        dateView.text = getDateString(message?.date)
    }

    /**
     * Yesterday is the current time minus ONE_DAY milliseconds, not a calendar-day step; a null
     * date gives an empty string, and any other string passes through unchanged.
     */
    private fun getDateString(date: String?): String {
        val todayLong = System.currentTimeMillis()
        val sdf = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())
        val todayDateString = sdf.format(Date(todayLong))
        val yesterdayDateString = sdf.format(Date(todayLong - ONE_DAY))

        return when(date) {
            todayDateString -> itemView.context.getString(R.string.today)
            yesterdayDateString -> itemView.context.getString(R.string.yesterday)
            else -> date ?: ""
        }
    }

    fun onBind(item: GemsLedgerDateItem) {
        val sdf = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())
        // The millisecond timestamp is formatted with the same pattern so it can match today or
        // yesterday.
        dateView.text = getDateString(sdf.format(Date(item.ts)))
    }

    override fun onBind(transaction: UnitTransaction?) {
        dateView.text = getDateString(transaction?.date)
    }

    fun onBind(item: Purchase) {
        // Zero or negative timestamps show the unknown-date text; otherwise the stored date string
        // is shown, not one derived from ts.
        if (item.ts <= 0) {
            dateView.text = dateView.context.getString(R.string.purchase_date_unknown)
        } else {
            dateView.text = getDateString(item.date)
        }
        // Only this binding sets the text weight, so other bindings on a reused holder keep
        // whatever weight was set last.
        dateView.setTextWeight(1)
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        const val ONE_DAY = 86400000L
    }
}
