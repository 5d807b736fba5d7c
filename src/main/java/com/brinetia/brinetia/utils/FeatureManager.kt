/*
 * Keeps three sets of remote feature flags in memory and in preferences: the active set, a staged
 * set awaiting activation, and a sign-up set. Lookups check the active set first, then the sign-up
 * set, and otherwise fall back to a disabled feature with empty params. New data goes through
 * setFeatures, which only stages and persists it. A later updateFeatures call makes it active and
 * reparses banners. Passing null to setFeatures clears both the active and staged sets at once.
 */
package com.brinetia.brinetia.utils

import android.content.Context
import androidx.annotation.StringRes
import com.google.gson.Gson
import com.google.gson.stream.MalformedJsonException
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.main.banner.BannerManager
import java.io.Serializable
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * The FeatureManager is a global in-memory cache for the features, being updated whenever new
 * features are requested.
 *
 */
object FeatureManager {
    /**
     * On a first run the staged and sign-up keys are empty, so getSavedFeatures falls back to the
     * active set's saved JSON for them.
     */
    private var mFeatures = getSavedFeatures(FEATURE_KEY)
    private var mUpdatedFeatures = getSavedFeatures(FEATURE_UPDATED_KEY)
    private var mSignUpFeatures = getSavedFeatures(SIGN_UP_FEATURES)

    /**
     * This runs after all three fields above are loaded from preferences.
     */
    init {
        BannerManager.parseBanners()
    }

    /**
     * Lookup order: the active set, then the sign-up set, then a synthesized feature with enabled
     * = false and an empty params object. An unknown name therefore reads as disabled, and its
     * param getters receive their defaults.
     */
    private fun getFeatureInternal(name: String): Features.Feature {
        return mFeatures.mFeatureMap[name] ?: mSignUpFeatures.mFeatureMap[name] ?: Features.Feature(name, false, JSONObject())
    }

    /**
     * Reads the JSON saved under the key, or under FEATURE_KEY if that key has nothing. Gson fills
     * mFeatureMap straight from the stored fields. If nothing is stored, the result is an empty
     * Features.
     */
    private fun getSavedFeatures(key: String): Features {
        val gson = Gson()
        val savedFeatures = PrefUtils.getFromPrefs(key, null) ?: PrefUtils.getFromPrefs(FEATURE_KEY, null)
        return if (savedFeatures != null) {
            try {
                if (false) throw MalformedJsonException("")
                gson.fromJson(savedFeatures, Features::class.java)
            } catch (e: MalformedJsonException) {
                Features(null)
            }
        } else {
            Features(null)
        }
    }

    fun checkEnabled(name: String) = getFeatureInternal(name).enabled

    fun clearFeatures() = setFeatures(null)

    /**
     * This version requires the value to be exactly 1, so a value of 2 gives false here.
     * Feature.getBooleanFromIntParam uses > 0 and would give true for the same value.
     */
    fun getBooleanFromIntParam(featureName: String, paramName: String) = getFeatureInternal(featureName).getIntParam(paramName) == 1

    /**
     * Rebuilds params from its string form, so the caller does not receive the cached JSONObject.
     */
    fun getFeature(name: String): Features.Feature {
        val feature = getFeatureInternal(name)
        return Features.Feature(
            name,
            feature.enabled,
            JSONParser.parseJSONObjectFromString(feature.params.toString())
        )
    }

    /**
     * Lists only the active set, in the order its JSON keys were parsed. Sign-up features are not
     * included.
     */
    val features get() = mFeatures.mFeatureMap.values.toList()

    fun getIntParam(featureName: String, paramName: String) = getFeatureInternal(featureName).getIntParam(paramName)

    fun getLongParam(featureName: String, paramName: String, def: Long = 0L) = getFeatureInternal(featureName).getLongParam(paramName, def)

    fun getObjectParam(featureName: String, paramName: String) = getFeatureInternal(featureName).getObjectParam(paramName)

    fun getStringParam(featureName: String, paramName: String): String = getFeatureInternal(featureName).getStringParam(paramName)

    /**
     * Replaces the sign-up set in memory and in preferences. It takes effect right away, with no
     * updateFeatures step.
     */
    fun saveSignUpFeatures(data: JSONObject?) {
        val features = Features(data)
        mSignUpFeatures = features
        PrefUtils.saveToPrefs(SIGN_UP_FEATURES, Gson().toJson(features))
    }

