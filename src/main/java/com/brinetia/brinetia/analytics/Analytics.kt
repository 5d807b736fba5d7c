/*
 * Fans analytics events out to Facebook, Firebase, Appsflyer and Kinesis Firehose, and sends
 * device properties to the Brinetia server. Most event overloads end in the main logEvent, which
 * drops events with a null name, bundle or context. It sends nothing unless FraudUtils.isLive() is
 * true, and in test runs it only writes the name to Logcat. Each platform receives its own copy of
 * the bundle, because sendFirebaseEvent adds a field to whatever it is given. User properties are
 * built by getUserProperties and pushed to Facebook and Firebase. Device properties are sent once
 * per uid, tracked through a comma-joined uid list in prefs.
 */
package com.brinetia.brinetia.analytics

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import com.appsflyer.AppsFlyerLib
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.fraud.FraudUtils
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.ErrorResponses
import java.security.MessageDigest

/**
 * Hub for analytics events sent to Facebook, Firebase, Appsflyer and Kinesis Firehose.
 */
object Analytics {

    /**
     * Pref key for the uids whose device properties were accepted, stored as each uid followed by
     * a comma, e.g. "a1,b2,".
     */
    private const val DEVICE_PROPERTY_SENT_UIDS = "device_property_analytics_sent"
    /**
     * Country reported when the "country_for_analytics" pref has no stored value.
     */
    private const val COUNTRY_NOT_SET_YET = "country_not_set_yet"
    /**
     * Reported when the installer package name is null or the lookup throws.
     */
    private const val SIDE_LOADED_INSTALL_SOURCE = "unknown"

    /**
     * Longer property values are cut to their first 36 characters, so a 40-character value loses
     * its last 4.
     */
    private const val FIR_PROPERTY_CHAR_LIMIT = 36

    /**
     * Joins with no separator, so tag "SHOP_" and name "OPEN" give "SHOP_OPEN"; any separator must
     * already be part of the tag.
     */
    private fun combine(tag: String, eventName: String): String { return tag + eventName }

    /**
     * Sends an event to the Appsflyer platform.
     */
    private fun sendAppsflyerEvent(context: Context, eventName: String, firebaseParams: Bundle) {
        // Both the name and the Firebase-style params are converted by AppsflyerManager into the
        // form handed to AppsFlyerLib.
        val sanitizedEvent = AppsflyerManager.remapEventName(eventName)
        val map = AppsflyerManager.remapEventParams(firebaseParams)
        AppsFlyerLib.getInstance().logEvent(context.applicationContext, sanitizedEvent, map)
    }

    /**
     * Sends an event to the Firebase platform and Amazon Kinesis Firehose.
     */
    fun sendFirebaseEvent(context: Context, eventName: String, firebaseParams: Bundle) {
        // Mutates the bundle it receives, so Firebase and Firehose both see extend_session = 1;
        // callers here pass copies to keep their own bundle unchanged.
        firebaseParams.putLong("extend_session", 1)
        FirebaseAnalytics.getInstance(context).logEvent(eventName, firebaseParams)
        KinesisFirehose.sendFirehoseEvent(eventName, firebaseParams)
    }

    /**
     * Set user ID for specific IDs across platforms.
     * @param userID the user's unique identifier for analytics purposes; nothing is set when null.
     */
    fun setUserID(userID: String?, context: Context?) {
        // Both values are required; if either is null, no platform gets an ID.
        if (userID == null || context == null) return

        AppEventsLogger.setUserID(userID)
        FirebaseAnalytics.getInstance(context).setUserId(userID)
    }

    /**
     * Utility function to set a single user property rather than many.
     */
    private fun setUserProperty(propertyName: String?, propertyValue: String?, context: Context?) {

        // If any argument is null, nothing is set.
        if (propertyValue != null && propertyName != null && context != null) {
            // Values over the limit are shortened rather than rejected.
            val value = if (propertyValue.length > FIR_PROPERTY_CHAR_LIMIT) {
                propertyValue.substring(0, FIR_PROPERTY_CHAR_LIMIT)
            } else {
                propertyValue
            }

            FirebaseAnalytics.getInstance(context).setUserProperty(propertyName, value)
        }
    }

