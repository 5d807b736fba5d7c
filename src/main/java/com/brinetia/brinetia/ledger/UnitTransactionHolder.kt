/*
 * Binds one ledger row to a UnitTransaction inside a RecyclerView list. onBind is the entry point:
 * it first fills the time and amount text and resets the views whose state varies between row
 * types (alpha, pictures, image background, bonus section). It then dispatches on the transaction
 * subtype to a private onBind method, which sets the image, the three indicator icons, the title
 * and the message. Badge, daily play and game level up rows also call setUpBonusUnitsSection,
 * which replaces the amount text and shows the bonus row. Because the reset runs before dispatch,
 * whatever a per-type method changes stays in place for that bind only.
 */
package com.brinetia.brinetia.ledger

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.createTintedDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.extensions.parseColor
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.utils.ScreenUtils
import java.text.NumberFormat

/**
 * Holder for one ledger row. short is fixed at construction and makes onBind show shortDate
 * instead of time. onBind, from TransactionHolder, is the only non-private method, and every other
 * method is reached only through its dispatch.
 */
class UnitTransactionHolder(view: View, val short: Boolean) : RecyclerView.ViewHolder(view), TransactionHolder{

    companion object {
        /**
         * Token searched for in reward titles; onBindReward replaces it with an inline units icon.
         */
        private const val UNIT_HEX_PLACEHOLDER = "~:HEX:~"
        /**
         * Height and width passed through ScreenUtils.getPixels to size the inline units icon that
         * replaces UNIT_HEX_PLACEHOLDER.
         */
        private const val UNIT_HEX_HEIGHT = 15
        private const val UNIT_HEX_WIDTH = 14
        /**
         * Alpha applied to the amount and units logo for reward and contest entry rows. onBind
         * sets both back to 1.0 on every bind so a recycled row does not stay dimmed.
         */
        private const val REWARD_DIM = 0.4f
    }

    /**
     * Views are looked up once per holder and reused across binds. onBind does not reset
     * lightning, check, exclamation, title or message, so each per-type method sets all of them
     * itself.
     */
    private val image: ImageView = view.findViewById(R.id.image)
    private val smallImage: ImageView = view.findViewById(R.id.small_image)
    private val title: TextView = view.findViewById(R.id.title)
    private val time: TextView = view.findViewById(R.id.time)
    private val message: TextView = view.findViewById(R.id.message)
    private val amount: TextView = view.findViewById(R.id.amount)
    private val lightning: ImageView = view.findViewById(R.id.lightning_boost)
    private val check: ImageView = view.findViewById(R.id.check)
    private val exclamation: ImageView = view.findViewById(R.id.exclamation)
    private val unitLogo: ImageView = view.findViewById(R.id.brinetia_logo)
    /**
     * Hidden by onBind on every bind; only setUpBonusUnitsSection makes it visible, and only when
     * the bonus is above zero.
     */
    private val bonusUnitsSection: ConstraintLayout = view.findViewById(R.id.unit_ledger_bonus_units_holder)
    private val bonusUnitsView: TextView = view.findViewById(R.id.unit_ledger_bonus_units_amount)
    private val bonusTier: ImageView = view.findViewById(R.id.unit_ledger_bonus_units_tier_hex)

    /**
     * Uses the same icon and message as onBindOrderDelayBonus; only the title string differs.
     */
    private fun onBindApology() {
        image.setImageDrawable(itemView.context.createDrawable(R.attr.icon_heart_present))
        lightning.visibility = GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        title.text = itemView.context.getString(R.string.account_reactivated)
        message.setText(R.string.sorry_for_inconvenience)
    }

    private fun onBindBadge(transaction: UnitTransaction.BadgeTransaction) {
        // Remote image plus a rounded background. onBind clears the background on each bind, so
        // only badge rows keep it.
        ImageHelper.displayImageFromUrl(transaction.image, image)
        image.setBackgroundResource(R.drawable.background_black_very_round)

        lightning.visibility = GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        title.text = transaction.badgeTitle
        message.text = transaction.gameTitle

        // May overwrite the amount text that onBind set, showing baseAmount instead when
        // bonusUnits is above zero.
        setUpBonusUnitsSection(transaction.baseAmount, transaction.bonusUnits, transaction.tier)
    }

