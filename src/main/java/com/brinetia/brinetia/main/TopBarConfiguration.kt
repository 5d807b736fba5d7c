/*
 * Decides which buttons the top bar shows, in what order, and what each one displays. Feature
 * flags pick one of three lists of type codes, and getButtonParams turns each code into icon,
 * colour, counts and drop-down layout from user, contest and loyalty data. Button width and bar
 * layout both follow from the chosen list's size: five entries when loyalty status is on, four
 * otherwise.
 */
package com.brinetia.brinetia.main

import android.content.Context
import com.brinetia.brinetia.R
import com.brinetia.brinetia.contests.Contest
import com.brinetia.brinetia.contests.ContestManager
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatusManager
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.userbadges.UserBadgeManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.ScreenUtils

object TopBarConfiguration {

    const val DAILY_PLAY : Int = 0
    const val CONTESTS : Int = 1
    const val BADGES : Int = 2
    const val UNITS : Int = 3
    const val GEMS : Int = 4
    const val LOYALTY_STATUS : Int = 5

    private const val DEFAULT_TOP_BAR_LENGTH = 4
    private const val LOYALTY_STATUS_TOP_BAR_LENGTH = 5

    /**
     * Rebuilt on every read, so a flag change shows on the next access. The loyalty_status flag
     * wins over loyalty_gems, and with neither flag the badges button takes the gems slot.
     */
    val configuration : List<Int>
        get() {
            return when {
                isLoyaltyStatusTopBar -> {
                    listOf(LOYALTY_STATUS, DAILY_PLAY, CONTESTS, GEMS, UNITS)
                }
                FeatureManager.checkEnabled("loyalty_gems") -> {
                    listOf(DAILY_PLAY, CONTESTS, GEMS, UNITS)
                }
                else -> {
                    listOf(DAILY_PLAY, BADGES, CONTESTS, UNITS)
                }
            }
        }

    /**
     * Any level string other than the three named ones falls back to the bronze icon.
     */
    fun getLoyaltyStatusImage(currentLevel: String): Int {
        return when(currentLevel) {
            "platinum" -> R.drawable.icon_loyalty_platinum_large_hex_lighttheme
            "gold" -> R.drawable.icon_loyalty_gold_large_hex_lighttheme
            "silver" -> R.drawable.icon_loyalty_silver_large_hex_lighttheme
            else -> R.drawable.icon_loyalty_bronze_large_hex_lighttheme
        }
    }

    /**
     * Returns null for a code outside the six constants above. With no relevant contest, both
     * contest counts are 0, and a negative completed-badge count is clamped up to 0.
     */
    fun getButtonParams(buttonType: Int, localUser: User): TopBarButtonParams? {
        return when(buttonType) {
            DAILY_PLAY -> TopBarButtonParams(R.drawable.icon_daily_play, R.attr.dailyPlayMainProgress, UserBadgeManager.getCurrentStreak(localUser), layoutId = R.layout.drop_down_daily_play)
            CONTESTS -> {
                val relevantContest: Contest? = ContestManager.getRelevantContest()
                TopBarButtonParams(R.drawable.icon_contests, R.attr.contestAccent, relevantContest?.completedCriteria ?: 0, relevantContest?.totalCriteria ?: 0, R.layout.drop_down_contests)
            }
            BADGES -> TopBarButtonParams(R.drawable.icon_badges, R.attr.badgeAccent, localUser.numCompleted.coerceAtLeast(0), layoutId = R.layout.drop_down_badges)
            UNITS -> TopBarButtonParams(R.drawable.icon_units, R.attr.unitOuter, localUser.credits, layoutId = R.layout.drop_down_ledger)
            GEMS -> TopBarButtonParams(R.drawable.icon_loyalty_gems, R.attr.loyaltyGemColor, localUser.gems, layoutId = R.layout.drop_down_gems_ledger)
            LOYALTY_STATUS -> {
                val loyaltyStatusImage: Int = getLoyaltyStatusImage(LoyaltyStatusManager.getCurrentLoyaltyStatusLevel(localUser))
                return TopBarButtonParams(loyaltyStatusImage, R.attr.loyaltyGemColor, loyaltyStatusImage, layoutId = R.layout.drop_down_loyalty_status)
            }
            else -> null
        }
    }

    /**
     * A five-button bar takes the screen width minus 60 converted by getPixels, but still divides
     * by four. For example, a 1080 px screen with 60 converted to 180 px gives (1080 - 180) / 4 =
     * 225 px, while a four-button bar gives 1080 / 4 = 270 px.
     */
    fun getButtonWidth(context: Context): Int {
        if (configuration.size >= LOYALTY_STATUS_TOP_BAR_LENGTH) {
            return (ScreenUtils.getScreenWidthPixels(context) - ScreenUtils.getPixels(context, 60)) / DEFAULT_TOP_BAR_LENGTH
        }

        return ScreenUtils.getScreenWidthPixels(context) / DEFAULT_TOP_BAR_LENGTH
    }

    val topBarLayout: Int
        get() {
            // Only the loyalty-status list has more than four entries.
            return if (configuration.size > DEFAULT_TOP_BAR_LENGTH) R.layout.top_bar_loyalty_status
            else R.layout.top_bar_four_buttons
        }

    /**
     * Read from the feature flag on each access, not cached.
     */
    val isLoyaltyStatusTopBar: Boolean
        get() {
            return FeatureManager.checkEnabled("loyalty_status")
        }
}
