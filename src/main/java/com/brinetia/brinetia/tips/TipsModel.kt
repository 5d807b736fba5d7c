/*
 * Picks which install tip to show and tracks progress through the tips in preferences. Three
 * parallel lists (text resource ids, image URLs and tip ids) are built in one of two orders,
 * chosen by the "alternate_sorting" flag of the "install_tips" feature, and a single index picks
 * one entry from each list. getInstallTipData reads the stored index and hands it to getTipData.
 * incrementInstallTipIndex advances the stored index and wraps past the last tip back to the
 * first. Tip text is resolved through the "reward_rate" feature, interpolated, and returned in a
 * TipData together with the matching image URL and id.
 */
package com.brinetia.brinetia.tips

import android.content.Context
import com.brinetia.brinetia.R
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.utils.FeatureManager

object TipsModel {

    // preferences keys
    private const val INSTALL_CURRENT_TIP = "install_current_tip"

    /**
     * Wraps to zero after the last position: with 10 tips, curr 9 gives (9 + 1) % 10 = 0, and curr
     * 3 gives 4.
     */
    private fun calcNextTipIndex(curr: Int, totalSize: Int) = (curr + 1) % totalSize

    /**
     * Tip IDs for the tips
     */
    private fun getTipIds(context: Context): List<String> {
        return context.run {
            listOf(
                getString(R.string.install_tip_id_1_play),
                getString(R.string.install_tip_id_2_multiplier),
                getString(R.string.install_tip_id_3_gxp),
                getString(R.string.install_tip_id_4_wifi),
                getString(R.string.install_tip_id_5_install),
                getString(R.string.install_tip_id_6_streak),
                getString(R.string.install_tip_id_7_battery),
                getString(R.string.install_tip_id_8_permission),
                getString(R.string.install_tip_id_9_internet),
                getString(R.string.install_tip_id_10_update)
            )
        }
    }

    /**
     * Holds the same ids as getTipIds with the first two swapped, so index 0 is the multiplier tip
     * and index 1 the play tip; the order must match getTipImageUrlsAlt and getTipStringsAlt
     * position by position.
     */
    private fun getTipIdsAlt(context: Context): List<String> {
        return context.run {
            listOf(
                getString(R.string.install_tip_id_2_multiplier),
                getString(R.string.install_tip_id_1_play),
                getString(R.string.install_tip_id_3_gxp),
                getString(R.string.install_tip_id_4_wifi),
                getString(R.string.install_tip_id_5_install),
                getString(R.string.install_tip_id_6_streak),
                getString(R.string.install_tip_id_7_battery),
                getString(R.string.install_tip_id_8_permission),
                getString(R.string.install_tip_id_9_internet),
                getString(R.string.install_tip_id_10_update)
            )
        }
    }

    /**
     * Image URLs for the tips
     */
    private fun getTipImageUrls(context: Context): List<String> {
        return context.run {
            listOf(
                getString(R.string.install_tip_url_1_play),
                getString(R.string.install_tip_url_2_multiplier),
                getString(R.string.install_tip_url_3_gxp),
                getString(R.string.install_tip_url_4_wifi),
                getString(R.string.install_tip_url_5_install),
                getString(R.string.install_tip_url_6_streak),
                getString(R.string.install_tip_url_7_battery),
                getString(R.string.install_tip_url_8_permission),
                getString(R.string.install_tip_url_9_internet),
                getString(R.string.install_tip_url_10_update)
            )
        }
    }

    /**
     * Alternate order with the first two URLs swapped, kept in step with getTipIdsAlt so each
     * index still pairs an image with its own tip.
     */
    private fun getTipImageUrlsAlt(context: Context): List<String> {
        return context.run {
            listOf(
                getString(R.string.install_tip_url_2_multiplier),
                getString(R.string.install_tip_url_1_play),
                getString(R.string.install_tip_url_3_gxp),
                getString(R.string.install_tip_url_4_wifi),
                getString(R.string.install_tip_url_5_install),
                getString(R.string.install_tip_url_6_streak),
                getString(R.string.install_tip_url_7_battery),
                getString(R.string.install_tip_url_8_permission),
                getString(R.string.install_tip_url_9_internet),
                getString(R.string.install_tip_url_10_update)
            )
        }
    }

