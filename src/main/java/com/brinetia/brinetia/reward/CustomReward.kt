/*
 * Builds a reward from one JSON object: the shared fields come from the parent JSON constructor,
 * and this class reads its own fields and two nested dialog models from the same object. The
 * display methods look for literal marker strings in the title, button, description and
 * confirmation text. They either turn a marker into an inline icon or use it to filter the text.
 * Every method except the description filter needs a Context to build drawables and pixel sizes.
 */
package com.brinetia.brinetia.reward

import android.content.Context
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.ScreenUtils
import org.json.JSONObject
import java.io.Serializable
import java.util.Locale

class CustomReward(jsonReward: JSONObject) : Reward(jsonReward), Serializable {
    companion object {
        /**
         * The markers are matched as literal text with contains, replace or split, so server
         * strings must hold them exactly as written here.
         */
        private const val LOYALTY_STATUS_INDICATOR = "~:LS:~"
        private const val GEM_PLACEHOLDER = "~:GEM:~"
        private const val UNIT_HEX_PLACEHOLDER = "~:HEX:~"

        /**
         * The icon sizes are passed through ScreenUtils.getPixels before use, and the confirmation
         * dialog reuses the same width and height pairs.
         */
        private const val UNIT_HEX_WIDTH = 13
        private const val UNIT_HEX_HEIGHT = 14

        private const val GEMS_WIDTH = 20
        private const val GEMS_HEIGHT = 16
    }

    val subtitle: String

    val button: String

    val confirmationDialog: RewardConfirmationDialog

    val thankYouDialog: RewardThankYouDialog

    val shareMessage: String

    val avatarId: String

    val units: Int


    /**
     * The parent constructor has already run at this point, so title, desc, listPrice and usesGems
     * are filled before any display method reads them.
     */
    init {
        subtitle = JSONParser.parseJSONString(jsonReward, "reward_sub_title")
        button = JSONParser.parseJSONString(jsonReward, "reward_button")
        shareMessage = JSONParser.parseJSONString(jsonReward, "share_message")
        avatarId = JSONParser.parseJSONString(jsonReward, "avatar_id")
        units = JSONParser.parseJSONInteger(jsonReward, "units")

        // Both nested dialogs read their own keys from the same JSON object as the reward.
        confirmationDialog = RewardConfirmationDialog(jsonReward)
        thankYouDialog = RewardThankYouDialog(jsonReward)
    }

    fun getProcessedTitle(context: Context): CharSequence {
        // Only the first branch returns styled text; a title without the marker comes back
        // unchanged as a plain String.
        return if (title.contains(UNIT_HEX_PLACEHOLDER)) {
            val drawable = context.createDrawable(R.drawable.icon_units_white_border)
            // Every marker becomes a single space before StringHelper.insertCenteredDrawable
            // places the unit icon.
            val replacedTitle = title.replace(UNIT_HEX_PLACEHOLDER, " ")
            StringHelper.insertCenteredDrawable(
                replacedTitle, drawable,
                ScreenUtils.getPixels(context, UNIT_HEX_WIDTH),
                ScreenUtils.getPixels(context, UNIT_HEX_HEIGHT)
            )

        } else {
            title
        }
    }

    fun getButtonText(context: Context): CharSequence {
        return if (button.contains(GEM_PLACEHOLDER)) {
            // The price comes from listPrice, which the parent class parsed from "list_price".
            val drawable = context.createDrawable(R.attr.icon_loyalty_gems_primary_border)
            val text = StringHelper.insertString(
                button.replace(GEM_PLACEHOLDER, " "),
                listPrice.toString()
            )
            StringHelper.insertCenteredDrawable(
                text, drawable,
                ScreenUtils.getPixels(context, GEMS_WIDTH),
                ScreenUtils.getPixels(context, GEMS_HEIGHT)
            )
        } else {
            button
        }
    }

    // The description may hold up to three parts separated by the loyalty status marker;
    // the middle part is only shown when loyalty status is enabled.
    fun getDescForDisplay(loyaltyStatusEnabled: Boolean): String {
        return if (!desc.contains(LOYALTY_STATUS_INDICATOR)) {
            desc
        } else {
            // For example, "A~:LS:~B~:LS:~C" splits into three parts, giving "A C" when disabled
            // and "A B C" when enabled; "A~:LS:~B" gives "A" or "A B". With four or more parts,
            // only the first one or two parts are used.
            val displayArray = desc.split(LOYALTY_STATUS_INDICATOR)
            StringBuilder().apply {
                if (!loyaltyStatusEnabled) {
                    if (displayArray.size == 3) {
                        append(displayArray[0]).append(' ').append(displayArray[2])
                    } else {
                        append(displayArray[0])
                    }
                } else {
                    if (displayArray.size == 3) {
                        append(displayArray[0]).append(' ').append(displayArray[1])
                            .append(' ').append(displayArray[2])
                    } else {
                        append(displayArray[0]).append(' ').append(displayArray[1])
                    }
                }
            }.toString()
        }
    }

    /**
     * This override ignores the context and the parent's avatar and kind rules, and always shows
     * the uppercased "reward_sub_title".
     */
    override fun getSubtitleForDisplay(context: Context) =
        subtitle.uppercase(Locale.getDefault())

    /**
     * A zero or negative unit count makes this false even when the reward uses gems.
     */
    val isUnitsReward: Boolean
        get() = usesGems && units > 0

    class RewardConfirmationDialog(jsonReward: JSONObject) : Serializable {
        val title: String

        val description: String

        init {
            title = JSONParser.parseJSONString(jsonReward, "confirm_title")
            description = JSONParser.parseJSONString(jsonReward, "confirm_description")
        }

        /**
         * The cost is inserted first, then the unit icon and the gem icon are placed into the
         * result.
         */
        fun getDescriptionForUnitsReward(context: Context, cost: Int): CharSequence {
            val description =
                StringHelper.insertString(this.description, cost.toString())

            // These four lists are read together by index: index 0 pairs the unit icon and its
            // size with UNIT_HEX_PLACEHOLDER, and index 1 pairs the gem icon with GEM_PLACEHOLDER.
            // Keep their order and length in step.
            val drawableList = listOf(
                context.createDrawable(R.drawable.icon_units),
                context.createDrawable(R.drawable.icon_loyalty_gems)
            )
            val widthList = listOf(
                ScreenUtils.getPixels(context, UNIT_HEX_WIDTH),
                ScreenUtils.getPixels(context, GEMS_WIDTH),
            )
            val heightList = listOf(
                ScreenUtils.getPixels(context, UNIT_HEX_HEIGHT),
                ScreenUtils.getPixels(context, GEMS_HEIGHT),
            )
            val stringToReplaceList = listOf(
                UNIT_HEX_PLACEHOLDER,
                GEM_PLACEHOLDER
            )

            return StringHelper.insertCenteredDrawables(
                description,
                drawableList,
                widthList,
                heightList,
                stringToReplaceList
            )
        }
    }

    class RewardThankYouDialog(jsonReward: JSONObject) : Serializable {
        val title: String

        val description: String

        val button: String

        val subtitle: String

        val image: String

        init {
            title = JSONParser.parseJSONString(jsonReward, "thankyou_title")
            subtitle = JSONParser.parseJSONString(jsonReward, "thankyou_sub_title")
            description = JSONParser.parseJSONString(jsonReward, "thankyou_description")
            button = JSONParser.parseJSONString(jsonReward, "thankyou_button")
            image = JSONParser.parseJSONImageString(jsonReward, "thankyou_image")
        }
    }
}