    /**
     * Dims the amount and logo like reward rows. Nothing from the transaction is read, so the row
     * is fixed apart from the time and amount set in onBind.
     */
    private fun onBindContestEntry() {
        amount.alpha = REWARD_DIM
        unitLogo.alpha = REWARD_DIM

        image.setImageResource(R.drawable.ledger_contest_entry)

        lightning.visibility = GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        title.text = itemView.context.getString(R.string.entry_fee)
        message.text = itemView.context.getString(R.string.ledger_contest_entry_subtitle)
    }

    /**
     * Fixed picture and strings; no transaction fields are read.
     */
    private fun onBindContestWinner() {
        image.setImageResource(R.drawable.ledger_contest_winner)

        lightning.visibility = GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        title.text = itemView.context.getString(R.string.contest_congratulations_subtitle)
        message.text = itemView.context.getString(R.string.ledger_contest_won_subtitle)
    }

    /**
     * Title and message are copied straight from the transaction; only the gift icon is fixed.
     */
    private fun onBindCustom(transaction: UnitTransaction.CustomTransaction) {
        image.setImageDrawable(itemView.context.createDrawable(R.drawable.icon_gift))
        lightning.visibility = GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        title.text = transaction.customTitle
        message.text = transaction.customMessage
    }

    private fun onBindDailyPlay(transaction: UnitTransaction.DailyPlayTransaction) {
        image.setImageResource(R.drawable.ledger_daily_play)

        lightning.visibility = GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        title.text = itemView.context.getString(R.string.daily_play_title)

        // Only a streak of exactly 1 picks the one-day string. Any other value, including 0, goes
        // to daily_play_message; for example, streak 5 inserts "5" into that string.
        if(transaction.streak == 1) {
            message.text = StringHelper.insertString(itemView.context.getString(R.string.daily_play_message_one_day), transaction.streak.toString())
        } else {
            message.text = StringHelper.insertString(itemView.context.getString(R.string.daily_play_message), transaction.streak.toString())
        }

        setUpBonusUnitsSection(transaction.baseAmount, transaction.bonusUnits, transaction.tier)
    }

    private fun onBindDailyPlayRestore(transaction: UnitTransaction.DailyPlayRestoreTransaction) {
        image.setImageResource(R.drawable.ledger_daily_play_restore)

        lightning.visibility = GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        title.text = itemView.context.getString(R.string.daily_play_restore_title)
        // Unlike onBindDailyPlay, there is no separate string for a streak of 1.
        message.text = StringHelper.insertString(itemView.context.getString(R.string.daily_play_restore_message), transaction.streak.toString())
    }

    private fun onBindGameLevelUp(transaction: UnitTransaction.GameLevelUpTransaction) {
        ImageHelper.displayImageFromUrl(transaction.image, image)

        // The lightning icon appears only for campaign level ups; every other row type hides it.
        lightning.visibility = if(transaction.isCampaign) VISIBLE else GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        title.text = transaction.title

        // The branch depends on the list size. One level uses reached_game_level, several use
        // reached_game_levels with a joined list, and an empty list leaves the message blank.
        message.text = when {
            transaction.gameLevels.size == 1 -> {
                StringHelper.insertString(StringInterpolator.getString(itemView.context, R.string.reached_game_level), transaction.gameLevels[0].toInt().toString())
            }
            transaction.gameLevels.size > 1 -> {
                // Element 0 seeds the string without a comma, so the loop starts at 1. Levels
                // whose toInt values are 3, 4 and 5 become "3, 4, 5".
                var string = transaction.gameLevels[0].toInt().toString()
                for(i in 1..transaction.gameLevels.lastIndex) {
                    string += ", ${transaction.gameLevels[i].toInt()}"
                }

                StringHelper.insertString(StringInterpolator.getString(itemView.context, R.string.reached_game_levels), string)
            }
            else -> {
                ""
            }
        }

        setUpBonusUnitsSection(transaction.baseAmount, transaction.bonusUnits, transaction.tier)
    }

    private fun onBindGettingInvited(transaction: UnitTransaction.GettingInvitedTransaction) {
        image.setImageResource(R.drawable.ledger_getting_invited)

        lightning.visibility = GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        title.text = itemView.context.getString(R.string.invited_title)
        // The name from the transaction is inserted into the invited message.
        message.text = StringHelper.insertString(itemView.context.getString(R.string.invited_message), transaction.name)
    }

