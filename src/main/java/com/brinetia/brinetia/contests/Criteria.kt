/*
 * Models a contest's entry criteria, parsed from JSON into one subclass per kind of criterion.
 * getCriteria reads the "type" field and builds the matching subclass. Each subclass parses its
 * own goal field on top of the shared rank, progress, type and description, and supplies an icon,
 * display text, an explanation and a progress ratio. Completion holds whenever the user has
 * entered; otherwise it compares current progress with the subclass goal. getCriteriaBundle packs
 * the type, rank and progress into a Bundle alongside the contest's data.
 */
package com.brinetia.brinetia.contests

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.stringutils.TimeStrings
import org.json.JSONObject

/**
 * entered is kept private and is read only by the base isComplete, so every subclass that calls
 * super.isComplete treats an entered contest as met regardless of progress.
 */
abstract class Criteria(data: JSONObject,private val entered: Boolean) {
    val rank = JSONParser.parseJSONInteger(data,"rank")
    /**
     * Progress counter shared by all subclasses; its unit depends on the subclass (invites,
     * minutes, follows or level).
     */
    val currentProgress = JSONParser.parseJSONInteger(data,"current")
    val type: String = JSONParser.parseJSONString(data,"type")
    /**
     * A non-empty description replaces the generated text in getText, except in XTimeCriteria,
     * where it serves as a template that receives the title.
     */
    val description: String = JSONParser.parseJSONString(data,"description")

    /**
     * Criterion met by reaching invitesGoal invites; as in the other subclasses, the grey flag of
     * getImageDrawable picks the greyed icon.
     */
    class XInvitesCriteria(data: JSONObject, entered: Boolean) : Criteria(data,entered) {
        val invitesGoal = JSONParser.parseJSONInteger(data,"invites")

        override fun getImageDrawable(context: Context,grey: Boolean) =
                context.createDrawable(if (grey) R.drawable.contest_invites_grey else R.drawable.contest_invites)

        override fun getText(context: Context,fullTitle: Boolean): String =
            if (description.isNotEmpty()) description
            else {
                // A goal of exactly one gets its own singular string; any other value is inserted
                // into the plural template.
                if (invitesGoal == 1) context.getString(R.string.x_one_invite_criteria)
                else StringHelper.insertString(context.getString(R.string.x_invites_criteria),invitesGoal.toString())
            }

        // Ratio of progress to goal, e.g. 3 of 5 invites gives 0.6; it is not capped, so 7 of 5
        // gives 1.4.
        override fun getProgress() = currentProgress.toFloat() / invitesGoal.toFloat()

        override fun getExplanation(context: Context): String =
                StringHelper.insertString(context.getString(R.string.x_invites_explanation),invitesGoal.toString())

        // Met when entered or when progress reaches the goal, e.g. current 5 with goal 5 is
        // complete.
        override fun isComplete() = super.isComplete() || currentProgress >= invitesGoal
    }

    /**
     * Day and minute criteria differ only in their type; both measure against the "mins" field
     * through XTimeCriteria.
     */
    class XDaysCriteria(data: JSONObject, entered: Boolean) : XTimeCriteria(data,entered)
    class XMinsCriteria(data: JSONObject, entered: Boolean) : XTimeCriteria(data,entered)

    /**
     * Time-based criterion tied to a title; progress and goal are both counted in minutes.
     */
    abstract class XTimeCriteria(data: JSONObject,entered: Boolean) : Criteria(data,entered) {
        val minutesGoal = JSONParser.parseJSONInteger(data, "mins")
        val title: String = JSONParser.parseJSONString(data, "title")
        val pid: String = JSONParser.parseJSONString(data,"pid")

        override fun getImageDrawable(context: Context,grey: Boolean) =
                context.createDrawable(if (grey) R.drawable.contest_mins_grey else R.drawable.contest_mins)

        override fun getProgress() = currentProgress.toFloat() / minutesGoal.toFloat()

        override fun getText(context: Context,fullTitle: Boolean): String {

            // fullTitle applies chopTitle to the whole title; otherwise the title is shortened to
            // TITLE_LENGTH (15).
            val chopTitle = if (fullTitle) StringHelper.chopTitle(title) else StringHelper.getShortTitle(title,TITLE_LENGTH)

            // With a description, only the title is inserted into it. Without one, the resource
            // template receives the title and then the goal formatted as hours and minutes.
            return if (description.isNotEmpty()) StringHelper.insertString(description,chopTitle)
            else
                StringHelper.insertStrings(context.getString(R.string.x_days_mins_criteria),
                        listOf(chopTitle,TimeStrings.getHoursMinutes(context, minutesGoal)))
        }

        /**
         * The argument order here is the reverse of getText: time first, then the title, which is
         * always the full chopped form.
         */
        override fun getExplanation(context: Context): String =
            StringHelper.insertStrings(context.getString(R.string.x_days_mins_explanation),
                    listOf(TimeStrings.getHoursMinutes(context,minutesGoal),StringHelper.chopTitle(title)))

        override fun isComplete() = super.isComplete() || currentProgress >= minutesGoal
    }

    class XFollowsCriteria(data: JSONObject, entered: Boolean) : Criteria(data,entered) {
        val followsGoal = JSONParser.parseJSONInteger(data,"follows")

        override fun getImageDrawable(context: Context,grey: Boolean) =
            context.createDrawable(if (grey) R.drawable.contest_follows_grey else R.drawable.contest_follows)

        override fun getText(context: Context,fullTitle: Boolean): String =
            if (description.isNotEmpty()) description
            else {
                if (followsGoal == 1) context.getString(R.string.x_one_follow_criteria)
                else StringHelper.insertString(context.getString(R.string.x_follows_criteria),followsGoal.toString())
            }