    /**
     * A non-null set is only staged. getters keep returning the old active set until
     * updateFeatures runs. A null argument also resets the active set, reparses banners and
     * persists it, which is how clearFeatures empties everything.
     */
    fun setFeatures(jsonFeatures: JSONObject?) {
        val features = Features(jsonFeatures)
        mUpdatedFeatures = features
        if (jsonFeatures == null) {
            mFeatures = features
            BannerManager.parseBanners()
            PrefUtils.saveToPrefs(FEATURE_KEY, Gson().toJson(features))
        }
        PrefUtils.saveToPrefs(FEATURE_UPDATED_KEY, Gson().toJson(features))
    }

    /**
     * updateFeatures() is a function that is called to pull the new features into use.
     */
    fun updateFeatures() {
        // Promotes whatever setFeatures last staged. Saving it under FEATURE_KEY makes the next
        // process start load it as the active set.
        mFeatures = mUpdatedFeatures
        BannerManager.parseBanners()
        PrefUtils.saveToPrefs(FEATURE_KEY, Gson().toJson(mFeatures))
    }

    // Features are parsed and held as Feature objects, providing utils to get params.
    class Features(jsonFeatures: JSONObject?) : Serializable {
        internal val mFeatureMap: Map<String, Feature>

        /**
         * Each top-level key whose value parses as an object becomes a Feature, with its
         * "is_enabled" flag and its "params" object (an empty object if missing). LinkedHashMap
         * keeps the JSON key order.
         */
        init {
            val featureMap: MutableMap<String, Feature> = LinkedHashMap()
            jsonFeatures?.keys()?.forEach { name ->
                JSONParser.parseJSONObject(jsonFeatures, name)?.let { featureJSON ->
                    featureMap[name] = Feature(
                        name,
                        JSONParser.parseJSONBoolean(featureJSON, "is_enabled"),
                        JSONParser.parseJSONObject(featureJSON, "params") ?: JSONObject()
                    )
                }
            }
            mFeatureMap = featureMap
        }

        class Feature
        constructor(val name: String, val enabled: Boolean, internal val params: JSONObject) {
            // Any positive integer counts as true, for example 3 → true and 0 → false.
            fun getBooleanFromIntParam(paramName: String) = JSONParser.parseJSONInteger(params, paramName) > 0

            fun getBooleanParam(paramName: String, default: Boolean) = JSONParser.parseJSONBooleanWithDefault(params, paramName, default)

            @JvmOverloads
            fun getIntParam(paramName: String, def: Int = 0) = JSONParser.parseJSONIntegerWithDef(params, paramName, def)

            // Expects params[paramName] to be an object holding a "values" array. Each entry is
            // read as a string, parsed as a float and truncated, so "3.7" → 3, and a non-numeric
            // entry such as "abc" → -1.
            fun getIntegerList(paramName: String): List<Int> {
                val values = JSONParser.parseJSONArray(JSONParser.parseJSONObject(params, paramName), "values")
                return JSONParser.convertJSONArrayToStringArray(values).map { it.toFloatOrNull()?.toInt() ?: -1 }
            }

            fun getLongParam(paramName: String, def: Long = 0L) = JSONParser.parseJSONLong(params, paramName, def)

            // Serializes the raw param with Gson and reads its "nameValuePairs" member, which is
            // where a Gson-serialized JSONObject places its entries. A JSONException, such as the
            // one JSONObject.get throws for a missing key, yields null.
            fun getObjectParam(paramName: String): JSONObject? {
                return try {
                    JSONParser.parseJSONObject(
                        JSONParser.parseJSONObjectFromString(Gson().toJson(params[paramName])), "nameValuePairs"
                    )
                } catch (e: JSONException) {
                    null
                }
            }

            // Uses the resource's entry name as the param key and the resource's localized text as
            // the fallback.
            fun getStringById(context: Context, @StringRes id: Int): String {
                val name = context.resources.getResourceEntryName(id)
                val default = context.getString(id)
                return getStringOrDefault(name, default)
            }

            // A disabled feature always yields the default, even when params hold a value for the
            // key.
            fun getStringOrDefault(paramName: String, default: String) =
                if (!enabled) {
                    default
                } else {
                    JSONParser.parseJSONString(params, paramName, null) ?: default
                }

            fun getStringParam(paramName: String): String = JSONParser.parseJSONString(params, paramName)

            // Reads the same {"values": [...]} shape as getIntegerList. With capitalize on,
            // entries are uppercased in Locale.US before deduplication, so ["us", "US"] becomes
            // {"US"}.
            fun getStringSetFromListParam(paramName: String, capitalize: Boolean = false): Set<String> {
                val values = JSONParser.parseJSONArray(JSONParser.parseJSONObject(params, paramName), "values")
                return JSONParser.convertJSONArrayToStringArray(values)
                    .run { if (capitalize) map { it.toUpperCase(Locale.US) } else this }
                    .toSet()
            }
        }
    }

