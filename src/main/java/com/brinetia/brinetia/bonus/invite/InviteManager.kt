package com.brinetia.brinetia.bonus.invite

import android.content.Context
import com.brinetia.brinetia.R
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.FeatureManager

/**
 * Invite rules from the features. "invite" gives the units an inviter earns per friend
 * (inviter_units). "holiday_invite_special" is a limited-time promotion: it runs from its start to
 * its end param (ms), pays its units param per friend, shows a mixlist card at the location
 * offset (when set), and prompts with a bottom sheet once at the level param and then up to
 * max_prompts times in all.
 */
object InviteManager {
    private const val INVITE_FEATURE = "invite"
    private const val PROMPTS_KEY = "invite_special_prompts"
    private const val DEFAULT_MAX_PROMPTS = 2

    private val special get() = FeatureManager.getFeature(FeatureManager.HOLIDAY_INVITE_SPECIAL)

    fun isInviteSpecialEnabled(): Boolean {
        val now = System.currentTimeMillis()
        return special.enabled && now >= special.getLongParam("start") && now < getInviteSpecialEnd()
    }

    val isInviteSpecialCardEnabled: Boolean
        get() = isInviteSpecialEnabled() && getInviteSpecialLocation() >= 0

    /**
     * Offset from the end of the mixlist where the promotion card goes; -1 when there is none.
     */
    fun getInviteSpecialLocation(): Int = special.getIntParam("location", -1)

    fun getInviteSpecialEnd(): Long = special.getLongParam("end", Long.MAX_VALUE)

    fun getInviteSpecialUnits(): Int = special.getIntParam("units")

    fun shouldShowFirstPrompt(level: Int): Boolean =
        isInviteSpecialEnabled() && getPrompts() == 0 && level >= special.getIntParam("level", 1)

    fun shouldShowSecondPrompt(): Boolean =
        isInviteSpecialEnabled() && getPrompts() in 1 until special.getIntParam("max_prompts", DEFAULT_MAX_PROMPTS)

    fun incrementPrompts() {
        PrefUtils.saveToPrefs(PROMPTS_KEY, (getPrompts() + 1).toString())
    }

    private fun getPrompts(): Int = PrefUtils.getInt(PROMPTS_KEY)

    fun getBaseInviterUnits(): Int = FeatureManager.getIntParam(INVITE_FEATURE, "inviter_units")

    /**
     * How invites work, with the units earned per friend (the special's while it runs).
     */
    fun getInviteExplanation(context: Context): CharSequence = StringHelper.insertString(
        context.getString(R.string.invite_explanation),
        (if (isInviteSpecialEnabled()) getInviteSpecialUnits() else getBaseInviterUnits()).toString()
    )
}
