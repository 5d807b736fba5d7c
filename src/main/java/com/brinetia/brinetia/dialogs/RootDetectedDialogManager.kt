/*
 * Decides whether the root warning applies. When the remote feature is enabled, a device reported
 * rooted by either detector counts, and the current time is saved to preferences. Otherwise the
 * result stays true until the feature's waiting_period has passed since that saved time. The
 * public entry gathers live inputs and hands them to an overload that takes them as parameters, so
 * tests can supply fixed values.
 */
package com.brinetia.brinetia.dialogs

import android.content.Context

import androidx.annotation.VisibleForTesting

import com.brinetia.brinetia.fraud.FraudUtils
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.mars.MarsRoverManager
import com.brinetia.brinetia.utils.FeatureManager

internal object RootDetectedDialogManager {

    private const val ROOT_DETECTED_TS = "root_detected_ts"

    fun rootDetectedRecently(context: Context) = rootDetectedRecentlyLogic(
        feature = FeatureManager.getFeature("root_detected_dialog"),
        isRootedFraudUtils = FraudUtils.isRooted(context),
        isRootedMarsRover = MarsRoverManager.isDeviceRooted(),
        currentTimeMillis = System.currentTimeMillis()
    )

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun rootDetectedRecentlyLogic(
        feature: FeatureManager.Features.Feature,
        isRootedFraudUtils: Boolean,
        isRootedMarsRover: Boolean,
        currentTimeMillis: Long
    ): Boolean {
        if(!feature.enabled) return false
        if(isRootedFraudUtils || isRootedMarsRover) {
            PrefUtils.saveToPrefs(ROOT_DETECTED_TS, currentTimeMillis.toString())
            return true
        }
        return onlyJustUnrooted(feature.getLongParam("waiting_period"), currentTimeMillis)
    }

    private fun onlyJustUnrooted(
        waitingPeriod: Long,
        currentTimeMillis: Long
    ): Boolean {
        val rootDiff = currentTimeMillis - PrefUtils.getLong(ROOT_DETECTED_TS)
        // For example, saved at 1000, now 5000 and waiting_period 10000 give a diff of 4000, which
        // is below 10000, so this returns true.
        return rootDiff < waitingPeriod
    }

}