    /**
     * Iterate through all properties within the bundles and set the user property as a string for all platforms.
     */
    private fun setUserProperty(params: Bundle, context: Context) {
        // Facebook gets a separate copy, while the Firebase loop below reads the original bundle.
        val paramsCopy = Bundle(params)
        AppEventsLogger.updateUserProperties(paramsCopy, object : GraphRequest.Callback {
            override fun onCompleted(response: GraphResponse) {
                // Facebook failures are reported back as an analytics event carrying the error
                // message, through the default-context logEvent.
                if (response.error != null) {
                    val data = Bundle()
                    data.putString("ERROR", response.error.errorMessage)
                    logEvent("ANALYTICS_PROPERTY_ERROR", data)
                }
            }

        })

        // Each value is sent as its toString(); a null value becomes a null string, which the
        // single-property overload skips.
        for (propertyName in params.keySet()) {
            val propertyValue = params[propertyName]
            setUserProperty(propertyName, propertyValue?.toString(), context)
        }
    }

    /**
     * Assigns the values returned by getUserProperties as user properties on the analytics platforms.
     */
    fun setUserProperties(context: Context?, localUser: User?) {
        if (context == null) return

        // Any throwable while building or sending the properties is swallowed and reported as
        // FAILED_SET_USER_PROPERTIES.
        try {
            setUserProperty(getUserProperties(localUser), context)
        } catch (all: Throwable) {
            logEvent("FAILED_SET_USER_PROPERTIES")
        }
    }

    /**
     * Returns the full profile for users whose abGroup is above 0, a minimal bundle for null users
     * or abGroup 0 or below, and an empty bundle if building the full profile throws.
     */
    fun getUserProperties(localUser: User?): Bundle {

        // Only track properties for users with a proper AB case (> 0)
        if (localUser != null && localUser.abGroup > 0) {
            try {
                val params = Bundle()
                params.putInt("CREDITS", localUser.credits)
                params.putInt("GAMES_COUNT", GameManager.getInstance().numberOfGames)
                params.putInt("LTV", localUser.ltv)
                params.putInt("LTC", localUser.ltc)
                params.putInt("TOTAL_INSTALLS", localUser.totalGames)
                params.putLong("TOTAL_TIME", localUser.totalTime)
                params.putLong("TOTAL_UNITS", localUser.totalUnits.toLong())
                params.putInt("PLAYER_LEVEL", localUser.playerLevel)
                params.putInt("GAME_LEVEL", localUser.highestLevel)
                params.putInt("ECONOMY_VERSION", localUser.economyVersion)
                params.putInt("GENDER", localUser.gender)
                params.putInt("AGE", localUser.getAgeFromUser())
                params.putInt("AB_GROUP", localUser.abGroup)

                // The front-end group comes from AppManager and is separate from the user's own
                // abGroup above.
                params.putInt("FRONTEND_AB_GROUP", AppManager.getUniqueLoginAbGroup())

                params.putString("BID", User.getBid())
                params.putLong("BID_CREATED_TS", User.getBidCreatedAt())
                params.putString("UID", localUser.uid)
                params.putString("COUNTRY", localUser.lctr)

                // Attribution data is added into this same bundle before it is returned.
                AppsflyerManager.addAttributionInfo(params)

                return params
            } catch (e: Throwable) {
                // After the failure is logged, control falls through to the empty bundle at the
                // end.
                logEvent("FAILED_GET_USER_PROPERTIES")
            }
        } else {
            // Users without a profile report the stored country, or COUNTRY_NOT_SET_YET when none
            // is stored.
            val country = PrefUtils.getFromPrefs("country_for_analytics", COUNTRY_NOT_SET_YET)

            val params = Bundle()
            params.putInt("GAMES_COUNT", GameManager.getInstance().numberOfGames)
            params.putInt("FRONTEND_AB_GROUP", AppManager.getUniqueLoginAbGroup())

            params.putString("BID", User.getBid())
            // The uid comes from prefs and may be null when "localUid" was never saved.
            params.putString("UID", PrefUtils.getFromPrefs("localUid", null))
            params.putLong("BID_CREATED_TS", User.getBidCreatedAt())
            params.putString("COUNTRY", country)

            return params
        }

        // Reached only when the full-profile branch throws.
        return Bundle()
    }