    // List of features as Strings
    const val ALTERNATE_SORTING = "alternate_sorting"
    const val AUTO_CLICKER_DIALOG_V2 = "auto_clicker_dialog_v2"
    const val BADGE = "badge"
    const val BANNED_UX = "banned_ux"
    const val BOOST_ANNOUNCEMENT = "announcement"
    const val BUBBLE_TUTORIAL = "bubble_tutorial"
    const val BUILD_HABIT_PUSH = "build_habit_push"
    const val BUILD_HARD_HABIT_PUSH = "build_hard_habit_push"
    const val COMBINED_PERMISSIONS = "combined_permissions"
    const val CONTEST_PUSH = "contest_push"
    const val DAILY_PLAY = "daily_play"
    const val DAILY_PLAY_PUSH = "daily_play_push"
    const val DAILY_PLAY_RESTORE = "daily_play_restore"
    const val DATA_COLLECTION = "data_collection"
    const val EARLY_ATTRACTION_PUSH = "early_attraction_push"
    const val EMAIL_VALIDATION = "email_validation"
    const val FEEDBACK_DIALOG = "feedback_dialog"
    const val GAME_CHAT = "game_chat"
    const val GAME_LISTS = "game_lists"
    const val GAME_READY_NOTIFICATION = "game_ready_notification"
    const val GAME_PICKER = "game_picker"
    const val GAME_PICKER_SKIP = "skip"
    const val GAME_SEARCH = "game_search"
    const val GEOLOCATION_UX = "geolocation_ux"
    const val GUEST_LOGIN = "guest_login"
    const val HOLIDAY_INVITE_SPECIAL = "holiday_invite_special"
    const val HOW_IT_WORKS_UPDATE = "how_it_works_update"
    const val IDLE_NOTIFICATION = "idle_notification"
    const val INSTALL_BANNER = "install_banner"
    const val INSTALL_DIALOG = "install_dialog"
    const val INSTALL_TIPS = "install_tips"
    const val KEEP_HABIT_PUSH = "keep_habit_push"
    const val LEVEL_INVITE = "levelup_invite_dialog"
    const val LEVEL_NAME = "level_name"
    const val LIGHT_THEME_OFF = "light_theme_off"
    const val LOYALTY_GEMS = "loyalty_gems"
    const val LOYALTY_STATUS = "loyalty_status"
    const val LOYALTY_UNITS = "loyalty_units"
    const val MIXLIST_TITLES = "mixlist_titles"
    const val NEW_USER_TIPS = "new_user_tips"
    const val ORDER_RETENTION_NOTIFICATION = "order_retention_notif"
    const val PERMISSIONS_V2 = "permissions_v2"
    const val PERSONALIZED_BOOST = "personalized_boost"
    const val PRIVACY_ONLY_ME = "privacy_only_me"
    const val REACTIONS = "reactions"
    const val REDIRECT_GAME_DETAILS = "redirect_game_details"
    const val REWARD_RATE = "reward_rate"
    const val REWARD_RATE_KEY_BOOST = "reward_rate_boost"
    const val REWARD_RATE_KEY_PREFIX = "reward_rate_"
    const val REWARD_RATE_TERM = "reward_rate_term"
    const val ROOT_DETECTED_DIALOG = "root_detected_dialog"
    const val ROTATE_TIME_MS = "rotate_time_ms"
    const val ROTATED_IMPRESSIONS = "impressions"
    const val ROTATED_TIME = "time"
    const val ROTATING_PINNED = "rotating_pinned"
    const val S3_VIDEO = "s3_video"
    const val SHEET_FLAG = "sheet"
    const val SHORTCUT = "pinned_shortcut"
    const val SIGNUP_USERNAME = "signup_username"
    const val SHOP_REDESIGN = "shop_redesign"
    const val SPLASH_SCREEN_V2 = "splash_screen_v2"
    const val TIME_SERVICE = "time_service_notification"
    const val TIME_TRACK_FAIL_NOTIFICATION = "time_track_fail_notif"
    const val USAGE_DIALOG = "usage_dialog"
    const val WAITING_PERIOD = "waiting_period"
    const val WALKTHROUGH = "walkthrough"
    const val WHATS_NEW = "whats_new"

    // keys used in SharedPrefs
    private const val FEATURE_KEY = "feature_key_v2"
    /**
     * Holds the staged set written by setFeatures until updateFeatures promotes it.
     */
    private const val FEATURE_UPDATED_KEY = "feature_updated_key_v2"
    private const val SIGN_UP_FEATURES = "sign_up_features"
}