    private fun onBindInvitingFriend(transaction: UnitTransaction.InvitingFriendTransaction) {
        image.setImageResource(R.drawable.ledger_inviting_friend)

        lightning.visibility = GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        // Only the exact value "game" selects the game wording; any other levelType, including a
        // different case, uses the general message.
        val string = if(transaction.levelType == "game") {
            R.string.invite_friend_message_game
        } else {
            R.string.invite_friend_message
        }

        title.text = itemView.context.getString(R.string.invite_friend_title)
        // The name and the level go to insertStrings as a list, with the name first.
        message.text = StringHelper.insertStrings(StringInterpolator.getString(itemView.context, string), listOf(transaction.name, transaction.level.toString()))
    }

    private fun onBindLoyaltyContestBonus(transaction: UnitTransaction.LoyaltyContestBonusTransaction) {
        // Only the exact tier "platinum" gets the platinum icon; every other tier, including
        // unknown ones, gets the gold icon.
        image.setImageDrawable(itemView.context.createDrawable(when(transaction.tier) {
            "platinum" -> R.attr.icon_loyalty_contest_bonus_platinum
            else -> R.attr.icon_loyalty_contest_bonus_gold
        }))

        lightning.visibility = GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        title.text = itemView.context.getString(R.string.loyalty_contest_bonus_title)
        message.setText(R.string.loyalty_contest_bonus_desc)
    }

    private fun onBindLoyaltyUnits(transaction: UnitTransaction.LoyaltyUnitsTransaction) {
        image.setImageResource(R.drawable.ledger_loyalty_units)

        lightning.visibility = GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        title.text = itemView.context.getString(R.string.loyalty_units_title)
        // Formatted with the default locale's currency format; for example, 12.5 in a US locale
        // becomes "$12.50". The money string and gameTitle are then passed to insertStrings, in
        // that order.
        val money = NumberFormat.getCurrencyInstance().format(transaction.spent)
        message.text = StringHelper.insertStrings(itemView.context.getString(R.string.loyalty_units_ledger_message), listOf(money, transaction.gameTitle))
    }

    private fun onBindNewsletterBonus() {
        image.setImageResource(R.drawable.ledger_newsletter)

        lightning.visibility = GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        title.text = itemView.context.getString(R.string.newsletter_ledger_title)
        message.setText(R.string.newsletter_ledger_message)
    }

    private fun onBindOrderDelayBonus() {
        // Uses the same icon and message as onBindApology; only the title differs.
        image.setImageDrawable(itemView.context.createDrawable(R.attr.icon_heart_present))

        lightning.visibility = GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        title.text = itemView.context.getString(R.string.order_delay_title)
        message.setText(R.string.sorry_for_inconvenience)
    }

    private fun onBindPlayerLevelUp(transaction: UnitTransaction.PlayerLevelUpTransaction) {
        image.setImageResource(R.drawable.ledger_player_level_up)

        lightning.visibility = GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        title.text = itemView.context.getString(R.string.level_up_title)

        // Same size-based choice and comma joining as in onBindGameLevelUp, but it uses
        // context.getString and does not set up the bonus section.
        message.text = when {
            transaction.playerLevels.size == 1 -> {
                StringHelper.insertString(itemView.context.getString(R.string.reached_player_level), transaction.playerLevels[0].toInt().toString())
            }
            transaction.playerLevels.size > 1 -> {
                var string = transaction.playerLevels[0].toInt().toString()
                for(i in 1..transaction.playerLevels.lastIndex) {
                    string += ", ${transaction.playerLevels[i].toInt()}"
                }

                StringHelper.insertString(itemView.context.getString(R.string.reached_player_levels), string)
            }
            else -> {
                ""
            }
        }
    }

    private fun onBindPromo(transaction: UnitTransaction.PromoTransaction) {
        image.setImageResource(R.drawable.ledger_promo)

        lightning.visibility = GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        title.text = itemView.context.getString(R.string.mistcode_title)
        // The message shows the code carried by the transaction.
        message.text = transaction.code
    }

    private fun onBindRefund(transaction: UnitTransaction.RefundTransaction) {
        ImageHelper.displayImageFromUrl(transaction.image, image)

        lightning.visibility = GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        title.text = itemView.context.getString(R.string.purchase_refund_ledger_title)
        // The fixed refund title goes in title, and the transaction's own title goes in message.
        message.text = transaction.title
    }