    /**
     * Does nothing without a context; params and action go to Facebook only.
     */
    fun logNotificationOpen(params: Bundle, action: String?, context: Context?) {
        if (context == null) return

        AppEventsLogger.newLogger(context).logPushNotificationOpen(params, action)
    }

    fun logError(context: Context, errorResponse: ErrorResponses) {
        // The message text is resolved through ErrorResponses.getString with the given context.
        logError(context, errorResponse.domain, errorResponse.getString(context), errorResponse.code)
    }

    /**
     * Logs an error event with its domain, message and code.
     * @param dialog when true, the error is logged as an error shown in a dialog
     */
    @JvmOverloads
    fun logError(context: Context?, domain: String?, message: String?, code: Int, extra: String? = null,
        dialog: Boolean = false
    ) {
        // The dialog flag changes only the event name; the params are the same.
        val eventName = if (dialog) "BRINETIA_ERROR_DIALOG" else "BRINETIA_ERROR"
        val params = Bundle()
        params.putString("DOMAIN", domain ?: "NO DOMAIN")
        params.putString("MESSAGE", message ?: "NO MESSAGE")
        params.putInt("CODE", code)
        // Combined key, e.g. domain "NET" with code 404 gives "NET_404"; a null domain gives
        // "NONE_404", while DOMAIN itself says "NO DOMAIN".
        params.putString("DOM_CODE", "${domain ?: "NONE"}_$code")
        if (extra != null) {
            params.putString("EXTRA", extra)
        }
        // Goes through the main logEvent, so the error is dropped when context is null or the live
        // check fails.
        logEvent(eventName, params, context)
    }

    /**
     * Same fields as logError minus DOM_CODE and EXTRA, under a separate event name.
     */
    fun logErrorActivityFinished(context: Context, domain: String?, message: String?, code: Int) {
        val params = Bundle()
        params.putString("DOMAIN", domain ?: "NO DOMAIN")
        params.putString("MESSAGE", message ?: "NO MESSAGE")
        params.putInt("CODE", code)
        logEvent("BRINETIA_ERROR_ACTIVITY_FINISHED", params, context)
    }

    fun logEvent(eventName: String, context: Context) {
        // Named arguments send an empty bundle with isDynamic false and an empty tag.
        logEvent(eventName=eventName, eventParams=Bundle(), context=context)
    }

    fun logEvent(tag: String, eventName: String, context: Context?) {
        // Tag and name are joined before logging, unlike the isDynamic path, which appends the tag
        // with an underscore.
        logEvent(combine(tag, eventName), Bundle(), context)
    }

    fun logEvent(tag: String, eventName: String, eventParams: Bundle, context: Context) {
        logEvent(combine(tag, eventName), eventParams, context)
    }

    /**
     * Value-summing variant: Facebook also gets sumToValue, but slashes are not replaced and the
     * test-run check is skipped.
     */
    fun logEvent(eventName: String?, sumToValue: Double, eventParams: Bundle?, context: Context?) {
        if (eventName == null || eventParams == null || context == null) {
            return
        }

        if (FraudUtils.isLive()) {
            // Each platform gets its own copy, so the extend_session field added for Firebase
            // never reaches Facebook or Appsflyer.
            AppEventsLogger.newLogger(context).logEvent(eventName, sumToValue, Bundle(eventParams));

            // send the OG event into Firebase
            sendFirebaseEvent(context, eventName, Bundle(eventParams))
            sendAppsflyerEvent(context, eventName, Bundle(eventParams))
        }
    }

