/*
 * Defines a fixed catalogue of app errors, each pairing a domain label, a string resource ID for
 * its user-facing message and a numeric code. Callers pick one of the companion instances and
 * either turn it into a BrinetiaServerError through getBrinetiaError, or fetch its localized text
 * through getString or insertString. Message text is resolved only at call time from the Context
 * passed in, so the catalogue holds no Context and no cached text. The nullable-Context paths
 * yield empty text instead of failing, while getString needs a real Context.
 */
package com.brinetia.brinetia.utils

import android.content.Context
import com.brinetia.brinetia.R
import com.brinetia.brinetia.io.BrinetiaServerError
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator

/**
 * The private constructor makes the companion instances the only ones that exist; as this is not a
 * data class, equality is by reference, so callers can compare against them directly.
 */
class ErrorResponses private constructor(private val errorDomain: String, private val errorMessageID: Int, private val errorCode: Int) {
    /**
     * Read-only views of the constructor fields; the message ID has no such accessor, so the text
     * is reachable only through the methods below.
     */
    val domain: String
        get() = errorDomain

    val code: Int
        get() = errorCode

    /**
     * Passes code, then message, then domain to BrinetiaServerError. With a null Context the
     * message is empty but code and domain survive, e.g. NETWORK_FAIL_ERROR with null gives code
     * 1400, empty text and domain "Network".
     */
    fun getBrinetiaError(context: Context?): BrinetiaServerError {
        val msg = if (context == null) {
            ""
        } else {
            StringInterpolator.getString(context, errorMessageID) ?: ""
        }

        return BrinetiaServerError(errorCode, msg, errorDomain)
    }

    /**
     * Takes a non-null Context and has no empty-string fallback, unlike the other two methods.
     */
    fun getString(context: Context): String {
        return StringInterpolator.getString(context, errorMessageID)
    }

    /**
     * Returns an empty string for a null Context before any lookup; otherwise it looks up the
     * message and hands it with the insertion to StringHelper.insertString, so the result depends
     * on how that helper combines the two.
     */
    fun insertString(context: Context?, insertion: String): String {
        if (context == null) return ""
        val msg = getString(context)
        return StringHelper.insertString(msg, insertion)
    }