    private fun onBindReward(transaction: UnitTransaction.RewardTransaction) {
        val length = transaction.color.length
        // When a color is given, the remote image goes into smallImage, placed over a blank
        // background tinted with that color in image. With an empty color, the remote image goes
        // straight into image.
        if(length > 0) {
            ImageHelper.displayImageFromUrl(transaction.image, smallImage)

            // lightColor is used only under the light theme and only when it is non-empty. If
            // parseColor returns null, the theme's colorPrimary is used as the tint.
            val color = if(AppManager.isLightTheme() && transaction.lightColor.isNotEmpty()){
                transaction.lightColor
            } else {
                transaction.color
            }
            image.setImageDrawable(itemView.context.createTintedDrawable(
                R.drawable.reward_background_blank,
                color.parseColor() ?: itemView.context.getAttrColor(R.attr.colorPrimary)))
        } else {
            ImageHelper.displayImageFromUrl(transaction.image, image)
        }

        amount.alpha = REWARD_DIM
        unitLogo.alpha = REWARD_DIM

        lightning.visibility = GONE
        // rewardState 1 shows the check and 2 shows the exclamation; any other value shows
        // neither.
        check.visibility = if(transaction.rewardState == 1) VISIBLE else GONE
        exclamation.visibility = if(transaction.rewardState == 2) VISIBLE else GONE

        val context = itemView.context

        // Swap the placeholder for an inline units icon
        title.text = if(transaction.title.contains(UNIT_HEX_PLACEHOLDER)) {
            // Each placeholder becomes one space before insertCenteredDrawable adds the units
            // icon, and trim(' ') then strips leading and trailing spaces from the result.
            val string = transaction.title.replace(UNIT_HEX_PLACEHOLDER, " ")
            StringHelper.insertCenteredDrawable(
                string,
                context.createDrawable(R.drawable.icon_units),
                ScreenUtils.getPixels(context, UNIT_HEX_WIDTH),
                ScreenUtils.getPixels(context, UNIT_HEX_HEIGHT)).trim(' ')
        } else {
            transaction.title
        }

        message.text =
            if(transaction.description.isNotEmpty() && transaction.rewardState != 2) {
                transaction.description
            } else {
                when (transaction.rewardState) {
                    1 -> itemView.context.getString(R.string.reward_redeemed)
                    2 -> itemView.context.getString(R.string.reward_not_approved)
                    else -> itemView.context.getString(R.string.reward_pending)
                }
            }
    }

    private fun onBindSocialMediaBonus(transaction: UnitTransaction.SocialMediaBonusTransaction) {
        // This welcome image stays only if socialType is unknown; known types replace it in
        // setUpSocial.
        image.setImageResource(R.drawable.ledger_welcome_bonus)

        lightning.visibility = GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        // The destructured names shadow the image, title and message fields. The else branch
        // therefore uses this to reach the views, blanks the title and message, and returns,
        // keeping the welcome image.
        val(image, title, message) = when(transaction.socialType) {
            "facebook" -> SocialData(R.drawable.icon_ledger_facebook, R.string.bonus_units_social_facebook, R.string.bonus_units_social_ledger_like)
            "instagram" -> SocialData(R.drawable.icon_ledger_instant_grams, R.string.bonus_units_social_instant_grams, R.string.bonus_units_social_ledger_follow)
            "twitter" -> SocialData(R.drawable.icon_ledger_twitter, R.string.bonus_units_social_twitter, R.string.bonus_units_social_ledger_follow)
            "youtube" -> SocialData(R.drawable.icon_ledger_youtube, R.string.bonus_units_social_youtube, R.string.bonus_units_social_ledger_subscribe)
            else -> {
                this.title.text = ""
                this.message.text = ""
                return
            }
        }

        // Passes resource ids, not text; setUpSocial resolves them.
        setUpSocial(image, title, message)
    }

    private fun onBindWelcomeBonus() {
        image.setImageResource(R.drawable.ledger_welcome_bonus)

        lightning.visibility = GONE
        check.visibility = GONE
        exclamation.visibility = GONE

        title.text = itemView.context.getString(R.string.welcome_title)
        message.text = itemView.context.getString(R.string.welcome_message)
    }

    /**
     * Does nothing when bonusUnits is 0 or less, so the amount text from onBind stays and the
     * section stays hidden. With base 50 and bonus 10, amount shows plus_number with "50", the
     * bonus view shows plus_number with "10", and the tier picks the hex: "platinum", "gold" or
     * silver for anything else.
     */
    private fun setUpBonusUnitsSection(baseUnits: Int, bonusUnits: Int, tier: String) {
        if(bonusUnits > 0) {
            // A negative base is printed as is, with no plus template.
            amount.text = if(baseUnits >= 0) {
                StringHelper.insertString(itemView.context.getString(R.string.plus_number), baseUnits.toString())
            } else {
                baseUnits.toString()
            }

            bonusUnitsSection.visibility = VISIBLE
            bonusUnitsView.text = StringHelper.insertString(itemView.context.getString(R.string.plus_number), bonusUnits.toString())

            bonusTier.setImageDrawable(
                when(tier) {
                    "platinum" -> itemView.context.createDrawable(R.attr.icon_loyalty_platinum_hex)
                    "gold" -> itemView.context.createDrawable(R.attr.icon_loyalty_gold_hex)
                    else -> itemView.context.createDrawable(R.attr.icon_loyalty_silver_hex)
                }
            )
        }
    }