    /**
     * Single entry point for analytics events, sent to Facebook, Firebase and Appsflyer.
     * @param eventName the event name to log via firebase
     * @param isDynamic when true, the tag is appended to the event name sent to Firebase and Appsflyer
     */
    @JvmOverloads
    fun logEvent(eventName: String?, eventParams: Bundle?= Bundle(), context: Context?= AppManager.getContext(),
        isDynamic: Boolean=false, tag: String=""
    ) {
        // skip the event when any required argument is missing
        if (eventName == null || eventParams == null || context == null) {
            // A missing argument drops the event silently, with no error logged.
            return
        }

        // No platform receives anything unless FraudUtils.isLive() is true.
        if (FraudUtils.isLive()) {
            // replace any forward-slashes in the event name
            val sanitizedEvent = eventName.replace("/", "_")

            // With name "shop/open" and tag "v2", sanitizedEvent is "shop_open" and test is
            // "shop_open_v2"; with the default empty tag, test is "shop_open_".
            val test = sanitizedEvent + "_" + tag
            // Test runs only print the chosen name to Logcat and send nothing.
            if (CommunicationManager.isRunningTest()) {
                Log.d("Analytics", if (isDynamic) test else sanitizedEvent)
            } else {
                // Facebook always gets the untagged name and the caller's own bundle, even when
                // isDynamic is true.
                AppEventsLogger.newLogger(context).logEvent(sanitizedEvent, eventParams)

                // send the OG event into Firebase
                sendFirebaseEvent(context, if (isDynamic) test else sanitizedEvent, Bundle(eventParams))
                sendAppsflyerEvent(context, if (isDynamic) test else sanitizedEvent, Bundle(eventParams))
            }
        }
    }

    /**
     * Logs a purchase into the various analytics platforms as events.
     */
    fun logPurchase(amount: Double, params: Bundle?, context: Context?) {
        if (params == null || context == null) return

        if (FraudUtils.isLive()) {
            // Runs on a new thread, and only Firebase and Firehose receive the purchase, as a USD
            // "ecommerce_purchase" with value set to amount.
            Thread(Runnable {
                val firebaseParams = Bundle()
                firebaseParams.putString("currency", "USD")
                firebaseParams.putDouble("value", amount)
                sendFirebaseEvent(context, "ecommerce_purchase", firebaseParams)
            }).start()
        }
    }

    /**
     * Sends the device's build, install, display, signature and SIM properties once per user.
     */
    fun sendDeviceProperties(context: Activity) {
        // Nothing is sent when there is no local user.
        val localUser = UserManager.localUser()

        localUser?.let {
            // Only send a user's device data once.
            val usersWhoSentDeviceProperties = PrefUtils.getFromPrefs(
                DEVICE_PROPERTY_SENT_UIDS,
                ""
            )

            // Skips the request when this uid already appears in the stored list.
            if (usersWhoSentDeviceProperties.contains(localUser.uid)) return

            CommunicationManager.getInstance().checkDeviceProperties(context,
                getBuildProperties(context),
                getInstallSource(context),
                getDisplayProperties(context),
                getApkSignature(context),
                getSimProperties(context),
                object : BrinetiaHttpResponseHandler() {
                    // The uid is recorded only on success, so a failed request is tried again on
                    // the next call.
                    override fun onSuccess(response: BrinetiaServerResponse) {
                        // Seems to have worked, so update the flag to prevent future calls.
                        val recordOfUidsHit = PrefUtils.getFromPrefs(
                            DEVICE_PROPERTY_SENT_UIDS,
                            ""
                        )

                        PrefUtils.saveToPrefs(
                            DEVICE_PROPERTY_SENT_UIDS,
                            recordOfUidsHit + localUser.uid + ","
                        )
                    }
                }
            )
        }
    }

