package com.brinetia.brinetia.notifications

import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.user.User
import java.util.Calendar
import java.util.concurrent.TimeUnit

object NotificationHelper {
    /**
     * Gets previously chosen fixed random time or assigns a random time, saves integer value to `key` if not
     * present.
     * @param key key used in accessing SharedPreferences, prefixed with the uid
     * @param interval maximum random value
     * @return time in ms
     */
    fun getRandomTime(uid: String, interval: Int, key: String): Long {
        // A stored 0 means unset. New values lie in 1..interval, so they are never 0; for example,
        // an interval of 60 gives 1 to 60.
        var time = PrefUtils.getLong("${uid}_$key")
        if (time == 0L) {
            time = (Math.random() * interval).toLong() + 1L
            PrefUtils.saveToPrefs("${uid}_$key", time.toString())
        }

        return time
    }

    fun getHoursSinceSignUp(user: User): Long {
        val now = Calendar.getInstance()
        // toHours truncates, so 90 minutes gives 1. The result is negative if firstPlayed is later
        // than now.
        val diff = now.timeInMillis - user.firstPlayed
        return TimeUnit.MILLISECONDS.toHours(diff)
    }

    fun getTimeFromSignUp(user: User, hoursOffset: Int): Long {
        val due = user.firstPlayed + TimeUnit.HOURS.toMillis(hoursOffset.toLong())
        val now = Calendar.getInstance()
        // Negative once the offset has passed.
        return due - now.timeInMillis
    }

    /**
     * Computes delta between the next alarm time and current time
     * @param hour hour of day to set alarm to
     * @param randomTimePadding additional amount of milliseconds to add to the delta
     * @param nextDay if true, do not allow the delta to be within the same day
     */
    fun getTimeBeforeAlarm(hour: Int, randomTimePadding: Long = 0L, nextDay: Boolean = false): Long {
        val time = Calendar.getInstance()
        val timeInMillis = time.timeInMillis

        val alarmTime = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)

            // Move to the next day if the hour has already passed
            if (this.timeInMillis < timeInMillis || nextDay) {
                add(Calendar.DAY_OF_MONTH, 1)
            }

            // Padding is added after the day is chosen. At 10:00 with hour 9, the target is
            // tomorrow at 9:00, which gives 23 hours plus the padding.
            this.timeInMillis += randomTimePadding
        }

        return alarmTime.timeInMillis - timeInMillis
    }

    fun isOnDay(user: User, day: Long, msOffset: Long = 0): Boolean {
        val now = Calendar.getInstance()
        val diff = now.timeInMillis - user.firstPlayed + msOffset
        // toDays truncates, so day 0 covers the first 24 hours after firstPlayed; 36 hours gives
        // day 1. msOffset shifts the window.
        return TimeUnit.MILLISECONDS.toDays(diff) == day
    }
}
