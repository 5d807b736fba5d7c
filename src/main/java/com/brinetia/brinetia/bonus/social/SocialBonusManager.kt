/*
 * Rebuilds the four follow-us rows on every read of bonuses, in a fixed order. Each row pairs a
 * network's static strings and icon with its reward, its redeemed flag and its profile url.
 * Nothing is cached, so feature or user changes show up on the next read.
 */
package com.brinetia.brinetia.bonus.social

import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager

/**
 * The follow-us bonuses. The units each one pays come from the social_bonus feature (an int
 * param per type); which ones the user already redeemed comes from the local user's
 * socialBonuses, so every read reflects the last saved user.
 */
object SocialBonusManager {
    private const val SOCIAL_BONUS_FEATURE = "social_bonus"

    /**
     * type is the key into both the feature params and socialBonuses; the other fields are
     * resource ids.
     */
    private class Social(
        val type: String, val title: Int, val icon: Int, val action: Int, val url: Int
    )

    private val socials = listOf(
        Social("facebook", R.string.bonus_units_social_facebook, R.drawable.icon_ledger_facebook,
            R.string.bonus_units_social_ledger_like, R.string.facebook_url),
        Social("instagram", R.string.bonus_units_social_instant_grams, R.drawable.icon_ledger_instant_grams,
            R.string.bonus_units_social_ledger_follow, R.string.instagram_url),
        Social("twitter", R.string.bonus_units_social_twitter, R.drawable.icon_ledger_twitter,
            R.string.bonus_units_social_ledger_follow, R.string.twitter_url),
        Social("youtube", R.string.bonus_units_social_youtube, R.drawable.icon_ledger_youtube,
            R.string.bonus_units_social_ledger_subscribe, R.string.youtube_url)
    )

    val bonuses: List<SocialBonusItem>
        get() {
            /**
             * This is null without a local user, so every row then reads as not redeemed.
             */
            val redeemed = UserManager.localUser()?.socialBonuses
            /**
             * With no app context, every row's url is null.
             */
            val context = AppManager.getAppContext()
            return socials.map { social ->
                val reward = FeatureManager.getIntParam(SOCIAL_BONUS_FEATURE, social.type)
                // Both icons use the same drawable, and noGuest follows the reward: a reward of 50
                // gives noGuest true, a reward of 0 gives false.
                SocialBonusItem(
                    type = social.type,
                    background = R.drawable.reward_background_blank,
                    title = social.title,
                    greyIcon = social.icon,
                    icon = social.icon,
                    subtitle = R.string.bonus_units_social_subtitle,
                    action = social.action,
                    reward = reward,
                    redeemed = redeemed?.contains(social.type) == true,
                    url = context?.getString(social.url),
                    noGuest = reward > 0
                )
            }
        }
}
