package com.brinetia.brinetia.dailyplay

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.brinetia.brinetia.R

/**
 * The daily play week calendar: a row of seven equal day cells (item_daily_play_day), each with
 * its status image over a strikethrough line and a centre guide.
 */
class DailyPlayProgress(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        orientation = HORIZONTAL
        val inflater = LayoutInflater.from(context)
        repeat(DAYS) {
            val day = inflater.inflate(R.layout.item_daily_play_day, this, false)
            addView(day, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    companion object {
        const val DAYS = 7
    }
}
