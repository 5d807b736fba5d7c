/*
 * Chooses how a game's reward information is shown and reads the matching text from the
 * reward_rate feature parameters. Implementers supply the four render methods. showRewardRate
 * calls exactly one of them, based on the game's campaign and the feature flag.
 */
package com.brinetia.brinetia.game

import com.brinetia.brinetia.campaigns.Campaign
import com.brinetia.brinetia.utils.FeatureManager
import kotlin.math.max
import kotlin.math.min

interface RewardRateDisplay {
    fun renderUnitMultiplier(game: Game)
    fun renderRewardRate(game: Game)
    fun renderBoost(game: Game, campaign: Campaign)
    fun renderBoostAndRewardRate(game: Game, campaign: Campaign)

    fun showRewardRate(game: Game) {
        val campaign = game.campaign
        val isRewardRateEnabled = FeatureManager.checkEnabled("reward_rate")
        // A valid campaign picks a boost rendering, and the reward rate is added only when the
        // feature is on. Without a valid campaign, the flag chooses between the reward rate and
        // the unit multiplier.
        when {
            campaign != null && campaign.isValid() && isRewardRateEnabled -> renderBoostAndRewardRate(game, campaign)
            campaign != null && campaign.isValid() -> renderBoost(game, campaign)
            isRewardRateEnabled -> renderRewardRate(game)
            else -> renderUnitMultiplier(game)
        }
    }

    companion object {
        fun getUmRewardRate(game: Game): String {

            // Clamp unit multipliers to the supported range.
            val umRounded = min(4.5, max(0.5, game.unitMultiplier))
            // The key uses Double.toString, so a multiplier of 6.0 clamps to 4.5 and reads
            // reward_rate_4.5, while 1.0 reads reward_rate_1.0.
            val key = "reward_rate_${umRounded.toString()}"

            return FeatureManager.getStringParam("reward_rate", key)
        }

        val rewardRateTerm: String
            get() {
                return FeatureManager.getStringParam("reward_rate", "reward_rate_term")
            }

        val boostedRewardRate: String
            get() {
                return FeatureManager.getStringParam("reward_rate", "reward_rate_boost")

            }
    }
}
