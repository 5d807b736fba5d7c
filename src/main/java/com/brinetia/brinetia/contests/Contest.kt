/*
 * Builds one contest from a server JSON object and works out the contest's phase and the local
 * user's standing each time they are read. It uses the stored timestamps, the join flag and up to
 * six optional criteria slots. The constructor parses the fields and sends each criteria entry to
 * its typed slot through setCriteria. The criteria list, the counts and the states are then
 * rebuilt from those slots and the current clock on every read. Because the time-based getters
 * read System.currentTimeMillis(), the same instance can report a different state later even
 * though its fields have not changed.
 */
package com.brinetia.brinetia.contests

import android.os.Bundle
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.user.UserManager
import org.json.JSONObject

class Contest(data: JSONObject) {

    /**
     * Integer codes returned by userState and contestState; ContestActivity compares contestState
     * codes to decide whether to rebuild its pages.
     */
    companion object {
        const val USER_STATE_NOT_JOINED: Int = 0
        const val USER_STATE_NOT_PAID: Int = 1
        const val USER_STATE_IN_PROGRESS: Int = 2
        const val USER_STATE_INCOMPLETE: Int = 3
        const val USER_STATE_ENTERED: Int = 4
        const val USER_STATE_NOT_REVEALED: Int = 5
        const val USER_STATE_MISSED: Int = 6
        const val USER_STATE_LOST: Int = 7
        const val USER_STATE_WON: Int = 8

        const val CONTEST_STATE_RUNNING: Int = 0
        const val CONTEST_STATE_REVEAL: Int = 1
        const val CONTEST_STATE_FINISHED: Int = 2
        const val CONTEST_STATE_TBA: Int = 3

        /**
         * The prizeType value that isUnitPrize tests for; ContestCompleteActivity shows a prize
         * image only when the prize type is not this value.
         */
        private const val UNITS: String = "units"
    }

    // Set in constructor
    val contestId: String
    val ts: Long
    val title: String
    val explanation: String

    val start: Long
    val end: Long
    val reveal: Long
    var joined: Boolean
    var timeJoined: Long
    var entered: Boolean
    val prizeTitle: String
    val prizeType: String
    val prizeImage: String
    val prizeEnter: String
    val winnerUid: String
    val winnerName: String
    val winnerAvatar: String
    var winnerSeenTs: Long

    /**
     * Each slot holds at most one criterion of its type; setCriteria overwrites it, so a later
     * entry of the same type replaces an earlier one.
     */
    private var unitsCriteria: Criteria.XUnitsCriteria? = null
    private var levelCriteria: Criteria.XLevelCriteria? = null
    private var minutesCriteria: Criteria.XMinsCriteria? = null
    private var invitesCriteria: Criteria.XInvitesCriteria? = null
    private var followsCriteria: Criteria.XFollowsCriteria? = null
    private var daysCriteria: Criteria.XDaysCriteria? = null

    /**
     * Before the end, a user who has not joined gets NOT_PAID if there is a units fee and
     * NOT_JOINED otherwise. A joined user who is not yet complete gets IN_PROGRESS, and one who is
     * complete gets ENTERED. After the end, a user who never joined gets MISSED and a joined but
     * incomplete user gets INCOMPLETE. A complete user gets NOT_REVEALED while contestState is
     * REVEAL, and otherwise WON or LOST depending on isWinner.
     */
    val userState: Int
        get() {
            if (isOver || joined || !isUnitFee) {
                if (isOver || joined) {
                    if (isOver || isComplete) {
                        if (isOver) {
                            return if (!joined) {
                                USER_STATE_MISSED
                            } else if (!isComplete) {
                                USER_STATE_INCOMPLETE
                            } else if (contestState == CONTEST_STATE_REVEAL) {
                                USER_STATE_NOT_REVEALED
                            } else {
                                if (isWinner) {
                                    USER_STATE_WON
                                } else {
                                    USER_STATE_LOST
                                }
                            }
                        } else {
                            return USER_STATE_ENTERED
                        }
                    } else {
                        return USER_STATE_IN_PROGRESS
                    }
                } else {
                    return USER_STATE_NOT_JOINED
                }
            } else {
                return USER_STATE_NOT_PAID
            }
        }

    /**
     * Example: if the end was one minute ago, winnerUid is empty and the reveal is an hour away,
     * the state is REVEAL. Once the reveal time passes it becomes TBA. Because winnerUid is fixed
     * at construction, this instance never reaches FINISHED later.
     */
    val contestState: Int
        get() {
            if (!isOver) {
                return CONTEST_STATE_RUNNING
            }
            if (winnerUid.isNotEmpty()) {
                return CONTEST_STATE_FINISHED
            }
            if (reveal > System.currentTimeMillis()) {
                return CONTEST_STATE_REVEAL
            }
            return CONTEST_STATE_TBA
        }

    /**
     * A user who has not joined is never complete. If there are no criteria, all() returns true,
     * so a joined user counts as complete.
     */
    val isComplete: Boolean
        get() = joined && criteria.all { it.isComplete() }

    val isOver: Boolean
        get() = end < System.currentTimeMillis()

