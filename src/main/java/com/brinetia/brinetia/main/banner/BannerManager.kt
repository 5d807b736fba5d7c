/*
 * Builds the app's banners from feature flags and hands out at most one per screen location.
 * parseBanners must run before getBanner can return anything. It replaces the shared list with
 * every enabled feature that has both an id and a message, skipping time-framed ones outside their
 * window. A dismissal is stored in preferences under the banner's id, so shouldShow keeps it
 * hidden after the list is rebuilt.
 */
package com.brinetia.brinetia.main.banner

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.createTintedDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.extensions.parseColor
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager

object BannerManager {

    private var banners : List<Banner> = emptyList()
    private const val ID_KEY = "banner_id"
    private const val MESSAGE_KEY = "banner_message"
    private const val X_KEY = "banner_x"
    private const val LOCATION_KEY = "banner_location"
    private const val PRIORITY_KEY = "banner_priority"
    private const val COLOR_KEY = "banner_color"
    private const val LIGHT_COLOR_KEY = "banner_light_color"
    private const val BANNER_BIT = "BANNER_BIT_"

    fun getBanner(location: Int) : Banner? {
        // Among this location's banners that are not dismissed, the highest priority wins. A tie
        // goes to the first in list order, and no match gives null.
        return banners.filter { banner -> banner.location == location && banner.shouldShow() }.maxByOrNull { it.priority }
    }

    private fun removeBanner(id: String) {
        banners = banners.filter { banner -> banner.id != id }
    }

    fun parseBanners() {
        val newList : MutableList<Banner> = ArrayList()
        FeatureManager.features.forEach { feature ->
            val message = feature.getStringParam(MESSAGE_KEY)
            val id = feature.getStringParam(ID_KEY)
            if(id.isNotEmpty() && message.isNotEmpty() && feature.enabled) {
                // The window applies only when both bounds are positive, and both are shifted back
                // by the user's timezone value. For example, start 10,000 with timezone 3,000
                // shows the banner from 7,000 ms on, and with no local user the shift is 0.
                val timeZone = UserManager.localUser()?.timezone ?: 0L
                val start = feature.getLongParam("startTime", -1)
                val end = feature.getLongParam("endTime", -1)
                val cal = System.currentTimeMillis()
                if(start > 0 && end > 0) {
                    // only show time-framed banners within their time frame
                    if(cal < start - timeZone || cal > end - timeZone) return@forEach
                }
                newList.add(Banner(feature))
            }
        }
        banners = newList
    }

    class Banner(feature: FeatureManager.Features.Feature) {

        val id : String = feature.getStringParam(ID_KEY)
        val message : String = feature.getStringParam(MESSAGE_KEY)
        private val color : String = feature.getStringParam(COLOR_KEY)
        private val lightColor : String = feature.getStringParam(LIGHT_COLOR_KEY)
        val displayX : Boolean = feature.getBooleanParam(X_KEY, true)
        val location : Int = feature.getIntParam(LOCATION_KEY)
        val priority : Int = feature.getIntParam(PRIORITY_KEY)
        /**
         * Dismissal state cached from preferences. It starts unknown, so the first shouldShow call
         * reads storage once.
         */
        var dirty = DIRTY_UNKNOWN

        private fun getAnalyticsBundle() : Bundle {
            val bundle = Bundle()
            bundle.putString("ID", id)
            bundle.putString("MESSAGE", message)
            return bundle
        }

        private fun getKey() : String {
            return BANNER_BIT + this.id
        }

        /**
         * Marks the banner dismissed in memory and in preferences, then removes it from the shared
         * list so getBanner stops offering it.
         */
        fun dismiss() {
            dirty = DIRTY_TRUE
            PrefUtils.saveToPrefs(getKey(), "1")
            removeBanner(id)
            Analytics.logEvent("BANNER_DISMISS", getAnalyticsBundle())
        }

        fun getBackgroundDrawable(context: Context) : Drawable? {
            // The light theme uses the light colour only when one is set. If the chosen string
            // fails to parse, the theme's colorPrimary tints the drawable instead.
            val colorStr = if (AppManager.isLightTheme() && lightColor.isNotEmpty()) lightColor else color
            val parsedColor = colorStr.parseColor()
            return context.createTintedDrawable(R.drawable.rectangle_blank, parsedColor ?: context.getAttrColor(R.attr.colorPrimary))
        }

        fun shouldShow() : Boolean {
            if (dirty == DIRTY_UNKNOWN) {
                dirty = PrefUtils.getInt(getKey())
            }
            // Any stored value other than 0 hides the banner.
            return dirty == DIRTY_FALSE
        }

        companion object {
            private const val DIRTY_FALSE = 0
            private const val DIRTY_TRUE = 1
            private const val DIRTY_UNKNOWN = -1
        }

    }

}
