package com.brinetia.brinetia.analytics

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaParams
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.PrefUtils
import org.json.JSONObject

/**
 * AppsFlyer side of analytics: event names and params in AppsFlyer's form, the install's
 * conversion (attribution) data kept in prefs and sent once to the backend, and the user's
 * tracking opt-out.
 */
object AppsflyerManager {

    private const val CONVERSION_DATA = "appsflyer_conversion_data"
    private const val ATTRIBUTION_SENT = "appsflyer_attribution_sent"

    /**
     * Our events that have an AppsFlyer standard event; the rest keep their own name.
     */
    private val EVENT_NAMES = mapOf(
        "REGISTRATION_COMPLETE" to AFInAppEventType.COMPLETE_REGISTRATION,
        "LOGIN_SUCCESS" to AFInAppEventType.LOGIN,
        "TUTORIAL_COMPLETE" to AFInAppEventType.TUTORIAL_COMPLETION,
        "ecommerce_purchase" to AFInAppEventType.PURCHASE
    )

    private val PARAM_NAMES = mapOf(
        "value" to AFInAppEventParameterName.REVENUE,
        "currency" to AFInAppEventParameterName.CURRENCY
    )

    private var listenerRegistered = false
    private var sending = false

    private val conversionListener = object : AppsFlyerConversionListener {
        override fun onConversionDataSuccess(data: MutableMap<String, Any?>?) {
            if (data == null) return
            // Kept for the backend and the analytics user properties.
            val json = JSONObject()
            data.forEach { (key, value) -> json.put(key, value?.toString() ?: "") }
            PrefUtils.saveToPrefs(CONVERSION_DATA, json.toString())
        }

        override fun onConversionDataFail(error: String?) {
            Analytics.logEvent("APPSFLYER_CONVERSION_FAIL", Bundle().apply { putString("ERROR", error) })
        }

        override fun onAppOpenAttribution(data: MutableMap<String, String>?) {}

        override fun onAttributionFailure(error: String?) {
            Analytics.logEvent("APPSFLYER_ATTRIBUTION_FAIL", Bundle().apply { putString("ERROR", error) })
        }
    }

    fun remapEventName(eventName: String): String {
        return EVENT_NAMES[eventName] ?: eventName
    }

    fun remapEventParams(params: Bundle): Map<String, Any> {
        val map = HashMap<String, Any>()
        for (key in params.keySet()) {
            val value = params.get(key) ?: continue
            map[PARAM_NAMES[key] ?: key] = value
        }
        return map
    }

    private fun getConversionData(): JSONObject? {
        return JSONParser.parseJSONObjectFromString(PrefUtils.getFromPrefs(CONVERSION_DATA, null))
    }

    /**
     * Adds the install's media source, campaign and status, once AppsFlyer has reported them.
     */
    fun addAttributionInfo(params: Bundle) {
        val data = getConversionData() ?: return
        params.putString("AF_MEDIA_SOURCE", JSONParser.parseJSONString(data, "media_source"))
        params.putString("AF_CAMPAIGN", JSONParser.parseJSONString(data, "campaign"))
        params.putString("AF_STATUS", JSONParser.parseJSONString(data, "af_status"))
    }

    /**
     * Runs on every screen: listens for the conversion data and, once per install, sends it to
     * the backend (attribution/appsflyer).
     */
    fun mapAndSendAttributionInfo(activity: Activity) {
        if (!listenerRegistered) {
            listenerRegistered = true
            AppsFlyerLib.getInstance().registerConversionListener(activity.applicationContext, conversionListener)
        }
        if (sending || PrefUtils.getBoolean(ATTRIBUTION_SENT)) return
        val data = getConversionData() ?: return

        val params = BrinetiaParams()
        data.keys().forEach { params.put(it, JSONParser.parseJSONString(data, it)) }
        sending = true
        CommunicationManager.getInstance().appsflyerAttribution(params, activity, object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(response: BrinetiaServerResponse) {
                sending = false
                PrefUtils.saveBooleanToPrefs(ATTRIBUTION_SENT, true)
            }

            override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) {
                sending = false
            }
        })
    }

    /**
     * A system (pre-installed) copy of the app, e.g. one shipped on the device by a partner.
     */
    fun isAppPreInstalled(context: Context): Boolean {
        val flags = context.applicationInfo.flags
        return flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
    }

    /**
     * Follows the user's privacy choice: an opted-out user is no longer tracked by AppsFlyer.
     */
    fun optOutOrIn(activity: Activity, optOut: Boolean) {
        AppsFlyerLib.getInstance().stop(optOut, activity.applicationContext)
    }
}