    /**
     * Builds a new list on every read from the non-null slots and sorts it with CriteriaComparator
     * only when it has two or more entries. Changing the returned list does not touch the slots.
     */
    val criteria: List<Criteria>
        get() {
            val criteriaList = ArrayList<Criteria>()

            if (unitsCriteria != null) {
                criteriaList.add(this.unitsCriteria!!)
            }
            if (levelCriteria != null) {
                criteriaList.add(this.levelCriteria!!)
            }
            if (minutesCriteria != null) {
                criteriaList.add(this.minutesCriteria!!)
            }
            if (invitesCriteria != null) {
                criteriaList.add(this.invitesCriteria!!)
            }
            if (followsCriteria != null) {
                criteriaList.add(this.followsCriteria!!)
            }
            if (daysCriteria != null) {
                criteriaList.add(this.daysCriteria!!)
            }

            if (criteriaList.size > 1) {
                criteriaList.sortWith(CriteriaComparator())
            }
            return criteriaList
        }

    /**
     * A units-fee contest always counts as one criterion, and an ended contest the user never
     * joined counts zero. Example: level and days criteria with no units fee give 2.
     */
    val totalCriteria: Int
        get() {
            if (isUnitFee) {
                return 1
            }
            return if (isOver && !joined) {
                0
            } else {
                criteria.size
            }
        }

    /**
     * With a units fee, only the units criterion is checked, giving 0 or 1; otherwise this counts
     * the complete entries of the criteria list.
     */
    val completedCriteria: Int
        get() {
            if (isUnitFee) {
                return unitsCriteria?.let { if (it.isComplete()) 1 else 0 } ?: 0
            }
            return criteria.count { it.isComplete() }
        }

    val cost: Int
        get() = unitsCriteria?.unitsCost ?: 0

    val isUnitFee: Boolean
        get() = unitsCriteria != null

    val isUnitPrize: Boolean
        get() = prizeType == UNITS

    /**
     * Returns false when no winner is set or when there is no local user, because a null uid never
     * equals a non-empty winnerUid.
     */
    val isWinner: Boolean
        get() = winnerUid.isNotEmpty() && UserManager.localUser()?.uid == winnerUid

    /**
     * STATE is computed when the bundle is built, so it reflects the clock at that moment and not
     * at construction.
     */
    val contestBundle: Bundle
        get() {
            val bundle = Bundle()
            bundle.putInt("STATE", userState)
            bundle.putString("ID", contestId)
            bundle.putString("TITLE", title)
            bundle.putString("PRIZE", prizeTitle)
            return bundle
        }

    init {
        contestId = JSONParser.parseJSONString(data, "contest_id")
        ts = JSONParser.parseJSONLong(data, "ts", 0)
        title = JSONParser.parseJSONString(data, "title")
        explanation = JSONParser.parseJSONString(data, "explanation")

        start = JSONParser.parseJSONLong(data, "start", 0)
        end = JSONParser.parseJSONLong(data, "end", 0)
        reveal = JSONParser.parseJSONLong(data, "reveal", 0)
        joined = JSONParser.parseJSONBoolean(data, "join")
        timeJoined = JSONParser.parseJSONLong(data, "join_ts", 0)
        entered = JSONParser.parseJSONBoolean(data, "entered")
        prizeTitle = JSONParser.parseJSONString(data, "prize")
        prizeType = JSONParser.parseJSONString(data, "prize_type")
        prizeImage = JSONParser.parseJSONImageString(data, "prize_image")
        prizeEnter = JSONParser.parseJSONString(data, "prize_enter")
        winnerUid = JSONParser.parseJSONString(data, "winner_uid")
        winnerName = JSONParser.parseJSONString(data, "winner_name")
        winnerAvatar = JSONParser.parseJSONImageString(data, "winner_av")
        winnerSeenTs = JSONParser.parseJSONLong(data, "winner_seen_ts", 0)

        // Parse criteria
        val critArray = JSONParser.parseJSONArray(data, "criteria")
        val critLimit = Math.min(critArray.length(), 3)
        for (i in 0..critLimit - 1) {
            val critObject = JSONParser.parseJSONObject(critArray, i)
            val criteria = Criteria.getCriteria(critObject, entered)
            if (criteria != null) {
                setCriteria(criteria)
            }
        }
    }

    /**
     * Matches the runtime type to its slot; a criterion of any type not listed here is dropped
     * without notice.
     */
    private fun setCriteria(criteria: Criteria) {
        if (criteria is Criteria.XLevelCriteria) {
            levelCriteria = criteria
        } else if (criteria is Criteria.XDaysCriteria) {
            daysCriteria = criteria
        } else if (criteria is Criteria.XFollowsCriteria) {
            followsCriteria = criteria
        } else if (criteria is Criteria.XInvitesCriteria) {
            invitesCriteria = criteria
        } else if (criteria is Criteria.XMinsCriteria) {
            minutesCriteria = criteria
        } else if (criteria is Criteria.XUnitsCriteria) {
            unitsCriteria = criteria
        }
    }

    fun timeRemaining(): Long = this.end - System.currentTimeMillis()

    /**
     * Integer division truncates toward zero, so 150,000 ms left gives 2; after the end the result
     * is zero or negative.
     */
    fun timeRemainingInMinutes(): Int = (this.timeRemaining() / (1000 * 60)).toInt()

    /**
     * Negative once the reveal time has passed.
     */
    fun timeToReveal(): Long = this.reveal - System.currentTimeMillis()
}
