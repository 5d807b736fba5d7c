/*
 * Models the rows of the units ledger. A base class holds the fetch and display timestamps, the
 * type and the amount, and one nested subclass per entry kind adds that kind's own fields.
 * getUnitTransaction reads the entry's type string and picks the subclass. The protected JSON
 * constructor fills the shared fields first, then the subclass's property initializers read their
 * own keys from the same object. DateItem and FinalTransactionItem are built in code with a fetch
 * time of 0, so checksOut is false for both. The date strings are formatted again from the display
 * time on every read.
 */
package com.brinetia.brinetia.ledger

import com.brinetia.common.pagination.PaginatedItem
import com.brinetia.common.stringutils.JSONParser
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One row of the units ledger (GET ledger → ledger[]). The reply's shape is set out in
 * /work/coord/ledger.md: every entry has type, ts (ms, the paging cursor), optional display_ts
 * (ms, defaults to ts) and amount, plus the fields of its kind. Loader rows and date headers carry
 * a fetch time of 0.
 */
open class UnitTransaction(
    val timeStampForFetch: Long,
    val timeStampForDisplay: Long = timeStampForFetch,
    val type: String = "",
    val amount: Int = 0
) : PaginatedItem() {

    /**
     * display_ts falls back to the parsed ts, and ts falls back to 0. For example, {ts: 1000}
     * gives 1000 for both times, and an entry with neither key gets 0 and fails checksOut.
     */
    protected constructor(json: JSONObject) : this(
        JSONParser.parseJSONLong(json, "ts", 0L),
        JSONParser.parseJSONLong(json, "display_ts", JSONParser.parseJSONLong(json, "ts", 0L)),
        JSONParser.parseJSONString(json, "type"),
        JSONParser.parseJSONInteger(json, "amount")
    )

    /**
     * "MMMM d, yyyy" in the default locale, the form DateHolder turns into Today or Yesterday.
     */
    val date: String
        get() = format("MMMM d, yyyy")
    /**
     * Clock time in 12-hour form with an AM/PM marker, e.g. 3:05 PM.
     */
    val time: String
        get() = format("h:mm a")
    /**
     * Abbreviated month and day, e.g. Mar 4 in an English locale.
     */
    val shortDate: String
        get() = format("MMM d")

    /**
     * Builds a new SimpleDateFormat on each call, in the device's default locale and time zone. It
     * uses the display time, so a row can show a moment other than its paging cursor.
     */
    private fun format(pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timeStampForDisplay))

    /**
     * A row without a time can be neither placed in the list nor used as the next page's cursor.
     */
    open fun checksOut(): Boolean = timeStampForFetch > 0

    /**
     * A date header row: its fetch time of 0 keeps it from being used as a cursor, and its display
     * time alone sets the heading.
     */
    class DateItem(timeStampForDisplay: Long) : UnitTransaction(0L, timeStampForDisplay)

    /**
     * The end-of-list row; both timestamps are 0 and the type is empty.
     */
    class FinalTransactionItem : UnitTransaction(0L)

    class PlayerLevelUpTransaction(json: JSONObject) : UnitTransaction(json) {
        /**
         * Runs after the superclass constructor has set the shared fields, and reads the same JSON
         * object through the companion helper.
         */
        val playerLevels: List<Number> = levels(json)
    }

    class GameLevelUpTransaction(json: JSONObject) : UnitTransaction(json) {
        val image: String = JSONParser.parseJSONString(json, "img")
        val isCampaign: Boolean = JSONParser.parseJSONBoolean(json, "camp")
        val title: String = JSONParser.parseJSONString(json, "title")
        val gameLevels: List<Number> = levels(json)
        /**
         * GameLevelUpTransaction, BadgeTransaction and DailyPlayTransaction each declare their own
         * base_amount, bonus_units and tier fields. They share no parent other than
         * UnitTransaction.
         */
        val baseAmount: Int = JSONParser.parseJSONInteger(json, "base_amount")
        val bonusUnits: Int = JSONParser.parseJSONInteger(json, "bonus_units")
        val tier: String = JSONParser.parseJSONString(json, "tier")
    }

    class PromoTransaction(json: JSONObject) : UnitTransaction(json) {
        val code: String = JSONParser.parseJSONString(json, "code")
    }

    class InvitingFriendTransaction(json: JSONObject) : UnitTransaction(json) {
        val levelType: String = JSONParser.parseJSONString(json, "level_type")
        val name: String = JSONParser.parseJSONString(json, "name")
        val level: Int = JSONParser.parseJSONInteger(json, "level")
    }

    class GettingInvitedTransaction(json: JSONObject) : UnitTransaction(json) {
        val name: String = JSONParser.parseJSONString(json, "name")
    }

    /**
     * This kind, like the other bodyless kinds, adds no fields. It exists only as a distinct class
     * that getUnitTransaction can return.
     */
    class ContestEntryTransaction(json: JSONObject) : UnitTransaction(json)

    class ContestWinnerTransaction(json: JSONObject) : UnitTransaction(json)

    class WelcomeBonusTransaction(json: JSONObject) : UnitTransaction(json)

    class RewardTransaction(json: JSONObject) : UnitTransaction(json) {
        /**
         * col and lcol are stored as the raw strings from the reply; nothing here parses them as
         * colors.
         */
        val color: String = JSONParser.parseJSONString(json, "col")
        val lightColor: String = JSONParser.parseJSONString(json, "lcol")
        val image: String = JSONParser.parseJSONString(json, "img")
        /** 1 redeemed, 2 not approved, anything else pending. */
        val rewardState: Int = JSONParser.parseJSONInteger(json, "state")
        val title: String = JSONParser.parseJSONString(json, "title")
        val description: String = JSONParser.parseJSONString(json, "desc")
    }

    class BadgeTransaction(json: JSONObject) : UnitTransaction(json) {
        val image: String = JSONParser.parseJSONString(json, "img")
        val badgeTitle: String = JSONParser.parseJSONString(json, "badge_title")
        val gameTitle: String = JSONParser.parseJSONString(json, "game_title")
        val baseAmount: Int = JSONParser.parseJSONInteger(json, "base_amount")
        val bonusUnits: Int = JSONParser.parseJSONInteger(json, "bonus_units")
        val tier: String = JSONParser.parseJSONString(json, "tier")
    }

    class SocialMediaBonusTransaction(json: JSONObject) : UnitTransaction(json) {
        /** facebook, instagram, twitter or youtube. */
        val socialType: String = JSONParser.parseJSONString(json, "social")
    }

    class DailyPlayTransaction(json: JSONObject) : UnitTransaction(json) {
        val streak: Int = JSONParser.parseJSONInteger(json, "streak")
        val baseAmount: Int = JSONParser.parseJSONInteger(json, "base_amount")
        val bonusUnits: Int = JSONParser.parseJSONInteger(json, "bonus_units")
        val tier: String = JSONParser.parseJSONString(json, "tier")
    }

    class DailyPlayRestoreTransaction(json: JSONObject) : UnitTransaction(json) {
        val streak: Int = JSONParser.parseJSONInteger(json, "streak")
    }

    class LoyaltyUnitsTransaction(json: JSONObject) : UnitTransaction(json) {
        /**
         * spent is read as a Double, while every other numeric field in these rows is an Int.
         */
        val spent: Double = JSONParser.parseJSONDouble(json, "spent")
        val gameTitle: String = JSONParser.parseJSONString(json, "game_title")
    }

    class NewsletterBonusTransaction(json: JSONObject) : UnitTransaction(json)

    class LoyaltyContestBonusTransaction(json: JSONObject) : UnitTransaction(json) {
        val tier: String = JSONParser.parseJSONString(json, "tier")
    }

    class ApologyTransaction(json: JSONObject) : UnitTransaction(json)

    class RefundTransaction(json: JSONObject) : UnitTransaction(json) {
        val image: String = JSONParser.parseJSONString(json, "img")
        val title: String = JSONParser.parseJSONString(json, "title")
    }

    class OrderDelayBonusTransaction(json: JSONObject) : UnitTransaction(json)

    class CustomTransaction(json: JSONObject) : UnitTransaction(json) {
        val customTitle: String = JSONParser.parseJSONString(json, "title")
        val customMessage: String = JSONParser.parseJSONString(json, "message")
    }

    companion object {
        /**
         * Turns the entry's levels array into a list of numbers; only the two level-up kinds use
         * it.
         */
        private fun levels(json: JSONObject): List<Number> =
            JSONParser.convertJSONArrayToIntArray(JSONParser.parseJSONArray(json, "levels"))

        /**
         * Builds the row kind named by the entry's type; null for a missing entry or an unknown
         * type.
         */
        fun getUnitTransaction(json: JSONObject?): UnitTransaction? {
            // A null entry returns before any key is read.
            json ?: return null
            // The type string is matched exactly. A missing or unlisted type yields null rather
            // than a base UnitTransaction, so callers must skip null rows. For example,
            // "daily_play" builds a DailyPlayTransaction, while "Daily_play" returns null.
            return when (JSONParser.parseJSONString(json, "type")) {
                "pl_up" -> PlayerLevelUpTransaction(json)
                "gl_up" -> GameLevelUpTransaction(json)
                "promo" -> PromoTransaction(json)
                "inviting" -> InvitingFriendTransaction(json)
                "invited" -> GettingInvitedTransaction(json)
                "contest_entry" -> ContestEntryTransaction(json)
                "contest_winner" -> ContestWinnerTransaction(json)
                "welcome" -> WelcomeBonusTransaction(json)
                "reward" -> RewardTransaction(json)
                "badge" -> BadgeTransaction(json)
                "social" -> SocialMediaBonusTransaction(json)
                "daily_play" -> DailyPlayTransaction(json)
                "daily_play_restore" -> DailyPlayRestoreTransaction(json)
                "loyalty_units" -> LoyaltyUnitsTransaction(json)
                "newsletter" -> NewsletterBonusTransaction(json)
                "loyalty_contest_bonus" -> LoyaltyContestBonusTransaction(json)
                "apology" -> ApologyTransaction(json)
                "refund" -> RefundTransaction(json)
                "order_delay" -> OrderDelayBonusTransaction(json)
                "custom" -> CustomTransaction(json)
                else -> null
            }
        }
    }
}
