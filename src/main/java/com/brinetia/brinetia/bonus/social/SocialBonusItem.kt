package com.brinetia.brinetia.bonus.social

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.brinetia.brinetia.R
import com.brinetia.brinetia.stringutils.StringHelper

/**
 * One follow-us row of the bonus page. type is what PUT bonus/social sends as social (facebook,
 * instagram, twitter or youtube); reward is the units paid once, 0 for none.
 */
class SocialBonusItem(
    val type: String,
    @DrawableRes val background: Int,
    @StringRes val title: Int,
    @DrawableRes val greyIcon: Int,
    @DrawableRes val icon: Int,
    @StringRes val subtitle: Int,
    @StringRes private val action: Int,
    val reward: Int,
    val redeemed: Boolean,
    val url: String?,
    val noGuest: Boolean
) {
    fun getDialogTitle(context: Context): CharSequence =
        StringHelper.insertString(context.getString(R.string.bonus_units_social_ledger_title), context.getString(title))

    /**
     * Names the action (like, follow, subscribe) and, when there is one, the reward.
     */
    fun getDialogBody(context: Context): CharSequence = if (reward > 0) {
        StringHelper.insertStrings(
            context.getString(R.string.bonus_units_social_dialog_body),
            listOf(context.getString(action), reward.toString())
        )
    } else {
        StringHelper.insertString(context.getString(R.string.bonus_units_social_dialog_body_no_reward), context.getString(action))
    }
}
