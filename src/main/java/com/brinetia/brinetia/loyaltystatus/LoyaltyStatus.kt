package com.brinetia.brinetia.loyaltystatus

import android.content.Context
import android.os.Bundle
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.Translator
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import org.json.JSONObject

/**
 * Represents a user's current Loyalty Status, including current level, number
 * of gems, current benefits and how to attain the next status level.
 * All content is parsed from a server JSONObject.
 */
class LoyaltyStatus(responseData: JSONObject?) {

    companion object {
        const val BRONZE = "bronze"
        const val SILVER = "silver"
        const val GOLD = "gold"
        const val PLATINUM = "platinum"
        /**
         * Ordered from lowest to highest tier; getNextTier relies on this order.
         */
        val STATUS_TIERS = listOf(BRONZE, SILVER, GOLD, PLATINUM)

        /**
         * Any unrecognised status, including an empty one, is shown as Bronze.
         */
        fun parseStatusLevel(context: Context, status: String): String {
            return context.getString(when (status) {
                SILVER -> LoyaltyStatusLevel.SILVER
                GOLD -> LoyaltyStatusLevel.GOLD
                PLATINUM -> LoyaltyStatusLevel.PLATINUM
                else -> LoyaltyStatusLevel.BRONZE
            }.resId)
        }
    }

    var totalGemsEarned: Int = 0 // The total number of gems a user has earned this month
    var nextMonth: Boolean = false // If their current benefits and status are staying for next month.
    val currentStatus: String // Current status for THIS month
    val fallbackStatus: String // Their previous status should they fail to meet gems needed for current status

    private val gemsNeeded = HashMap<String, Int>() // Gems required for each status.
    private val benefitsMap =
        HashMap<String, List<LoyaltyBenefit>>() // List of benefits for each status.

    /**
     * Uses the first "unitmult" benefit of the current tier, or 1.0 when there is none.
     */
    private fun getBonusUnitMultiplier() =
        benefitsMap[currentStatus]?.firstOrNull { it.kind == "unitmult" }?.multiplier ?: 1.0


    init {
        val statusJsonObject = JSONParser.parseJSONObject(responseData, "status")
        val loyaltyStatusParamsJsonObject =
            JSONParser.parseJSONObject(responseData, "loyaltyStatusParams")
        val loyaltyBenefitsJsonObject = JSONParser.parseJSONObject(responseData, "loyaltyBenefits")

        nextMonth = JSONParser.parseJSONBoolean(responseData, "lsNextMonth")

        // BRONZE is passed as the fallback when no level is sent.
        currentStatus = JSONParser.parseJSONString(responseData, "lsLevel", BRONZE)
        fallbackStatus = JSONParser.parseJSONString(responseData, "lsFallbackLevel", BRONZE)
        totalGemsEarned = JSONParser.parseJSONInteger(statusJsonObject, "gems")

        val tierJsonObject = JSONParser.parseJSONObject(loyaltyStatusParamsJsonObject, "tiers")
        // Bronze gets no entry, so the gem counts for bronze resolve to 0.
        gemsNeeded[SILVER] = JSONParser.parseJSONInteger(tierJsonObject, SILVER)
        gemsNeeded[GOLD] = JSONParser.parseJSONInteger(tierJsonObject, GOLD)
        gemsNeeded[PLATINUM] = JSONParser.parseJSONInteger(tierJsonObject, PLATINUM)

        parseBenefits(loyaltyBenefitsJsonObject)
    }

    // Parse all the benefits and what status they are for.
    private fun parseBenefits(benefitsByTierJsonObject: JSONObject?) {
        // Cleared first so each tier holds only the benefits from this parse.
        benefitsMap.clear()
        val tiers = JSONParser.convertJSONArrayToStringArray(benefitsByTierJsonObject?.names())

        tiers.forEach {
            val benefitsForTierObject = JSONParser.parseJSONObject(benefitsByTierJsonObject, it)
            val benefitIds = JSONParser.convertJSONArrayToStringArray(benefitsForTierObject.names())

            val benefits = mutableListOf<LoyaltyBenefit>()
            benefitIds.forEach { benefitId ->
                val benefitJsonObject = JSONParser.parseJSONObject(benefitsForTierObject, benefitId)
                val title = JSONParser.parseJSONString(benefitJsonObject, "title")
                val desc = JSONParser.parseJSONString(benefitJsonObject, "desc")

                // Bonus unit multiplier: check this value, then gold multiplier
                val bonusUnitMult = JSONParser.parseJSONDouble(benefitJsonObject, "um")
                val goldUnitMult = JSONParser.parseJSONDouble(benefitJsonObject, "gm")
                // "um" takes precedence; a zero "um" falls back to "gm". For example, um 0.0 and
                // gm 1.5 give 1.5. If both are zero, the multiplier is 0.0.
                val multiplier = if (bonusUnitMult == 0.0) goldUnitMult else bonusUnitMult
                val emoji = JSONParser.parseJSONString(benefitJsonObject, "emoji")
                val bonusUnits = JSONParser.parseJSONInteger(benefitJsonObject, "bonus")

                val benefit = LoyaltyBenefit(
                        tier = it,
                        kind = benefitId,
                        title = title,
                        desc = desc,
                        emoji = emoji,
                        multiplier = multiplier,
                        bonusUnits = bonusUnits,
                )

                benefits.add(benefit)
            }
            // A tier with no benefit ids still maps to an empty list.
            benefitsMap[it] = benefits
        }
    }