    /**
     * Tips as the string name identifiers
     */
    private fun getTipStringIds(context: Context): List<Int> {
        // Returns raw resource ids rather than resolved strings, because the text is resolved
        // later through the "reward_rate" feature in getTipData.
        return listOf(
            R.string.install_tip_1_play,
            R.string.install_tip_2_multiplier,
            R.string.install_tip_3_gxp,
            R.string.install_tip_4_wifi,
            R.string.install_tip_5_install,
            R.string.install_tip_6_streak,
            R.string.install_tip_7_battery,
            R.string.install_tip_8_permission,
            R.string.install_tip_9_internet,
            R.string.install_tip_10_update
        )
    }

    /**
     * Same swap of the first two entries as the other alternate lists.
     */
    private fun getTipStringsAlt(context: Context): List<Int> {
        return listOf(
            R.string.install_tip_2_multiplier,
            R.string.install_tip_1_play,
            R.string.install_tip_3_gxp,
            R.string.install_tip_4_wifi,
            R.string.install_tip_5_install,
            R.string.install_tip_6_streak,
            R.string.install_tip_7_battery,
            R.string.install_tip_8_permission,
            R.string.install_tip_9_internet,
            R.string.install_tip_10_update
        )
    }

    /**
     * Returns the current Tip to show, with its text interpolated
     */
    fun getInstallTipData(context: Context): TipData {
        // The stored value is a position, not a tip id, so which tip it names depends on the sort
        // order active when it is read.
        val tipIndex = PrefUtils.getInt(INSTALL_CURRENT_TIP)
        return getTipData(context, tipIndex)
    }

    /**
     * Returns the Tip at the given index, with its text interpolated
     */
    fun getTipData(context: Context, index: Int): TipData {
        // When the parameter is absent, the standard order is used.
        val hasAlternateSorting = FeatureManager.getFeature("install_tips")
            .getBooleanParam("alternate_sorting", false)

        val stringIds: List<Int>
        val imageUrls: List<String>
        val tipIds: List<String>

        // All three lists must come from the same branch; mixing orders would pair the multiplier
        // text with the play image at index 0.
        if (hasAlternateSorting) {
            stringIds = getTipStringsAlt(context)
            imageUrls = getTipImageUrlsAlt(context)
            tipIds = getTipIdsAlt(context)
        } else {
            stringIds = getTipStringIds(context)
            imageUrls = getTipImageUrls(context)
            tipIds = getTipIds(context)
        }

        // If a tip is added to one list but not the others, this throws here instead of returning
        // text, image and id from different tips.
        if (stringIds.size != imageUrls.size || imageUrls.size != tipIds.size) {
            throw RuntimeException("Tip strings and images and ids do not have equal length, respectively: ${stringIds.size}, ${imageUrls.size}, and ${tipIds.size}")
        }
        // The resource id is passed to the "reward_rate" feature's getStringById, which returns
        // the string that is then interpolated.
        val string = FeatureManager.getFeature("reward_rate").getStringById(context, stringIds[index])
        // Fills placeholders in the resolved text before it reaches the caller.
        val text = StringInterpolator.interpolateString(context, string)
        val imageUrl = imageUrls[index]
        val tipId = tipIds[index]
        return TipData(text, imageUrl, tipId)
    }

    /**
     * Increments the reference to the current tip
     */
    fun incrementInstallTipIndex(context: Context) {
        // the modulus is to loop back to the 1st tip after last tip is shown
        val nextTipIndex = calcNextTipIndex(PrefUtils.getInt(INSTALL_CURRENT_TIP), getTipStringIds(context).size)
        // The wrap bound comes from the standard list, which holds ten entries like the alternate
        // one, so the bound is the same under either order; the index is saved as a string.
        PrefUtils.saveToPrefs(INSTALL_CURRENT_TIP, nextTipIndex.toString())
    }

    /**
     * Holds the display text, image URL and tip id of one tip, all taken from the same index.
     */
    data class TipData(val text: String, val url: String, val id: String)
}
