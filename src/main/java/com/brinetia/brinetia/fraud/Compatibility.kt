/*
 * Decides whether the device passes a compatibility check, first by asking the server and
 * otherwise by running a SafetyNet attestation whose JWS result is posted back to the server.
 * attestCompatibility fetches the server verdict: a fresh valid verdict records the time and
 * reports success, and otherwise a server token becomes the SafetyNet nonce and the result goes on
 * to validatePayload. Failure paths go through scheduleRetry, which re-runs attestCompatibility
 * after growing delays. retryCount and handler are singleton state shared by every caller, cleared
 * by reset after each final outcome.
 */
package com.brinetia.brinetia.fraud

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.safetynet.SafetyNet
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils

object Compatibility {
    private const val DEVICE_COMPATIBILITY_LAST_QUERY = "device_compatibility_last_query"
    /**
     * One hour in milliseconds between server queries.
     */
    private const val NEXT_QUERY_WAIT = 60 * 60 * 1000L
    private const val API_KEY = ""

    // once every delay has been used, the callback is told the check failed
    private val DELAYS = longArrayOf(100, 1_000, 10_000, 100_000)

    /**
     * Binds to the looper of the thread that first touches this object, so that thread must have a
     * looper, and retries run on it.
     */
    private val handler = Handler()

    /**
     * Index into DELAYS for the next retry; shared, so overlapping checks advance the same
     * counter.
     */
    private var retryCount = 0

    fun shouldQuery(): Boolean {
        // Stored as a string; the "0" default means never queried, so the first call returns true.
        // Saved at T, it returns false until T plus 3,600,000 ms.
        val lastQuery = PrefUtils.getFromPrefs(DEVICE_COMPATIBILITY_LAST_QUERY, "0").toLong()
        return lastQuery + NEXT_QUERY_WAIT < System.currentTimeMillis()
    }

    fun attestCompatibility(context: Activity, callback: BrinetiaCallback) {
        CommunicationManager.getInstance().getCompatibility(context,object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(response : BrinetiaServerResponse?) {
                val data = response?.data
                val valid = JSONParser.parseJSONInteger(data, "valid")

                // Success needs valid to be 1 and stale not to be 1; any other mix, including
                // missing fields, falls through to attestation.
                if (valid == 1 && JSONParser.parseJSONInteger(data, "stale") != 1) {
                    processResult(callback)
                } else {
                    val token = JSONParser.parseJSONString(data, "token")
                    if(token.isNotEmpty()){
                        checkCompatibilityWithGoogle(context, token.toByteArray(), callback)
                    } else {
                        scheduleRetry(context, callback)
                    }
                }
            }

            override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) {
                scheduleRetry(context, callback)
            }
        })
    }

    private fun checkCompatibilityWithGoogle(context: Activity, nonce: ByteArray, callback: BrinetiaCallback) {
        // check for Google Play availability
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS ) {
            scheduleRetry(context, callback)
        }else{

            CommunicationManager.getInstance().incrementSafetyNet(context, BrinetiaHttpResponseHandler())

            SafetyNet.getClient(context)
                .attest(nonce, API_KEY)
                .addOnSuccessListener(context) { response -> // Indicates communication with the service was successful.

                    validatePayload(context, response.jwsResult, callback)
                }
                .addOnFailureListener(context) { e ->
                    val information = if (e is ApiException) {
                        // An error with the Google Play Services API contains some additional details.
                        CommonStatusCodes.getStatusCodeString(e.statusCode)
                    } else {
                        e.message
                    }
                    val bundle = Bundle()
                    bundle.putString("MESSAGE", information)
                    Analytics.logEvent("COMPATIBILITY_EXCEPTION", bundle)
                    scheduleRetry(context, callback)
                }
        }
    }

    private fun validatePayload(context: Context, jsonResult: String, callback: BrinetiaCallback) {
        // Both outcomes are final and reset the retry state, but neither saves the timestamp, so
        // only processResult makes shouldQuery wait.
        CommunicationManager.getInstance().putCompatibility(context, jsonResult, object: BrinetiaHttpResponseHandler(){
            override fun onSuccess(response: BrinetiaServerResponse?) {
                callback.onSuccess()
                reset()
            }

            override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) {
                callback.onFailure()
                reset()
            }
        })
    }

    private fun processResult(callback: BrinetiaCallback) {
        PrefUtils.saveToPrefs(DEVICE_COMPATIBILITY_LAST_QUERY, System.currentTimeMillis().toString())

        callback.onSuccess()
        reset()
    }

    internal fun reset() {
        // Cancels any pending retry so it cannot restart the check after a final callback.
        handler.removeCallbacksAndMessages(null)
        retryCount = 0
    }

    private fun scheduleRetry(context: Activity, callback: BrinetiaCallback) {
        // With four delays, failures wait 100, 1,000, 10,000 and 100,000 ms; the fifth failure
        // hits this branch.
        if (retryCount >= DELAYS.size ) {
            callback.onFailure()
            reset()
            return
        }

        val delayMs = DELAYS[retryCount]
        retryCount++

        handler.postDelayed(object : Runnable {
            override fun run() {
                val currentContext : Activity?
                if (!context.isFinishing) {
                    currentContext = context
                } else {
                    currentContext = AppManager.getContext()
                }

                currentContext?.let {
                    attestCompatibility(it, callback)
                }
            }
        }, delayMs)
    }
}