        /**
         * Same uncapped ratio as for invites, e.g. 2 follows of a goal of 4 gives 0.5.
         */
        override fun getProgress() = currentProgress.toFloat() / followsGoal.toFloat()

        override fun getExplanation(context: Context): String =
                StringHelper.insertString(context.getString(R.string.x_follows_explanation),followsGoal.toString())

        override fun isComplete() = super.isComplete() || currentProgress >= followsGoal
    }

    /**
     * Criterion for reaching a level, either in general or, when pidOption is non-empty, for the
     * specific title.
     */
    class XLevelCriteria(data: JSONObject, entered: Boolean) : Criteria(data,entered) {
        val levelGoal = JSONParser.parseJSONInteger(data,"level")
        val pidOption: String = JSONParser.parseJSONString(data,"pid")
        val title: String = JSONParser.parseJSONString(data,"title")

        override fun getImageDrawable(context: Context,grey: Boolean) =
            context.createDrawable(if (grey) R.drawable.contest_level_grey else R.drawable.contest_level)

        override fun getText(context: Context,fullTitle: Boolean): String =
                if (description.isNotEmpty()) description
                else {
                    if (pidOption.isNotEmpty())
                        // The specific template receives the title (short or full, as in
                        // XTimeCriteria) and then the level; templates here come from
                        // StringInterpolator rather than context.getString.
                        StringHelper.insertStrings(StringInterpolator.getString(context,R.string.x_level_specific_criteria),
                            listOf(if (fullTitle) StringHelper.chopTitle(title) else StringHelper.getShortTitle(title,TITLE_LENGTH),levelGoal.toString()))
                    else
                        StringHelper.insertString(StringInterpolator.getString(context,R.string.x_level_criteria),levelGoal.toString())
                }

        override fun getProgress() = currentProgress.toFloat() / levelGoal.toFloat()

        override fun getExplanation(context: Context): String =
                if (pidOption.isNotEmpty())
                    StringHelper.insertStrings(StringInterpolator.getString(context,R.string.x_level_specific_explanation),
                            listOf(StringHelper.chopTitle(title),levelGoal.toString()))
                else
                    StringHelper.insertString(StringInterpolator.getString(context,R.string.x_level_explanation),
                            levelGoal.toString())

        override fun isComplete() = super.isComplete() || currentProgress >= levelGoal
    }

    /**
     * Criterion paid with units: unitsCost appears only in the explanation and there is no numeric
     * goal, so completion is just the inherited entered flag.
     */
    class XUnitsCriteria(data: JSONObject, entered: Boolean) : Criteria(data,entered) {
        val unitsCost = JSONParser.parseJSONInteger(data,"units")

        override fun getText(context: Context,fullTitle: Boolean): String =
            if (description.isNotEmpty()) description
            else context.getString(R.string.x_units_criteria)

        /**
         * All-or-nothing progress: 1 when entered, otherwise 0.
         */
        override fun getProgress() = if (isComplete()) 1f else 0f
        override fun getExplanation(context: Context): String =
                StringHelper.insertString(context.getString(R.string.x_units_explanation),unitsCost.toString())

        override fun getImageDrawable(context: Context,grey: Boolean): Drawable? =
                context.createDrawable(if (grey) R.drawable.icon_units_grey else R.drawable.icon_units)
    }

    /**
     * fullTitle defaults to false, so callers that omit it get the short title wherever a subclass
     * uses one.
     */
    open fun getText(context: Context,fullTitle: Boolean = false): String = description
    abstract fun getProgress(): Float
    abstract fun getExplanation(context: Context): String
    abstract fun getImageDrawable(context: Context,grey: Boolean): Drawable?
    open fun isComplete(): Boolean = entered

    /**
     * Writes into contest.contestBundle when a contest is given, otherwise into a new Bundle; each
     * call overwrites the three CRIT_ keys.
     */
    fun getCriteriaBundle(contest: Contest?): Bundle {
        val bundle = contest?.contestBundle ?: Bundle()
        bundle.putString("CRIT_TYPE",type)
        bundle.putInt("CRIT_RANK",rank)
        bundle.putInt("CRIT_PROGRESS",currentProgress)
        return bundle
    }

    companion object {
        private const val X_INVITES_TYPE = "x_invites"
        private const val X_DAYS_TYPE = "x_days"
        private const val X_MINS_TYPE = "x_mins"
        private const val X_FOLLOWS_TYPE = "x_follows"
        private const val X_LEVEL_TYPE = "x_level"
        private const val X_UNITS_TYPE = "x_units"
        /**
         * Character limit passed to getShortTitle when fullTitle is false.
         */
        const val TITLE_LENGTH = 15

        // Builds the criteria subclass matching the "type" field, or null for an unknown type
        fun getCriteria(data: JSONObject,entered: Boolean): Criteria? {
            // Types must match these constants exactly, e.g. "x_days" yields XDaysCriteria, so
            // callers must be ready to receive no criterion at all.
            return when (JSONParser.parseJSONString(data, "type")) {
                X_INVITES_TYPE -> XInvitesCriteria(data,entered)
                X_DAYS_TYPE -> XDaysCriteria(data,entered)
                X_MINS_TYPE -> XMinsCriteria(data,entered)
                X_FOLLOWS_TYPE -> XFollowsCriteria(data,entered)
                X_LEVEL_TYPE -> XLevelCriteria(data,entered)
                X_UNITS_TYPE -> XUnitsCriteria(data,entered)
                else -> null
            }
        }

    }
}
