/*
 * Turns one SearchGame into what a result row shows: visibilities, texts, margin, click listener
 * and countdown timer. Most outputs depend on getDisplayMode, which ranks a pending delayed unlock
 * above a GXP lock above the default. Whether a campaign is present is checked separately. No
 * state is cached, so every call reads the item's current fields again. The timer methods start a
 * CountDownTimer whose finish callback hands the item back to onBind so the caller can redraw the
 * row.
 */
package com.brinetia.brinetia.game.search.models

import android.content.Context
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.campaigns.Campaign
import com.brinetia.brinetia.campaigns.CampaignManager
import com.brinetia.brinetia.game.RewardRateDisplay
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.stringutils.CountDownFactory
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.FeatureManager

class SearchGameViewModel(
    private val item: SearchGame,
    private val coloredTimer: Boolean
) {

    companion object {
        /**
         * Base for getMaxUnitMultiplier before any campaign adjustment.
         */
        private const val TOTAL_UNITS = 4.0
        private const val MODE_DELAYED_GAME = 2
        private const val MODE_GXP_LOCKED = 1
        private const val MODE_DEFAULT = 0
    }

    fun getArrowVisibility() = if (getDisplayMode() == MODE_DELAYED_GAME) View.GONE else View.VISIBLE

    fun getBoostedVisibility() = if (item.campaign != null) View.VISIBLE else View.GONE

    fun getBottomBoostedVisibility(): Int {
        // When the game is boosted but GXP-locked, the bottom boost badge is still hidden.
        if (item.campaign == null || getDisplayMode() == MODE_GXP_LOCKED) return View.GONE
        return View.VISIBLE
    }

    fun getCategoryAndRating(context: Context): String {
        var rating = item.rating
        // Rounds to one decimal with half-to-even rounding. For example, 4.26 becomes 42.6, then
        // 43.0, then 4.3, while 4.25 becomes 42.5, then 42.0, then 4.2.
        rating = Math.rint(rating * 10) / 10
        val array = listOf(item.category, rating.toString())
        return StringHelper.insertStrings(context.getString(R.string.game_category_and_rating), array)
    }

    fun getClickListener(context: Context): ((View) -> Unit)? {
        val listener = fun(view: View) {
            // Logs the analytics event with the outer context, records the detail view with the
            // clicked view's context, then opens the details screen.
            Analytics.logEvent("SEARCH_GAME_PRESSED", item.getGameBundle(), context)
            CommunicationManager.getInstance().incrementGameDetailsView(
                view.context,
                item.offerId,
                item.packageNumber,
                item.networkId,
                "search"
            )

            GameDetails.startActivity(context, item)
        }
        // Delayed games get null here, so the row gets no click handling.
        return if (isClickable()) listener else null
    }

    fun getComingSoonVisibility() = if (getDisplayMode() == MODE_DELAYED_GAME) View.VISIBLE else View.GONE

    // the margin depends on whether the game is boosted or the reward rate is shown
    fun getDynamicMargin(context: Context): Int {
        return context.resources.getDimensionPixelOffset(when {
            // A campaign takes precedence over the reward_rate feature.
            item.campaign != null -> R.dimen.search_game_cross_margin_boost
            FeatureManager.checkEnabled("reward_rate") -> R.dimen.search_game_cross_margin_reward_rate
            else -> R.dimen.search_game_cross_margin_default
        })
    }

    fun getInstalledVisibility(): Int {
        // this checks to see if the user hasn't played the game
        // the game will not show if the isInstall flag is false or if the gameLevel and GXP is 0
        val isPlayed = item.isInstall && (item.gxp > 0 || item.gameLevel > 1)

        // if isPlayed is true and it's not a game with the timers showing
        return if (isPlayed && !getTimerNeeded()) View.VISIBLE else View.GONE
    }

    fun getMaxUnitMultiplier(): Int {
        // Without a campaign this gives 4. With one, the adjusted value is truncated by toInt.
        return (item.campaign?.getAdjustedMultiplier(TOTAL_UNITS) ?: TOTAL_UNITS).toInt()
    }

    fun getRatingVisibility() = if (!getTimerNeeded()) View.VISIBLE else View.GONE

    fun getRewardRateTitle(): String {
        return if (item.campaign != null) "" else RewardRateDisplay.rewardRateTerm
    }

    /**
     * The returned timer has already been started. In the default mode without a campaign this
     * returns null.
     */
    fun getTimer(
        textView: TextView,
        onBind: ((SearchGame) -> Unit)
    ): CountDownTimer? = when (getDisplayMode()) {
        MODE_GXP_LOCKED -> getGXPTimer(textView, onBind)
        MODE_DELAYED_GAME -> getComingSoonTimer(textView, onBind)
        else -> item.campaign?.let { getBoostTimer(textView, it, onBind) }
    }

    /**
     * True for delayed or GXP-locked games and for any boosted game. The rating and installed
     * markers are hidden whenever this is true.
     */
    fun getTimerNeeded(): Boolean = getDisplayMode() != MODE_DEFAULT || item.campaign != null

    fun getUnboostedUnitsText(context: Context): String {
        val isRewardRate = FeatureManager.getFeature("reward_rate").enabled
        return if (isRewardRate) RewardRateDisplay.getUmRewardRate(item) else context.getString(R.string.units_lower)
    }

    fun getUnitMultiplier(): Double {
        // Without a campaign, the item's own multiplier is returned unchanged.
        return item.campaign?.getAdjustedMultiplier(item.unitMultiplier) ?: item.unitMultiplier
    }

    fun getUnitsText(context: Context): String {
        val feature = FeatureManager.getFeature("reward_rate")
        return when {
            // With reward_rate on, boosted games show the boosted rate instead of the per-game
            // rate.
            feature.enabled && item.campaign != null -> RewardRateDisplay.boostedRewardRate
            feature.enabled -> RewardRateDisplay.getUmRewardRate(item)
            else -> context.getString(R.string.units_lower)
        }
    }

    private fun getBoostTimer(
        textView: TextView,
        campaign: Campaign,
        onBind: (SearchGame) -> Unit
    ) = textView.context.let {
        // When it finishes, campaign games are cleaned up first and only then is the row rebound
        // through onBind.
        CountDownFactory.getEventTimer(
            it, textView, campaign.timeRemaining(), it.getString(R.string.ends_in_lower),
            true, coloredTimer, false,
            onFinish = {
                CampaignManager.cleanCampaignGames()
                onBind(item)
            }
        ).start()
    }

    private fun getComingSoonTimer(
        textView: TextView,
        onBind: (SearchGame) -> Unit
    ) = textView.context.let {
        CountDownFactory.getEventTimer(
            it, textView, item.timeUntilDelayedGameUnlocked, it.getString(R.string.delayed_game_arrives_in),
            true, coloredTimer, false,
            onFinish = { onBind(item) }
        ).start()
    }

    private fun getDisplayMode() = when {
        // The delayed check comes first. So a game with 5000 ms until its delayed unlock and 3000
        // ms until its GXP unlock counts as MODE_DELAYED_GAME.
        item.timeUntilDelayedGameUnlocked > 0L -> MODE_DELAYED_GAME
        item.timeUntilGXPUnlocked > 0L -> MODE_GXP_LOCKED
        else -> MODE_DEFAULT
    }

    private fun getGXPTimer(
        textView: TextView,
        onBind: ((SearchGame) -> Unit)
    ) = textView.context.let {
        CountDownFactory.getEventTimer(
            it, textView, item.timeUntilGXPUnlocked, it.getString(R.string.gxp_resumes_in_lower),
            true, coloredTimer, false,
            onFinish = { onBind(item) }
        ).start()
    }

    /**
     * Only delayed games are not clickable. GXP-locked and boosted games still open their details.
     */
    fun isClickable() = getDisplayMode() != MODE_DELAYED_GAME
}
