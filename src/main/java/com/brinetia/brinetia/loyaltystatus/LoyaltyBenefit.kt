/*
 * Holds one loyalty benefit and turns its title and description templates into display text. Both
 * processors first replace a "::1" marker with a bonus string, which is the unit count when
 * bonusUnits is positive and otherwise the multiplier inserted into x_string. The description then
 * goes through StringInterpolator, and text wrapped in ";;" becomes an accent-colored clickable
 * span that logs an analytics event and opens LoyaltyGamesActivity. The title swaps a unit-hex or
 * gem placeholder for a centered drawable icon.
 */
package com.brinetia.brinetia.loyaltystatus

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.utils.ScreenUtils
import java.util.regex.Pattern

data class LoyaltyBenefit(
    val tier: String,
    val kind: String,
    val title: String,
    val desc: String,
    val emoji: String,
    val multiplier: Double,
    val bonusUnits: Int,
) {
    companion object {
        const val UNIT_MULTIPLIER = "unitmult"
        const val AVATAR_FRAME = "frame"
        const val UNIT_HEX_PLACEHOLDER = "~:HEX:~"
        /**
         * Icon sizes are passed through ScreenUtils.getPixels before use; GEM_DEFAULT_HEIGHT is
         * never read, because the title code always uses UNIT_HEX_DEFAULT_HEIGHT.
         */
        const val UNIT_HEX_DEFAULT_WIDTH = 13
        const val UNIT_HEX_DEFAULT_HEIGHT = 15
        const val GEM_BASIC = "gembasic"
        const val GEM_MULTIPLIER = "gemmult"
        const val CONTEST_BONUS_UNITS = "contestbonus"
        const val GEMS_ICON_PLACEHOLDER = "~:GEM:~"
        const val GEM_DEFAULT_WIDTH = 18
        const val GEM_DEFAULT_HEIGHT = 15

        /**
         * Marks both ends of the description text that becomes clickable.
         */
        const val HIGHLIGHT_VALUE = ";;"
    }

    // private methods

    private fun getBonusString(context: Context): String {
        // For example, bonusUnits 0 with multiplier 1.5 gives "1.5" inserted into x_string, and
        // bonusUnits 50 gives "50".
        return if (bonusUnits > 0) {
            bonusUnits.toString()
        } else {
            StringHelper.insertString(
                context.getString(R.string.x_string), multiplier.toString()
            )
        }
    }

    // public methods

    fun getProcessedDesc(context: Context): CharSequence {
        // The bonus string is computed only when the "::1" marker is present.
        var replaced: CharSequence = if (desc.contains("::1")) {
            StringHelper.insertString(desc, getBonusString(context))
        } else {
            desc
        }

        replaced = StringInterpolator.interpolateString(context, replaced.toString())

        // The group is greedy, so with "a;;b;;c;;d;;" it captures "b;;c;;d" from the first to the
        // last marker, and only one span is ever made.
        val pattern = Pattern.compile("${HIGHLIGHT_VALUE}(.*)${HIGHLIGHT_VALUE}")
        val matcher = pattern.matcher(replaced)
        if (matcher.find()) {
            val inner = matcher.group(1)
            // The marked text is swapped back to the "::1" placeholder, and the captured text is
            // passed separately to the helper.
            val toReplace = "${HIGHLIGHT_VALUE}${inner}${HIGHLIGHT_VALUE}"

            return StringHelper.insertColoredStringIntoSpannableString(
                context,
                replaced.toString().replace(toReplace, "::1"),
                inner as String,
                object : ClickableSpan() {
                    override fun onClick(view: View) {
                        // Log w/ Analytics
                        val params = Bundle()
                        params.putBoolean("FROM_BENEFITS", true)
                        Analytics.logEvent("LOYALTY_GAMES_LAUNCHED", params)

                        // Display games
                        val intent = Intent(context, LoyaltyGamesActivity::class.java)
                        context.startActivity(intent)
                        (context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
                    }

                    // Keeps the link text without an underline.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                    }
                },
                R.attr.colorAccentAction,
                true,
                '1'
            )
        }

        // Without a highlight, the interpolated text is returned plain.
        return replaced
    }

    // todo: handle other kinds of benefit titles
    fun getProcessedTitle(context: Context): CharSequence {
        // text used immediately before modification
        val text = if (title.contains("::1")) {
            StringHelper.insertString(title, getBonusString(context))
        } else {
            title
        }

        // Unit hex icon first, then gem icon if no unit placeholder was found
        var replaced = text.replace(UNIT_HEX_PLACEHOLDER, " ")
        // The unit icon is tried first. If the text is unchanged, the gem icon and width are used
        // instead.
        var drawableRes = R.drawable.icon_units
        var width = UNIT_HEX_DEFAULT_WIDTH
        if (replaced == text) {
            replaced = text.replace(GEMS_ICON_PLACEHOLDER, " ")
            drawableRes = R.drawable.icon_loyalty_gems
            width = GEM_DEFAULT_WIDTH
        }
        // If neither placeholder occurs, the text is returned without an icon.
        if (replaced == text) {
            return text
        }
        // Both icons use height 15, so a gem title is drawn at 18 by 15.
        val height = UNIT_HEX_DEFAULT_HEIGHT
        return StringHelper.insertCenteredDrawable(
            replaced,
            context.createDrawable(drawableRes),
            ScreenUtils.getPixels(context, width),
            ScreenUtils.getPixels(context, height)
        )
    }
}
