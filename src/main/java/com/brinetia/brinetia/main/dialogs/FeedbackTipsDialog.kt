/*
 * Shows help tips for each selected feedback reason in an expandable list where only one group is
 * open at a time. For each reason the constructor looks up a title and a tip string resource,
 * fetches them through the "reward_rate" feature, and runs them through StringInterpolator. It
 * splits each tip on a triple newline into a heading and numbered steps, then passes groups,
 * children and step lists to ExpandableTextListAdapter. The first group starts expanded. The
 * builder is marked non-cancelable, and the submit button shows a thank-you toast and dismisses.
 */
package com.brinetia.brinetia.main.dialogs

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import com.brinetia.brinetia.R
import com.brinetia.brinetia.components.ExpandableTextListAdapter
import com.brinetia.brinetia.dialogs.GenericDialog
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.ScreenUtils

class FeedbackTipsDialog(context: Context, unsatisfiedReasons: Set<String>): GenericDialog(context, "FEEDBACK_TIPS") {
    private val view = View.inflate(context, R.layout.dialog_feedback_tips, null)

    private val tipsList = view.findViewById<ExpandableListView>(R.id.tips_list)
    private val submitBtn = view.findViewById<TextView>(R.id.submit)
    /**
     * These tokens are passed with drawables, widths and heights to
     * StringHelper.insertCenteredDrawables, and all four lists are built index-aligned with three
     * entries.
     */
    private val placeholders: List<String> = listOf("::1", "::2", "::3")
    private val drawables: List<Drawable?> = listOf(
        ContextCompat.getDrawable(context, R.drawable.icon_units),
        ContextCompat.getDrawable(context, R.drawable.icon_units_half),
        ContextCompat.getDrawable(context, R.drawable.icon_units_empty)
    )
    /**
     * Builds one width per drawable so the array lines up with drawables by index, each being 11
     * converted by ScreenUtils.getPixels.
     */
    private val widths: IntArray = drawables.indices.map {
        ScreenUtils.getPixels(context, 11)
    }.toIntArray()
    /**
     * Heights follow the same pattern, each 12 converted to pixels.
     */
    private val heights: IntArray = drawables.indices.map {
        ScreenUtils.getPixels(context, 12)
    }.toIntArray()
    /**
     * Holds the index of the group currently expanded and starts at 0 to match expandGroup(0)
     * below.
     */
    private var lastExpandedTip = 0

    init {
        view.findViewById<TextView>(R.id.title).apply {
            text = context.getString(R.string.tips_prompt_title)
        }

        // This feature object resolves every title and tip string by resource id.
        val rewardRate = FeatureManager.getFeature("reward_rate")

        val groupList = mutableListOf<String>()
        val childList = mutableListOf<MutableList<CharSequence>>()
        // Holds one entry per group: the numbered-step pieces, or null when the tip has no step
        // section.
        val childListTitles = mutableListOf<List<String>?>()
        // The set's iteration order decides the group order in the list.
        unsatisfiedReasons.forEach { reason ->
            val feedbackPath = StringInterpolator.interpolateString(
                context,
                rewardRate.getStringById(
                    context,
                    getTitle(reason)
                )
            )
            groupList.add(feedbackPath)

            val feedbackList: MutableList<CharSequence> = mutableListOf()
            // The text before the first triple newline becomes the heading and the part after it
            // becomes the steps. For example "Intro\n\n\n1. A 2. B" gives "Intro" and "1. A 2. B",
            // and any further parts are ignored.
            val content = StringInterpolator.interpolateString(
                context,
                rewardRate.getStringById(
                    context,
                    getTip(reason)
                )
            ).split("\n\n\n")

            val heading = content[0]
            if (content.size > 1) {
                val steps = content[1]
                // Splits on optional whitespace, digits and ". ". For example "1. Open 2. Tap"
                // gives ["", "Open", "Tap"], with a leading empty piece because the text starts
                // with a delimiter.
                val pieces = Regex("\\s*[0-9]+\\. ").split(steps)
                childListTitles.add(pieces)
            } else {
                childListTitles.add(null)
            }
            // Each group gets exactly one child, the heading with the placeholders replaced by
            // icons.
            feedbackList.add(StringHelper.insertCenteredDrawables(heading, drawables, widths.toList(), heights.toList(), placeholders))

            childList.add(feedbackList)
        }
        tipsList.setAdapter(ExpandableTextListAdapter(context, groupList, childList, childListTitles))
        tipsList.expandGroup(0)

        //When there is only one group, disable interactions with it
        if (unsatisfiedReasons.size == 1) {
            tipsList.setEnabled(false)
            tipsList.setGroupIndicator(null)
            // Returning true consumes the click, so the lone group cannot be collapsed.
            tipsList.setOnGroupClickListener { _, _, _, _ -> true }
        }

        // Keeps one group open at a time. If group 0 is open and the user expands 2, group 0
        // collapses and lastExpandedTip becomes 2. Re-expanding the tracked group changes nothing.
        tipsList.setOnGroupExpandListener { groupPosition ->
            if (lastExpandedTip != groupPosition) {
                tipsList.collapseGroup(lastExpandedTip)
                lastExpandedTip = groupPosition
            }
        }

        submitBtn.apply {
            setText(R.string.got_it_no_period)
            setPositiveClickListener(this, {
                Toast.makeText(context, R.string.thank_you_for_feedback, Toast.LENGTH_SHORT).show()
                dismiss()
            })
        }

        dialogBuilder.setCancelable(false)
        dialogBuilder.setView(view)
    }

    @StringRes
    private fun getTitle(reason: String): Int {
        // Only units, multiplier and tracking have tip strings, matching REASONS_WITH_TIPS. Any
        // other reason maps to empty_string.
        return when (reason) {
            REASON_UNITS -> R.string.feedback_units_tip_title
            REASON_MULTIPLIER -> R.string.feedback_multiplier_tip_title
            REASON_TRACKING -> R.string.feedback_tracking_tip_title
            else -> R.string.empty_string
        }
    }

    @StringRes
    private fun getTip(reason: String): Int {
        // Uses the same mapping as getTitle, but for the tip body.
        return when (reason) {
            REASON_UNITS -> R.string.feedback_units_tip
            REASON_MULTIPLIER -> R.string.feedback_multiplier_tip
            REASON_TRACKING -> R.string.feedback_tracking_tip
            else -> R.string.empty_string
        }
    }
}
