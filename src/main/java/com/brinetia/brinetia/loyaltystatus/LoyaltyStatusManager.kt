/*
 * Keeps the signed-in user's loyalty status in memory, fetches it from the server at most once per
 * calendar day, and saves its current level to per-user preferences. getLoyaltyStatus queues the
 * success and failure callbacks, so callers that arrive during a fetch share one request. The
 * response handler then drains both queues. getCurrentLoyaltyStatusLevel reads the cached status,
 * or the saved preference or the bronze level when nothing is cached. Logout clearing and
 * setLoyaltyStatusToDirty drop the cache, so the next request fetches again.
 */
package com.brinetia.brinetia.loyaltystatus

import android.content.Context

import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager

import java.util.Calendar
import java.util.Date

import org.apache.commons.lang3.time.DateUtils

object LoyaltyStatusManager {

    private const val LOYALTY_STATUS_LEVEL = "loyalty_status_level"
    /**
     * Epoch millis of the last successful fetch; the starting 0 makes needsUpdating true.
     */
    private var lastUpdated: Long = 0L
    /**
     * Set by setLoyaltyStatusToDirty and reset when isLoyaltyStatusBonusUnitsDirty reads it.
     */
    private var loyaltyBonusUnitsIsDirty = false
    var loyaltyStatus: LoyaltyStatus? = null
        private set
    var currentlyUpdating = false
    val callbacks = mutableListOf<((LoyaltyStatus?) -> Unit)?>()
    private val failureCallbacks = mutableListOf<((String, String, Int) -> Unit)?>()

    // Status is refreshed once per day, or whenever nothing is cached.
    private fun needsUpdating(): Boolean {
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // A fetch at 23:00 yesterday falls before today's midnight, so it counts as stale.
        return lastUpdated < cal.timeInMillis || loyaltyStatus == null
    }

    @Synchronized
    fun clearLoyaltyStatusOnLogout() {
        loyaltyStatus = null
    }

    fun getCurrentLoyaltyStatusLevel(localUser: User, fallback: Boolean = true): String {
        loyaltyStatus?.let {
            // A status fetched in an earlier month has expired, so the fallback level applies.
            val effectiveDate = DateUtils.ceiling(Date(lastUpdated), Calendar.MONTH)
            return if (Date() >= effectiveDate) it.fallbackStatus else it.currentStatus
        }
        return if (fallback) {
            // This preference holds the current level saved by the last successful fetch for this
            // user's uid.
            PrefUtils.getFromPrefs(loyaltyStatusLevelKey(localUser), LoyaltyStatus.BRONZE)
        } else {
            LoyaltyStatus.BRONZE
        }
    }

    fun getLoyaltyStatus(context: Context, onFetchSuccess: ((LoyaltyStatus?) -> Unit)?, onFetchFailure: ((String, String, Int) -> Unit)?) {
        val user = UserManager.localUser() ?: return
        if (!LoyaltyStatusManager.needsUpdating()) {
            onFetchSuccess?.invoke(LoyaltyStatusManager.loyaltyStatus)
            return
        }
        callbacks.add(onFetchSuccess)
        failureCallbacks.add(onFetchFailure)
        // Callbacks are queued before this check so callers arriving during an in-flight fetch are
        // notified when it completes. On failure, every queued caller's failure handler is invoked.
        if (currentlyUpdating) return
        currentlyUpdating = true
        // Clearing the cache keeps needsUpdating true during the fetch, so later callers queue
        // instead of getting a stale value.
        LoyaltyStatusManager.loyaltyStatus = null
        CommunicationManager.getInstance().fetchLoyaltyStatus(context, object : BrinetiaHttpResponseHandler() {
            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                super.onFailure(errorDomain, errorMessage, errCode)
                currentlyUpdating = false
                // The list is copied before clearing, so a failure handler that calls
                // getLoyaltyStatus again queues into an empty list.
                val failures = failureCallbacks.toList()
                failureCallbacks.clear()
                callbacks.clear()
                for (fail in failures) {
                    fail?.invoke(errorDomain, errorMessage, errCode)
                }
            }

            override fun onSuccess(response: BrinetiaServerResponse?) {
                super.onSuccess(response)
                currentlyUpdating = false
                val status = LoyaltyStatus(response?.data)
                LoyaltyStatusManager.loyaltyStatus = status
                LoyaltyNotificationManager.setLoyaltyStatusExpireNotification(context, status)
                lastUpdated = System.currentTimeMillis()
                for (call in callbacks) {
                    call?.invoke(loyaltyStatus)
                }
                PrefUtils.saveToPrefs(loyaltyStatusLevelKey(user), status.currentStatus)
                callbacks.clear()
                failureCallbacks.clear()
            }
        })
    }

    fun isLoyaltyStatusBonusUnitsDirty(): Boolean {
        if (needsUpdating() || loyaltyBonusUnitsIsDirty) {
            // Reading clears the flag, so a dirty mark is reported once; a stale status still
            // reports true on every call.
            loyaltyBonusUnitsIsDirty = false
            return true
        }
        return false
    }

    fun loyaltyStatusLevelKey(user: User): String {
        return LOYALTY_STATUS_LEVEL + user.uid
    }

    fun setLoyaltyStatusToDirty() {
        loyaltyBonusUnitsIsDirty = true
        loyaltyStatus = null
    }
}
