package com.brinetia.brinetia.purchase

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import com.brinetia.common.pagination.Item
import com.brinetia.common.pagination.BrinetiaModel
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.getAttrColor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * A purchase made by the user. Emoji, color, and barcode options represent different
 * display modifiers.
 */
open class Purchase(
    val title: String = "",
    val redeemCode: String = "",
    val redeemUrl: String = "",
    val instructions: String = "",
    val legal: String = "",
    val isAvatar: Boolean = false,
    val brand: String = "",
    val desc: String = "",
    private val email: String = "",
    val ts: Long,
    val approval: Int = 0,
    private val emoji: String = "",
    val color: String = "",
    val lightColor: String = "",
    private val addSuffix: Boolean = false,
    private val imgUrl: String = "",
    val barCode: String = "",
) : BrinetiaModel(), Item {

    companion object {
        /**
         * Approval codes from "appr". Scheduled counts as pending; any other value matches none of
         * the three state checks.
         */
        const val STATE_PENDING = 0
        const val STATE_APPROVED = 1
        const val STATE_REJECTED = 2
        const val STATE_SCHEDULED = 3
    }

    /**
     * Avatar is set only when "av" is exactly 1.
     */
    constructor(jsonPurchase: JSONObject) : this(
        title = JSONParser.parseJSONString(jsonPurchase, "title"),
        redeemCode = JSONParser.parseJSONString(jsonPurchase, "rno"),
        redeemUrl = JSONParser.parseJSONString(jsonPurchase, "redURL"),
        instructions = JSONParser.parseJSONString(jsonPurchase, "inst"),
        legal = JSONParser.parseJSONString(jsonPurchase, "leg"),
        isAvatar = JSONParser.parseJSONInteger(jsonPurchase, "av") == 1,
        desc = JSONParser.parseJSONString(jsonPurchase, "desc"),
        email = JSONParser.parseJSONString(jsonPurchase, "email"),
        ts = JSONParser.parseJSONLong(jsonPurchase, "ts", 0L),
        approval = JSONParser.parseJSONInteger(jsonPurchase, "appr"),
        brand = JSONParser.parseJSONString(jsonPurchase, "brand"),
        emoji = JSONParser.parseJSONString(jsonPurchase, "emoji"),
        color = JSONParser.parseJSONString(jsonPurchase, "col"),
        lightColor = JSONParser.parseJSONString(jsonPurchase, "lcol"),
        addSuffix = JSONParser.parseJSONBoolean(jsonPurchase, "sfx"),
        imgUrl = JSONParser.parseJSONImageString(jsonPurchase, "imgURL"),
        barCode = JSONParser.parseJSONString(jsonPurchase, "barcode")
    )

    /**
     * Returns true if an instant reward is currently pending or scheduled.
     */
    fun approvalPending(): Boolean = (approval == STATE_PENDING || approval == STATE_SCHEDULED)

    /**
     * Returns true if an instant reward is approved.
     */
    fun approved(): Boolean = approval == STATE_APPROVED

    /**
     * Returns true if an instant reward is rejected.
     */
    fun rejected(): Boolean = approval == STATE_REJECTED

    /**
     * Returns the emoji identifier associated with the purchase. Returns empty string if
     * no emojis exist.
     */
    fun getEmoji(): String = emoji

    /**
     * Returns the time string associated with the ts.
     */
    fun getTime(context: Context): String {
        // A missing "ts" parses to 0, so this returns the empty string rather than formatting the
        // epoch.
        return if (ts <= 0L) context.getString(R.string.empty_string)
        else SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(ts))
    }

    /**
     * Returns color of brand. Attempts to return color associated with brand parameter and defaults
     * to theme primary color attribute.
     */
    fun getColor(context: Context): Int {
        // A light colour alone is never used; with an empty regular colour this falls straight to
        // the theme primary.
        if (color.isNotEmpty()) {
            try {
                // Light-theme colour applies only to avatar or custom purchases when a light
                // colour is present; every other case uses the regular colour.
                val parsedColor = if (((isAvatar || this is CustomPurchase) && AppManager.isLightTheme() &&
                            lightColor.isNotEmpty())) lightColor else color
                // Color.parseColor throws IllegalArgumentException on an unparseable string, which
                // is swallowed so the theme primary is returned instead.
                return Color.parseColor(parsedColor)
            } catch (e: IllegalArgumentException) { }
        }
        return context.getAttrColor(R.attr.colorPrimary)
    }

    /**
     * Returns email associated with the purchase.
     */
    fun getEmail(): String = email

    /**
     * Returns date string associated with the purchase.
     */
    val date: String get() = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(Date(ts))

    /**
     * The suffix is appended directly to the base URL, e.g. "abc" becomes "abcC3x.png", so the
     * base must end where the size suffix belongs.
     */
    val cellImgUrl: String get() = if (addSuffix) "${imgUrl}C3x.png" else imgUrl

    val detailsImgUrl: String get() = if (addSuffix) "${imgUrl}D3x.png" else imgUrl

    /**
     * Builds an analytics bundle corresponding to data in the purchase.
     */
    val analyticsBundle: Bundle
        get() {
            // Brand and title are always added, even when empty.
            val bundle = Bundle()
            bundle.putString("BRAND", brand)
            bundle.putString("TITLE", title)
            return bundle
        }
}