    /**
     * Domain strings label the error family and go unchanged into BrinetiaServerError; they are
     * free text, and OVERLAY_DOMAIN contains a space.
     */
    companion object {
        // Domains
        const val NETWORK_DOMAIN: String = "Network"
        const val FACEBOOK_DOMAIN: String = "Facebook"
        const val GOOGLE_DOMAIN: String = "Google"
        const val CLICK_DOMAIN: String = "Click"
        const val PURCHASE_DOMAIN: String = "Purchase"
        const val USAGE_DOMAIN: String = "Usage"
        const val PARSE_DOMAIN: String = "Parse"
        const val CHAT_DOMAIN: String = "Chat"
        const val INVITE_DOMAIN: String = "Invite"
        const val BAN_DOMAIN: String = "Ban"
        const val OVERLAY_DOMAIN: String = "Overlay Permissions"
        const val AUTO_CLICKER_DOMAIN: String = "AutoClicker"
        const val RECAPTCHA_DOMAIN: String = "reCAPTCHA"
        const val INTERNAL_DOMAIN: String = "Android Internal"
        const val SHORTCUT_DOMAIN: String = "Shortcut"

        // Full error codes
        const val ROOT_DETECTED_FULL_CODE: String = "1462-827984"
        /**
         * Kept as strings, apart from the Int codes of the instances below, and no method of this
         * class reads them.
         */
        const val AUTO_CLICKER_FULL_CODE: String = "1480–658584"

        // Network errors
        val NETWORK_FAIL_ERROR: ErrorResponses =
            ErrorResponses(NETWORK_DOMAIN, R.string.error_network_body, 1400)
        /**
         * Uses the same message resource as NETWORK_FAIL_ERROR, so only the code, 1401 versus
         * 1400, tells them apart; RECAPTCHA_NETWORK_FAIL_ERROR reuses that text again with 1490.
         */
        val NETWORK_NOT_CONNECTED_ERROR: ErrorResponses =
            ErrorResponses(NETWORK_DOMAIN, R.string.error_network_body, 1401)
        /**
         * Belongs to the network domain but shows the invalid_session message.
         */
        val USER_LOGGED_OUT: ErrorResponses =
            ErrorResponses(NETWORK_DOMAIN, R.string.invalid_session, 1402)

        // Facebook errors
        val FACEBOOK_LOGIN_ERROR: ErrorResponses =
            ErrorResponses(FACEBOOK_DOMAIN, R.string.facebook_error, 1416)
        /**
         * Every instance in this catalogue has a distinct numeric code, even where domain and
         * message match, as with the two Facebook errors at 1416 and 1417.
         */
        val FACEBOOK_SHARE_ERROR: ErrorResponses =
            ErrorResponses(FACEBOOK_DOMAIN, R.string.facebook_error, 1417)

        // Google errors
        val GOOGLE_LOGIN_ERROR: ErrorResponses =
            ErrorResponses(GOOGLE_DOMAIN, R.string.google_login_error, 1516)

        // Click errors
        val CLICK_FAIL_ERROR: ErrorResponses =
            ErrorResponses(CLICK_DOMAIN, R.string.game_not_available, 1420)
        val IMPRESSION_FAIL_ERROR: ErrorResponses =
            ErrorResponses(CLICK_DOMAIN, R.string.game_not_available, 1421)

        // Purchase Errors
        val PURCHASE_UNITS_ERROR: ErrorResponses =
            ErrorResponses(PURCHASE_DOMAIN, R.string.not_enough_units, 1425)
        val PURCHASE_GEMS_ERROR: ErrorResponses =
            ErrorResponses(PURCHASE_DOMAIN, R.string.not_enough_gems, 1426)

        // Usage Errors
        val USAGE_HUAWEI_ERROR: ErrorResponses =
            ErrorResponses(USAGE_DOMAIN, R.string.huawei_error, 1430)
        /**
         * Same message as USAGE_HUAWEI_ERROR; code 1431 is the only difference.
         */
        val USAGE_NOT_FOUND_ERROR: ErrorResponses =
            ErrorResponses(USAGE_DOMAIN, R.string.huawei_error, 1431)

        // Parse Errors
        val PARSE_GAMES_ERROR: ErrorResponses =
            ErrorResponses(PARSE_DOMAIN, R.string.fetch_games_fail_body, 1435)
        val PARSE_PURCHASES_ERROR: ErrorResponses =
            ErrorResponses(PARSE_DOMAIN, R.string.purchase_fail, 1436)
        val PARSE_REWARDS_ERROR: ErrorResponses =
            ErrorResponses(PARSE_DOMAIN, R.string.rewards_fail, 1437)

        // Chat Errors
        val CHAT_MIN_LEVEL_ERROR: ErrorResponses =
            ErrorResponses(CHAT_DOMAIN, R.string.chat_min_level, 1440)
        val CHAT_CONNECTION_ERROR: ErrorResponses =
            ErrorResponses(CHAT_DOMAIN, R.string.game_chat_conn_err, 1441)
        val CHAT_SPAM_ERROR: ErrorResponses =
            ErrorResponses(CHAT_DOMAIN, R.string.game_chat_spam_err, 1442)

        // Invite Errors
        val INVITE_LINK_ERROR: ErrorResponses =
            ErrorResponses(INVITE_DOMAIN, R.string.invite_link_error_msg, 1450)

        // Ban Errors
        val PROFILE_BAN_ERROR: ErrorResponses =
            ErrorResponses(BAN_DOMAIN, R.string.profile_ban, 1460)
        val SOCIAL_BAN_ERROR: ErrorResponses =
            ErrorResponses(BAN_DOMAIN, R.string.message_ban, 1461)

        // Overlay Permissions Error
        val OVERLAY_PERMISSION_ERROR: ErrorResponses =
            ErrorResponses(OVERLAY_DOMAIN, R.string.overlay_permissions_error, 1470)

        // AutoClicker Errors
        val CLICKER_STRIKE_ONE_ERROR: ErrorResponses =
            ErrorResponses(AUTO_CLICKER_DOMAIN, R.string.clicker_strike_one_error, 1480)
        /**
         * Each strike level is its own instance with its own message, on consecutive codes 1480
         * and 1481.
         */
        val CLICKER_STRIKE_TWO_ERROR: ErrorResponses =
            ErrorResponses(AUTO_CLICKER_DOMAIN, R.string.clicker_strike_two_error, 1481)

        // ReCaptcha Errors
        val RECAPTCHA_NETWORK_FAIL_ERROR: ErrorResponses =
            ErrorResponses(RECAPTCHA_DOMAIN, R.string.error_network_body, 1490)
        val RECAPTCHA_INTERNAL_ERROR: ErrorResponses =
            ErrorResponses(RECAPTCHA_DOMAIN, R.string.recaptcha_unknown_error, 1491)
        /**
         * Shares the recaptcha_unknown_error text with RECAPTCHA_INTERNAL_ERROR, differing only in
         * code, 1492 versus 1491.
         */
        val RECAPTCHA_UNKNOWN_ERROR: ErrorResponses =
            ErrorResponses(RECAPTCHA_DOMAIN, R.string.recaptcha_unknown_error, 1492)
        val RECAPTCHA_ACTION_REQUIRED: ErrorResponses =
            ErrorResponses(RECAPTCHA_DOMAIN, R.string.recaptcha_action_required, 1493)
        val RECAPTCHA_DEVICE_NOT_SUPPORTED: ErrorResponses =
            ErrorResponses(RECAPTCHA_DOMAIN, R.string.recaptcha_device_not_supported, 1494)

        // Shortcut Errors
        val SHORTCUT_ICON_LOAD_ERROR: ErrorResponses =
            ErrorResponses(SHORTCUT_DOMAIN, R.string.shortcut_create_failed, 1500)
    }
}
