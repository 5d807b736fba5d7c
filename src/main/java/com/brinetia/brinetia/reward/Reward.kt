/*
 * Holds the common data of a shop reward, filled either by passing values directly or by reading a
 * JSON object. The image URL, suffix flag and kind stay private and are only exposed through
 * derived values: detail and shop image URLs, a layout type and an uppercased subtitle. An
 * analytics bundle packs brand, SKU, price and title for tracking.
 */
package com.brinetia.brinetia.reward

import android.content.Context
import android.os.Bundle
import com.brinetia.common.pagination.Item
import com.brinetia.common.pagination.BrinetiaModel
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import org.json.JSONObject
import java.util.Locale

open class Reward @JvmOverloads constructor(
    val brand: String,
    val title: String,
    val desc: String,
    val subdesc: String,
    val sku: String,
    val terms: String,
    val listPrice: Int,
    val isAvatar: Boolean,
    val color: String = "",
    val lightColor: String = "",
    addSuffix: Boolean,
    imgUrl: String,
    kind: String,
    val usesGems: Boolean
) : BrinetiaModel(), Item {

    private val imgUrl: String

    private val addSuffix: Boolean

    private val kind: String

    /**
     * "avat" counts as an avatar only when it equals 1; every other integer means false.
     */
    constructor(jsonReward: JSONObject) : this(
        JSONParser.parseJSONString(jsonReward, "brand"),
        JSONParser.parseJSONString(jsonReward, "title"),
        JSONParser.parseJSONString(jsonReward, "description"),
        JSONParser.parseJSONString(jsonReward, "subd"),
        JSONParser.parseJSONString(jsonReward, "sku"),
        JSONParser.parseJSONString(jsonReward, "terms"),
        JSONParser.parseJSONInteger(jsonReward, "list_price"),
        JSONParser.parseJSONInteger(jsonReward, "avat") == 1,
        JSONParser.parseJSONString(jsonReward, "col"),
        JSONParser.parseJSONString(jsonReward, "lcol"),
        JSONParser.parseJSONBoolean(jsonReward, "sfx"),
        JSONParser.parseJSONImageString(jsonReward, "img"),
        JSONParser.parseJSONString(jsonReward, "kind"),
        JSONParser.parseJSONBoolean(jsonReward, "use_gems")
    )

    val detailsImgUrl: String get() {
        // With addSuffix, a base of "base" becomes "baseD3x.png", while shopImgUrl gives
        // "baseF3x.png".
        return if (addSuffix) "$imgUrl" + "D3x.png" else imgUrl
    }

    fun getLayoutType(useRedesign: Boolean): Int {
        // The redesign flag wins over everything else: 3 for the redesign, then 1 for avatars and
        // 2 for all others.
        return if(useRedesign) 3 else if(isAvatar) 1 else 2
    }

    val shopImgUrl: String get() {
        return if (addSuffix) "$imgUrl" + "F3x.png" else imgUrl
    }

    open fun getSubtitleForDisplay(context: Context): String {
        // Avatar status takes precedence over a non-empty kind, and the gift-card string is used
        // only when both are absent.
        val subtitle = if (isAvatar) {
            context.getString(R.string.default_avatar_subtitle)
        } else if (kind.isNotEmpty()) {
            kind
        } else {
            context.getString(R.string.default_gift_card_subtitle)
        }

        return subtitle.uppercase(Locale.getDefault())
    }

    val analyticsBundle: Bundle
        get() = Bundle().apply {
            putString("BRAND", brand)
            putString("SKU", sku)
            putInt("PRICE", listPrice)
            putString("TITLE", title)
        }

    /**
     * This block copies the constructor parameters into the private backing fields, which the
     * getters above read.
     */
    init {
        this.imgUrl = imgUrl
        this.addSuffix = addSuffix
        this.kind = kind
    }
}
