/*
 * Reports the device's two-letter country code from the telephony network or the SIM, uppercased.
 * Each fresh reading is saved to preferences along with the time it was read. On emulators both
 * lookups return null without touching the cache. When a live reading is unavailable or throws, a
 * cached code younger than six hours is returned instead, and otherwise null.
 */
package com.brinetia.brinetia.utils

import android.content.Context
import android.telephony.TelephonyManager
import com.brinetia.brinetia.fraud.FraudUtils
import com.brinetia.brinetia.io.PrefUtils
import java.util.Locale

object Geolocation {
    private const val NETWORK_COUNTRY = "network_country"
    private const val NETWORK_TIMESTAMP = "network_country_timestamp"
    private const val SIM_COUNTRY = "sim_country"
    private const val SIM_TIMESTAMP = "sim_country_timestamp"
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, which is six hours.
     */
    private const val TIMESTAMP_EXPIRY = 6 * 60 * 60 * 1000L

    fun getNetworkCountry(context: Context): String? {
        if (FraudUtils.isEmulator(context)) {
            return null
        }
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // CDMA phones skip the live network reading and go straight to the cache. A null
            // TelephonyManager passes this check, but its null country then fails the length test.
            if (tm?.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                val networkCountry = tm?.networkCountryIso
                // Only a code of exactly two characters is accepted. An empty or null value falls
                // through to the cache.
                if (networkCountry?.length == 2) {
                    val upperNetworkCountry = networkCountry.toUpperCase(Locale.US)
                    val validBefore = System.currentTimeMillis()
                    PrefUtils.saveToPrefs(NETWORK_COUNTRY, upperNetworkCountry)
                    PrefUtils.saveToPrefs(NETWORK_TIMESTAMP, validBefore.toString())
                    return upperNetworkCountry
                }
            }
        } catch (e: Exception) { }
        // Fall back to the cached network country while it hasn't expired.
        val networkCountry = PrefUtils.getFromPrefs(NETWORK_COUNTRY, "")
        // A "0" timestamp means nothing has been cached yet, and the check below rejects it.
        val networkTimestamp = PrefUtils.getFromPrefs(NETWORK_TIMESTAMP, "0").toLong()
        if (networkCountry.isNotEmpty() && networkTimestamp != 0L && System.currentTimeMillis() - networkTimestamp < TIMESTAMP_EXPIRY) {
            return networkCountry
        }
        return null
    }

    fun getSimCountry(context: Context): String? {
        if (FraudUtils.isEmulator(context)) {
            return null
        }
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val simCountry = tm?.simCountryIso
            // Same acceptance rule as the network lookup. The SIM reading has no phone-type check.
            if (simCountry?.length == 2) {
                val upperSimCountry = simCountry.toUpperCase(Locale.US)
                val validBefore = System.currentTimeMillis()
                PrefUtils.saveToPrefs(SIM_COUNTRY, upperSimCountry)
                PrefUtils.saveToPrefs(SIM_TIMESTAMP, validBefore.toString())
                return upperSimCountry
            }
        } catch (e: Exception) { }
        // Fall back to the cached SIM country while it hasn't expired.
        val simCountry = PrefUtils.getFromPrefs(SIM_COUNTRY, "")
        val simTimestamp = PrefUtils.getFromPrefs(SIM_TIMESTAMP, "0").toLong()
        // Example: a code cached 5 hours ago is returned, while one cached 7 hours ago gives null.
        if (simCountry.isNotEmpty() && simTimestamp != 0L && System.currentTimeMillis() - simTimestamp < TIMESTAMP_EXPIRY) {
            return simCountry
        }
        return null
    }
}