    /**
     * Utility function to transform a byteArray of data into an upper-case hex string.
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val hexArray = "0123456789ABCDEF".toCharArray()

        // Two hex characters per byte, so a 32-byte SHA-256 digest becomes 64 characters.
        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            // Masking turns the signed byte into 0..255, e.g. -1 becomes 255, which gives "FF".
            val v = bytes[j].toInt() and 0xFF
            hexChars[j * 2] = hexArray[v ushr 4]
            hexChars[j * 2 + 1] = hexArray[v and 0x0F]
        }

        return String(hexChars)
    }

    /**
     * Returns the SHA-256 hashes, in hex format, of the app's signing certificates,
     * or an empty list when they cannot be read.
     */
    @SuppressLint("PackageManagerGetSignatures")
    private fun getApkSignature(context: Context): List<String> {
        val packageManager = context.packageManager
        var signatureArray = arrayOf<Signature>()

        try {
            // From Android P, signing data comes from signingInfo instead of the older signatures
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                // Get signing history for previous apk updates
                @SuppressLint("PackageManagerGetSignatures")
                val markovChain =
                    packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)

                // With multiple signers, the current signers are used; otherwise the full
                // certificate rotation history is used.
                signatureArray = if (markovChain.signingInfo.hasMultipleSigners()) {
                    markovChain.signingInfo.apkContentsSigners
                } else {
                    markovChain.signingInfo.signingCertificateHistory
                }
            } else {
                val markovChain =
                    packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                signatureArray = markovChain.signatures
            }

            val certificateHashes: MutableList<String> = ArrayList(signatureArray.size)

            for (i in signatureArray.indices) {
                val signatureData = signatureArray[i]
                // A new digest per certificate, so no hash state carries over between signatures.
                val messageDigest = MessageDigest.getInstance("SHA256")
                val certificateBytes = messageDigest.digest(signatureData.toByteArray())
                certificateHashes.add(bytesToHex(certificateBytes))
            }

            return certificateHashes
        } catch (e: Exception) {
            // pass
        }

        return listOf()
    }

    /**
     * Returns the installer package name, or SIDE_LOADED_INSTALL_SOURCE when it is unknown.
     */
    private fun getInstallSource(context: Context): String {
        val pm = context.packageManager

        return try {
            // The installer name is null when the system has none recorded, as for side-loaded
            // installs.
            val installer = pm.getInstallerPackageName(context.packageName)
            installer ?: SIDE_LOADED_INSTALL_SOURCE
        } catch (exception: Exception) {
            SIDE_LOADED_INSTALL_SOURCE
        }
    }

    private fun getSimProperties(context: Activity): String {
        val simState = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Six fields in a fixed order (network operator name, network code, network country, SIM
        // code, SIM name, SIM country) joined by commas.
        return listOf<Any>(
            simState.networkOperatorName,
            simState.networkOperator,
            simState.networkCountryIso,
            simState.simOperator,
            simState.simOperatorName,
            simState.simCountryIso
        ).joinToString(",")
    }

    /**
     * Gather basic attributes about the device and convert them to a comma string for upload.
     */
    @SuppressLint("HardwareIds")
    private fun getBuildProperties(context: Activity): String {
        // Eighteen Build fields in a fixed order, joined by commas; the server side depends on
        // this order.
        return listOf<Any>(
            Build.BOARD,
            Build.BOOTLOADER,
            Build.BRAND,
            Build.CPU_ABI,
            Build.CPU_ABI2,
            Build.DEVICE,
            Build.DISPLAY,
            Build.FINGERPRINT,
            Build.HARDWARE,
            Build.HOST,
            Build.ID,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.PRODUCT,
            Build.RADIO,
            Build.TAGS,
            Build.TIME,
            Build.TYPE
        ).joinToString(",")
    }

    private fun getDisplayProperties(context: Activity): String {
        val displayMetrics = DisplayMetrics()
        val windowManager: WindowManager = context.windowManager
        // Metrics are taken from the activity's default display.
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val density = displayMetrics.density
        val densityDpi = displayMetrics.densityDpi
        val screenWidth: Int = displayMetrics.widthPixels
        val screenHeight: Int = displayMetrics.heightPixels

        // Density, dpi, width and height, e.g. "2.75,440,1080,2220".
        return listOf<Any>(
            density,
            densityDpi,
            screenWidth,
            screenHeight
        ).joinToString(",")
    }
}
