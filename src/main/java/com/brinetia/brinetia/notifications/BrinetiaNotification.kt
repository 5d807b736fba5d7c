/*
 * Builds a push notification from a Bundle of string values, checks whether it may be shown, and
 * posts it. All fields are parsed once, in the constructor. Title and body have "::" placeholders
 * filled from the linked feature's string parameters. isEverValid checks page, feature, seen flag,
 * date window and user limits; isCurrentlyValid adds a time-of-day window, and isImmediatelyValid
 * also excludes wake notifications. show stores a seen flag before sending, so later validity
 * checks fail for the same id.
 */
package com.brinetia.brinetia.notifications

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brinetia.brinetia.R
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.services.NotificationSender
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import java.util.Calendar

class BrinetiaNotification(data: Bundle) {
    companion object {
        private const val NOTIFICATION_BIT = "NOTI_BIT_"
        private const val ONE_MINUTE = 60L * 1000L
        private const val ONE_HOUR = ONE_MINUTE * 60L

        /**
         * Builds a full instance just to test it: a missing or unparsable page becomes -1 and
         * fails the check.
         */
        fun isBrinetiaNotification(data: Bundle): Boolean {
            return BrinetiaNotification(data).let {
                it.page >= 0 && it.featureId.isNotEmpty()
            }
        }
    }

    /**
     * Must stay declared before title and body, whose initializers call featureInterpolate, which
     * reads featureId; declared later, it would not yet be set during construction.
     */
    private val featureId = data.getString("feature_id") ?: ""
    val notificationId = data.getString("noti_id") ?: ""
    val title = featureInterpolate(data.getString("title") ?: "")
    val body = featureInterpolate(data.getString("noti_message") ?: "")
    val timeReceived = System.currentTimeMillis()

    /**
     * Absent or unparsable numbers become -1, which the validity checks treat as no limit.
     */
    private val page = getInt(data, "page")
    private val activity = data.getString("activity") ?: ""
    private val wake = getBoolean(data, "wake")
    private val startTime = getLong(data, "startTime")
    private val endTime = getLong(data, "endTime")
    private val minTimeOfDay = getLong(data, "minTimeOfDay")
    private val maxTimeOfDay = getLong(data, "maxTimeOfDay")
    private val minGameLevel = getInt(data, "minGameLevel")
    private val maxReferralCount = getInt(data, "maxReferralCount")

    /**
     * Values arrive as strings and are parsed here; "12" gives 12, while "" or "abc" gives -1.
     */
    private fun getInt(data: Bundle, param: String): Int {
        val str = data.getString(param) ?: ""
        return if (str.isEmpty()) -1 else try {
            str.toInt()
        } catch (e: NumberFormatException) {
            -1
        }
    }

    private fun getLong(data: Bundle, param: String): Long {
        val str = data.getString(param) ?: ""
        return if (str.isEmpty()) -1 else try {
            str.toLong()
        } catch (e: NumberFormatException) {
            -1L
        }
    }

    /**
     * Only the exact string "true" counts; "TRUE" or "1" read as false.
     */
    private fun getBoolean(data: Bundle, param: String): Boolean {
        return (data.getString(param) ?: "") == "true"
    }

    private fun getNotificationKey(): String {
        return NOTIFICATION_BIT + notificationId
    }

    private fun checkFeatureEnabled(): Boolean {
        return featureId.isEmpty() || FeatureManager.checkEnabled(featureId)
    }

    /**
     * Returns null for an empty id, a null lookup or a disabled feature, so placeholders fall back
     * to their parameter names.
     */
    private fun getNotificationFeature(): FeatureManager.Features.Feature? {
        return (if (featureId.isNotEmpty()) FeatureManager.getFeature(featureId) else null)?.let {
            if (it.enabled) {
                it
            } else {
                null
            }
        }
    }

    /**
     * The text before the first "::" is kept as is. In each later segment, the first word is
     * replaced by the feature parameter of that name, if non-empty, and the rest of the segment
     * follows after a space. For example, "Win ::coins today" with coins "50" becomes "Win 50
     * today".
     */
    private fun featureInterpolate(str: String): String {
        val segments = str.split("::").toMutableList()
        val feature = getNotificationFeature()

        return segments.removeAt(0) + segments.map { segment ->
            val words = segment.split(" ").toMutableList()
            val paramName = words.removeAt(0)
            ((feature?.getStringParam(paramName)).let {
                if (it.isNullOrEmpty()) null else it
            } ?: paramName) + " " + words.joinToString(" ")
        }.joinToString("")
    }

    /**
     * Notifications with an empty id are never marked seen, so they can pass this check
     * repeatedly.
     */
    private fun hasBeenSeen(): Boolean {
        return notificationId.isNotEmpty() && PrefUtils.getInt(getNotificationKey()) > 0
    }

    private fun setSeen() {
        if (notificationId.isNotEmpty()) {
            PrefUtils.saveToPrefs(getNotificationKey(), "1")
        }
    }

    fun isCurrentlyValid(): Boolean {
        val calendar = Calendar.getInstance()
        // Milliseconds since local midnight at minute precision; 14:30 gives 14*3600000 + 30*60000
        // = 52200000, so the time-of-day bounds are also milliseconds from midnight.
        val msInDay = ((calendar.get(Calendar.HOUR_OF_DAY) * ONE_HOUR) +
                (calendar.get(Calendar.MINUTE) * ONE_MINUTE))

        return isEverValid()
                && msInDay >= minTimeOfDay
                && (maxTimeOfDay <= 0 || msInDay <= maxTimeOfDay)
    }

    fun isEverValid(): Boolean {
        val curTime = System.currentTimeMillis()
        val user = UserManager.localUser() ?: User()

        // startTime and endTime are compared with epoch milliseconds; an endTime of 0 or less
        // means no end. Without a local user, a default User supplies the level and referral
        // values.
        return page >= 0
                && checkFeatureEnabled()
                && !hasBeenSeen()
                && curTime >= startTime
                && (endTime <= 0 || curTime <= endTime)
                && (minGameLevel < 0 || user.highestLevel >= minGameLevel)
                && (maxReferralCount < 0 || user.referralsRedeemed <= maxReferralCount)
    }

    fun isImmediatelyValid(): Boolean {
        return isCurrentlyValid() && !wake
    }

    private fun getBundle(): Bundle {
        return NotificationSender.getPushBundle("backend").apply {
            if (featureId.isNotEmpty()) putString("FEATURE_ID", featureId)
            if (title.isNotEmpty()) putString("TITLE", title)
            if (notificationId.isNotEmpty()) putString("NOTI_ID", notificationId)
        }
    }

    fun show(context: Context) {
        // The seen flag is saved before sending, so this notification id will not be shown again
        // even if sending does not complete.
        setSeen()

        val intent = Intent(context, MainActivity::class.java)
                .putExtra("page_extra", page)
                .putExtra("activityNotificationExtra", activity)

        NotificationSender().sendBrinetiaNotification(
                context,
                title,
                body,
                context.getString(R.string.brinetia_channel),
                124,
                intent,
                getBundle()
        )
    }
}
