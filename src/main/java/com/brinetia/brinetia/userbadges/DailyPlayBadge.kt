/*
 * Builds a daily play badge from a badge JSON object plus a parameters object. Played time and
 * streaks come from the inherited progressStatus; the goal, economy type and reward list come from
 * the parameters. The text properties format those times as minutes and seconds, and getReward
 * maps a streak to a reward list entry.
 */
package com.brinetia.brinetia.userbadges

import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.badges.Badge
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

class DailyPlayBadge : Badge {

    var timePlayed: Int = 0
    var goalTimePlayed = 0;
    var currentStreak: Int = 0
    var maxStreak: Int = 0
    var economyType: String = ""
    var lastUpdated: Long = 0L
    var noDiscoverWeekly: Boolean = false
    private var rewardList: List<Int> = emptyList()

    override fun getGoal(): Int
        = goalTimePlayed

    override fun getProgress(): Int
        = timePlayed

    val timeLeftText: String
        get() {
            // Times are treated as milliseconds and cut to whole seconds; e.g. 125500 ms left
            // gives sec 125, minutes 2, sec 5, shown as 2:05.
            var sec = (goal - timePlayed) / 1000
            val minutes = sec / 60
            sec -= minutes * 60
            return if (sec <= 9) {
                "$minutes:0$sec"
            } else {
                "$minutes:$sec"
            }
        }

    val timePlayedText: String
        get() {
            var sec = timePlayed / 1000
            val minutes = sec / 60
            sec -= minutes * 60
            return if (sec <= 9) {
                "$minutes:0$sec"
            } else
                "$minutes:$sec"
        }

    val timePerDayText: String
        get() = "${goal / 1000 / 60}"

    constructor(jsonBadge: JSONObject, dailyPlayParams: JSONObject)
            : super(jsonBadge) {
        this.timePlayed = JSONParser.parseJSONInteger(this.progressStatus, "t_played")
        this.goalTimePlayed = JSONParser.parseJSONInteger(dailyPlayParams, "tpd")
        this.currentStreak = JSONParser.parseJSONInteger(this.progressStatus, "dir")
        this.maxStreak = JSONParser.parseJSONInteger(this.progressStatus, "maxStreak")
        this.economyType = JSONParser.parseJSONString(dailyPlayParams, "type")
        this.lastUpdated = JSONParser.parseJSONLong(jsonBadge, "lastUpdated", 0L)
        this.noDiscoverWeekly = JSONParser.parseJSONInteger(dailyPlayParams, "no_dw") == 1
        this.rewardList = JSONParser.convertJSONArrayToIntArray(
            JSONParser.parseJSONArray(
                dailyPlayParams, "reward"
            )
        )
    }

    /**
     * Returns a ratio, not a percent: 30000 of 60000 gives 0.5.
     */
    override fun getPercentageComplete(): Float
        = this.timePlayed.toFloat() / this.goalTimePlayed.toFloat()

    fun getReward(streak: Int): Int {
        return if (this.economyType == WEEKLY) {
            // Weekly economy only rewards on the last day of each completed week
            val num: Int = streak + 1
            var rewardWeek = 0
            // num is the streak counted from one. A reward is paid only when num is a positive
            // multiple of 7, at week index num/7-1, capped to the last entry; e.g. streak 13 gives
            // week index 1, while streak 12 gives 0.
            if (num / 7 > 0 && num % 7 == 0) {
                rewardWeek = this.rewardList[min(this.rewardList.size - 1, num / 7 - 1)]
            }
            rewardWeek
        } else {
            // Negative streaks read entry 0, and streaks past the end read the last entry; e.g.
            // streak 10 with five rewards returns the fifth.
            this.rewardList[min(this.rewardList.size - 1, max(streak, 0))]
        }
    }

    /**
     * Uses exact equality, so a played time above the goal is not complete.
     */
    val isComplete: Boolean
        get() = this.timePlayed == this.goalTimePlayed

    companion object {
        const val DAILY = "daily"
        const val WEEKLY = "weekly"
    }
}
