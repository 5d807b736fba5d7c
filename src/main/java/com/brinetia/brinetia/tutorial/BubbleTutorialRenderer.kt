/*
 * Builds the text and tail position for tutorial speech bubbles that point at top-bar buttons.
 * getTopBarBubbleParams picks a message from the button type and a horizontal tail bias from the
 * button index, chosen independently of each other, and packs both into TopBarBubbleParams.
 * createBubbleMessage makes each message by bolding a name inside a sentence and then inserting an
 * icon. The isLoyalty flag is fixed at construction and switches both the bias table and whether
 * the type-4 message also carries loyalty text.
 */
package com.brinetia.brinetia.tutorial

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextUtils
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.ScreenUtils

class BubbleTutorialRenderer(
    val context: Context,
    private val isLoyalty: Boolean
) {

    companion object {
        /**
         * Centers of four equal quarters: 0.125, then steps of 0.25.
         */
        const val TOP_BAR_BUTTON_1_BIAS = 0.125f
        const val TOP_BAR_BUTTON_2_BIAS = 0.375f
        const val TOP_BAR_BUTTON_3_BIAS = 0.625f
        const val TOP_BAR_BUTTON_4_BIAS = 0.875f

        /**
         * These start near 0.286 and step by about 0.204 each.
         */
        const val LOYALTY_TOP_BAR_BUTTON_1_BIAS = 0.28584558f
        const val LOYALTY_TOP_BAR_BUTTON_2_BIAS = 0.4898897f
        const val LOYALTY_TOP_BAR_BUTTON_3_BIAS = 0.69393384f
        const val LOYALTY_TOP_BAR_BUTTON_4_BIAS = 0.89797795f

        /**
         * Icon size for types 0 to 3 before ScreenUtils.getPixels converts it; the gems and
         * loyalty icons use their own sizes.
         */
        private const val DRAWABLE_HEIGHT = 14f
        private const val DRAWABLE_WIDTH = 14f

        private const val GEMS_WIDTH = 18f
        private const val GEMS_HEIGHT = 15f

        private const val UNIT_HEX_WIDTH = 16f
        private const val UNIT_HEX_HEIGHT = 17f

    }

    /**
     * Inserts the bold name into the message first and then places the centered drawable into that
     * result, with width and height converted by ScreenUtils.getPixels.
     */
    private fun createBubbleMessage(
        @StringRes messageId: Int,
        @StringRes boldSentenceId: Int,
        @AttrRes @DrawableRes drawableResId: Int,
        drawableWidth: Float,
        drawableHeight: Float
    ): SpannableStringBuilder {
        val section1 = context.getString(messageId)
        val section2 = context.getString(boldSentenceId)
        val drawable = context.createDrawable(drawableResId)
        return StringHelper.insertCenteredDrawable(
            StringHelper.insertBoldString(context, section1, section2),
            drawable,
            ScreenUtils.getPixels(context, drawableWidth),
            ScreenUtils.getPixels(context, drawableHeight)
        )
    }

    /**
     * Indices 0 to 3 map to the four slots. Any other index falls back to 0.125, the non-loyalty
     * first-slot bias, even when isLoyalty is true.
     */
    private fun getTailPosition(buttonIndex: Int): Float {
        return when (buttonIndex) {
            0 -> if (isLoyalty) LOYALTY_TOP_BAR_BUTTON_1_BIAS else TOP_BAR_BUTTON_1_BIAS
            1 -> if (isLoyalty) LOYALTY_TOP_BAR_BUTTON_2_BIAS else TOP_BAR_BUTTON_2_BIAS
            2 -> if (isLoyalty) LOYALTY_TOP_BAR_BUTTON_3_BIAS else TOP_BAR_BUTTON_3_BIAS
            3 -> if (isLoyalty) LOYALTY_TOP_BAR_BUTTON_4_BIAS else TOP_BAR_BUTTON_4_BIAS
            else -> TOP_BAR_BUTTON_1_BIAS
        }
    }

    /**
     * Types 0 to 4 select daily play, contests, badges, units and gems by value, though the
     * branches are written out of order. Any other type gives an empty message but still gets a
     * tail position.
     */
    fun getTopBarBubbleParams(buttonType: Int, buttonIndex: Int): TopBarBubbleParams {
        val message = when (buttonType) {
            0 ->
                createBubbleMessage(
                    R.string.tutorial_top_daily_play_message,
                    R.string.tutorial_top_daily_play_name,
                    R.drawable.icon_daily_play,
                    DRAWABLE_WIDTH,
                    DRAWABLE_HEIGHT
                )
            2 ->
                createBubbleMessage(
                    R.string.tutorial_top_badges_message,
                    R.string.tutorial_top_badges_name,
                    R.drawable.icon_badges,
                    DRAWABLE_WIDTH,
                    DRAWABLE_HEIGHT
                )
            1 ->
                createBubbleMessage(
                    R.string.tutorial_top_contests_message,
                    R.string.tutorial_top_contests_name,
                    R.drawable.icon_contests,
                    DRAWABLE_WIDTH,
                    DRAWABLE_HEIGHT
                )
            3 ->
                createBubbleMessage(
                    R.string.tutorial_top_units_message,
                    R.string.tutorial_top_units_name,
                    R.drawable.icon_units,
                    DRAWABLE_WIDTH,
                    DRAWABLE_HEIGHT
                )
            4 ->
                if (!isLoyalty) {
                    createBubbleMessage(
                        R.string.tutorial_top_gems_message,
                        R.string.tutorial_top_gems_name,
                        R.drawable.icon_loyalty_gems,
                        GEMS_WIDTH,
                        GEMS_HEIGHT
                    )
                } else {
                    // For loyalty users, the gems text is followed directly by the loyalty text
                    // with the silver hex icon.
                    val gemsMessage = createBubbleMessage(
                        R.string.tutorial_top_gems_message,
                        R.string.tutorial_top_gems_name,
                        R.drawable.icon_loyalty_gems,
                        GEMS_WIDTH,
                        GEMS_HEIGHT
                    )

                    val loyaltyMessage = createBubbleMessage(
                        R.string.tutorial_top_loyalty_message,
                        R.string.tutorial_top_loyalty_name,
                        R.drawable.icon_loyalty_silver_hex_lighttheme,
                        UNIT_HEX_WIDTH,
                        UNIT_HEX_HEIGHT
                    )
                    // TextUtils.concat keeps the spans of both parts, and wrapping the result
                    // gives back the SpannableStringBuilder type the other branches return.
                    SpannableStringBuilder(
                        TextUtils.concat(
                            gemsMessage,
                            loyaltyMessage
                        )
                    )
                }
            else -> SpannableStringBuilder("")
        }
        val tailPosition = getTailPosition(buttonIndex)
        return TopBarBubbleParams(
            tailPosition = tailPosition,
            message = message
        )
    }
}
