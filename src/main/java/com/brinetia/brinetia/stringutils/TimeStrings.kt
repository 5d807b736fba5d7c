/*
 * Turns minute counts, plain numbers and millisecond spans into display text: hour-and-minute
 * durations, comma-grouped or K/M-shortened numbers, a "time ago" label and countdown clocks.
 * Worded output comes from string resources, with the numbers handed to StringHelper to insert.
 * intToStringMK reuses intToString for grouping, while lastOnline and timeUntilFinished share the
 * millisecond constants. The object keeps no mutable state.
 */
package com.brinetia.brinetia.stringutils

import android.content.Context
import com.brinetia.brinetia.R
import java.util.concurrent.TimeUnit

object TimeStrings {

    const val ONE_DAY = 24 * 60 * 60 * 1000L //1 day in milliseconds
    private const val ONE_HOUR = 60 * 60 * 1000L //1 hour in milliseconds
    private const val ONE_MINUTE = 60 * 1000L //1 minute in milliseconds
    private const val THOUSAND = 1000
    private const val MILLION = 1000000

    /**
     * Splits the total into whole hours and leftover minutes, then picks the resource by case; for
     * example, 135 gives hour 2 and minute 15 and fills duration_hours_minutes with "2" and "15",
     * while 0 gives less_than_a_minute.
     */
    fun getHoursMinutes(context: Context, minutes: Int): String {
        val minute = minutes % 60
        val hour = minutes / 60
        var timeString = ""
        timeString = if (hour == 0 && minute == 0) {
            context.getString(R.string.less_than_a_minute)
        } else if (hour == 0) {
            StringHelper.insertString(context.getString(R.string.duration_minutes), "$minute")
        } else if (hour == 1 && minute == 0) {
            context.getString(R.string.duration_one_hour)
        } else if (hour == 1) {
            StringHelper.insertString(context.getString(R.string.duration_hour_minutes), "$minute")
        } else if (minute == 0) {
            StringHelper.insertString(context.getString(R.string.duration_hours), "$hour")
        } else {
            StringHelper.insertStrings(context.getString(R.string.duration_hours_minutes), listOf("$hour", "$minute"))
        }
        return timeString
    }

    /**
     * Groups digits in threes from the right: n is the index of the last digit, d is the number of
     * full groups after the leading one, and len is that leading group's size; for example,
     * 1234567 gives n 6, d 2 and len 1, so the result is "1,234,567".
     */
    fun intToString(number: Int): String {
        val str = number.toString()
        val n = str.length - 1
        val d = n / 3
        if (d < 1) {
            return str
        }
        val len = (n % 3) + 1

        var result = str.substring(0, len)
        for (i in 0 until d) {
            val segment = str.substring(len + 3 * i, len + 3 * (i + 1))
            result += ",$segment"
        }
        return result
    }

    /**
     * Below a thousand the number is returned as is; without K, numbers below a million are
     * comma-grouped; otherwise one truncated decimal is kept, so 15678 gives "15.6K" and 1234567
     * gives "1.2M". From a million up, M is used whatever withK is.
     */
    fun intToStringMK(number: Int, withK: Boolean): String {
        if (number < THOUSAND) {
            return number.toString()
        }
        if ((!withK) && number < MILLION) {
            return TimeStrings.intToString(number)
        }
        if (withK && number < MILLION) {
            val int = number/THOUSAND
            val decimal = ((number*10)/THOUSAND)%10

            return "${TimeStrings.intToString(int)}.${TimeStrings.intToString(decimal)}K"
        }
        val int = number/MILLION
        val decimal = (number % MILLION) / (MILLION / 10)

        return "${TimeStrings.intToString(int)}.${intToString(decimal)}M"
    }

    /**
     * Reports whole days once more than a day has passed, whole hours once more than an hour has
     * passed, and otherwise minutes plus one, so 30 seconds shows 1 and 90 minutes shows 1 hour;
     * exactly one day is not above ONE_DAY and shows 24 hours.
     */
    fun lastOnline(context: Context, lastActive: Long): String {
        val timeSinceLastActive = System.currentTimeMillis() - lastActive
        return when {
            timeSinceLastActive > ONE_DAY -> {
                StringHelper.insertString(context.getString(R.string.days_ago), "${(timeSinceLastActive / ONE_DAY)}")
            }
            timeSinceLastActive > ONE_HOUR -> {
                StringHelper.insertString(context.getString(R.string.hours_ago), "${(timeSinceLastActive / ONE_HOUR)}")
            }
            else -> {
                StringHelper.insertString(context.getString(R.string.mins_ago), "${timeSinceLastActive / ONE_MINUTE + 1}")
            }
        }
    }

    /**
     * Truncates to whole seconds and does not cap the minutes at 59, so 3725000 ms gives "62:05".
     */
    fun timeInMinutesSeconds(millisUntilFinished: Long) : String {
        if (millisUntilFinished<=0) {
            return "0:00"
        }
        var timeSeconds = millisUntilFinished / 1000
        val seconds = timeSeconds % 60
        timeSeconds /= 60
        val minutes = timeSeconds
        return if (seconds <= 9) {
            "$minutes:0$seconds"
        } else {
            "$minutes:$seconds"
        }
    }

    /**
     * From a day up, the day count is whole days plus one, so 36 hours gives 2; below a day the
     * result is a zero-padded clock, so 3725000 ms gives "01:02:05".
     */
    fun timeUntilFinished(context: Context, millisUntilFinished: Long, lowerCase: Boolean): String {
        if (millisUntilFinished <= 0) {
            return "00:00:00"
        }
        val days = millisUntilFinished / ONE_DAY + 1
        if (millisUntilFinished >= ONE_DAY) {
            return StringHelper.insertString(context.getString(if (lowerCase) R.string.duration_days else R.string.how_many_days), "$days")
        }
        val hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
        // Total minutes minus the minutes in the whole hours leaves the minute part; the seconds
        // line does the same with minutes.
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished))
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
        return (if (hours >= 10) hours.toString() else "0$hours") + ":" + (if (minutes >= 10) minutes.toString() else "0$minutes") + ":" + if (seconds >= 10) seconds.toString() else "0$seconds"
    }
}