    private fun setUpSocial(@DrawableRes imageId: Int, @StringRes titleId: Int, @StringRes messageId: Int) {
        // The titleId string fills the shared social title template, and the messageId string
        // fills the shared message template. The image is set even if context is null.
        itemView.context?.let {context ->
            title.text = StringHelper.insertString(context.getString(R.string.bonus_units_social_ledger_title), context.getString(titleId))
            message.text = StringHelper.insertString(context.getString(R.string.bonus_units_social_ledger_message), context.getString(messageId))
        }
        image.setImageResource(imageId)
    }

    override fun onBind(transaction: UnitTransaction?) {
        // A null transaction gives an empty time and builds the amount from 0.
        time.text = if (short) {
            transaction?.shortDate ?: ""
        } else {
            transaction?.time ?: ""
        }
        // Zero or positive amounts go through plus_number; negative ones are printed as is. For
        // example, 30 inserts "30" into plus_number, while -30 shows "-30".
        amount.text = if ((transaction?.amount ?: 0) >= 0) {
            StringHelper.insertString(itemView.context.getString(R.string.plus_number), (transaction?.amount ?: 0).toString())
        } else {
            (transaction?.amount ?: 0).toString()
        }

        // Reset before dispatch because reward and contest entry rows dim these views, and the
        // holder is reused for other rows.
        amount.alpha = 1.0f
        unitLogo.alpha = 1.0f

        // Clears the background and both pictures so a recycled row does not keep the previous
        // row's images. Only badge rows set a background, and only reward rows fill smallImage.
        image.background = null
        image.setImageDrawable(null)
        smallImage.setImageDrawable(null)
        // Hidden here; setUpBonusUnitsSection shows it again when a bonus applies.
        bonusUnitsSection.visibility = GONE

        // Each listed subtype maps to one method. For null or an unlisted subtype nothing matches,
        // so the title, message and indicator icons keep their previous values.
        when (transaction) {
            is UnitTransaction.PlayerLevelUpTransaction -> onBindPlayerLevelUp(transaction)
            is UnitTransaction.GameLevelUpTransaction -> onBindGameLevelUp(transaction)
            is UnitTransaction.PromoTransaction -> onBindPromo(transaction)
            is UnitTransaction.InvitingFriendTransaction -> onBindInvitingFriend(transaction)
            is UnitTransaction.GettingInvitedTransaction -> onBindGettingInvited(transaction)
            is UnitTransaction.ContestEntryTransaction -> onBindContestEntry()
            is UnitTransaction.ContestWinnerTransaction -> onBindContestWinner()
            is UnitTransaction.WelcomeBonusTransaction -> onBindWelcomeBonus()
            is UnitTransaction.RewardTransaction -> onBindReward(transaction)
            is UnitTransaction.BadgeTransaction -> onBindBadge(transaction)
            is UnitTransaction.SocialMediaBonusTransaction -> onBindSocialMediaBonus(transaction)
            is UnitTransaction.DailyPlayTransaction -> onBindDailyPlay(transaction)
            is UnitTransaction.DailyPlayRestoreTransaction -> onBindDailyPlayRestore(transaction)
            is UnitTransaction.LoyaltyUnitsTransaction -> onBindLoyaltyUnits(transaction)
            is UnitTransaction.NewsletterBonusTransaction -> onBindNewsletterBonus()
            is UnitTransaction.LoyaltyContestBonusTransaction -> onBindLoyaltyContestBonus(transaction)
            is UnitTransaction.ApologyTransaction -> onBindApology()
            is UnitTransaction.RefundTransaction -> onBindRefund(transaction)
            is UnitTransaction.OrderDelayBonusTransaction -> onBindOrderDelayBonus()
            is UnitTransaction.CustomTransaction -> onBindCustom(transaction)
        }
    }

    /**
     * Holds three resource ids: an image, a title and a message. The data class component
     * functions allow the destructuring in onBindSocialMediaBonus.
     */
    private data class SocialData(val image: Int, val title: Int, val message: Int)
}