    // Get the end date of the current month, e.g. May 31
    // If next month, will return end of NEXT month, e.g. June 30
    fun getEndOfLoyaltyStatus(): String {
        return if (nextMonth) {
            getEndOfNextMonth()
        } else {
            getEndOfMonth()
        }
    }

    // Get the end date of the next month, e.g. June 30
    fun getEndOfNextMonth(full: Boolean = false): String {
        val calendar = Calendar.getInstance().apply {
            // Calendar.add clamps the day before the month end is set. For example, Jan 31 plus
            // one month gives Feb 28 or 29.
            add(Calendar.MONTH, 1)
        }
        return getEndOfMonth(calendar, full)
    }

    // Get the end date of the current month, e.g. May 31
    fun getEndOfMonth(full: Boolean = false): String {
        val calendar = Calendar.getInstance()
        return getEndOfMonth(calendar, full)
    }

    private fun getEndOfMonth(calendar: Calendar, full: Boolean): String {
        val dateFormat = if(full) "MMMM d, yyyy" else "MMMM d"
        val endOfMonthString = SimpleDateFormat(dateFormat, Locale.getDefault()).run {
            calendar.also {
                // getActualMaximum covers 28 to 31 days and leap years; this changes the calendar
                // passed in.
                it[Calendar.DAY_OF_MONTH] = it.getActualMaximum(Calendar.DAY_OF_MONTH)
            }.time.let(::format)
        }
        // The language check uses Translator, but the formatter uses the default locale.
        return if(Translator.getLanguage() == "ko" && full){
            // Korean has special formatting, e.g. 2019년 6월 30일
            val dateFormatKo =
                SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
            dateFormatKo.format(calendar.time)
        } else endOfMonthString
    }

    // Gets the number of gems needed to KEEP this month's status, regardless if next month's status
    // is being kept or undetermined.
    fun getGemsRequiredToKeep(): Int {
        // Returns 0 for bronze or any status without an entry.
        return gemsNeeded[currentStatus] ?: 0
    }

    fun getCurrentStatusLocalized(context: Context): String {
        return parseStatusLevel(context, currentStatus)
    }

    private fun getNextTier(): String {
        // If the current status is platinum, get next tier will also return platinum.
        return STATUS_TIERS[(STATUS_TIERS.indexOfFirst { status ->
            status == currentStatus
        } + 1).coerceAtMost(STATUS_TIERS.size - 1)]
    }

    fun getNextTierLocalized(context: Context): String {
        return parseStatusLevel(context, getNextTier())
    }

    fun getGemsRequiredForNextTier(): Int {
        return getGemsRequired(getNextTier())
    }

    fun getGemsUntilNextTier(): Int {
        // Clamped at 0 once the target is passed. For example, 500 needed and 620 earned gives 0.
        return (getGemsRequiredForNextTier() - totalGemsEarned).coerceAtLeast(0)
    }

    fun getGemsRequired(level: String): Int {
        return gemsNeeded[level] ?: 0
    }

    fun getGemsRequiredUntilKeep(): Int {
        // Same clamping as getGemsUntilNextTier, but measured against the current status.
        return (getGemsRequiredToKeep() - totalGemsEarned).coerceAtLeast(0)
    }

    /**
     * Create a bundle for analytics
     */
    fun createBundle(): Bundle {
        return Bundle().apply {
            putString("CURRENT_STATUS", currentStatus)
            putInt("CURRENT_LOYALTY_GEMS", totalGemsEarned)
            putBoolean("ALSO_FOR_NEXT_MONTH", nextMonth)
            putInt("GEMS_UNTIL_NEXT_TIER", getGemsUntilNextTier())
        }
    }

    fun getContestBonusUnits(): Int {
        // Returns 0 when the current tier has no "contestbonus" benefit.
        return benefitsMap[currentStatus]?.firstOrNull { it.kind == "contestbonus" }?.bonusUnits ?: 0
    }

    fun getBonusUnitMultiplierWithX(context: Context): String {
        // Double.toString keeps the decimal, so 2.0 shows as "2.0".
        return StringHelper.insertString(context.getString(R.string.x_string),
            getBonusUnitMultiplier().toString())
    }

    fun getBenefits(statusLevel: String): List<LoyaltyBenefit> {
        return benefitsMap[statusLevel] ?: listOf()
    }

    fun getBenefitsForCurrentStatus(): List<LoyaltyBenefit> {
        return getBenefits(currentStatus)
    }
}
