/*
 * Collects why a user is unhappy as a multi-select set of reasons and reports it. Each reason row
 * toggles its key in unsatisfiedReasons and restyles its label and tick through updateReason. The
 * "other" row also shows and enables a free-text box. Submit sends the rating, reasons, "other"
 * text and trigger through CommunicationManager, then opens FeedbackTipsDialog for reasons that
 * have tips, or shows a thank-you toast instead. Later sends the data without text, and only for a
 * non-zero rating.
 */
package com.brinetia.brinetia.main.dialogs

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.gson.Gson
import com.brinetia.common.text.BrinetiaEditText
import com.brinetia.common.text.TypefaceManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.dialogs.GenericDialog
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager

class FeedbackUnsatisfiedDialog(context: Context, rating: Int, trigger: String = ""): GenericDialog(context, "FEEDBACK_UNSATISFIED") {
    /**
     * The toast is built once and shown from both the submit and later paths.
     */
    val toast: Toast = Toast.makeText(context, R.string.thank_you_for_feedback, Toast.LENGTH_SHORT)
    /**
     * Holds the selected reason keys, shared by the row click handlers and both button handlers.
     * Tapping a row twice removes its key again.
     */
    private val unsatisfiedReasons: HashSet<String> = hashSetOf()

    var gson: Gson = Gson()

    private val view = View.inflate(context, R.layout.dialog_feedback_unsatisfied, null)
    private val reasonTextbox = view.findViewById<BrinetiaEditText>(R.id.other_reason_textbox)
    private val submitBtn = view.findViewById<TextView>(R.id.positive)
    private val laterBtn = view.findViewById<TextView>(R.id.negative)

    init {
        setUpDialog(context, rating, trigger)
        dialogBuilder.setView(view)
    }

    private fun setUpDialog(context: Context, rating: Int, trigger: String) {
        view.findViewById<TextView>(R.id.title).apply {
            text = context.getString(R.string.unsatisfied_prompt_title)
        }
        // Each setupRow call wires one included row layout, found by its container id, to a reason
        // key.
        setupRow(
            R.id.units_reason,
            R.string.feedback_units_reason,
            REASON_UNITS
        )
        setupRow(
            R.id.games_reason,
            R.string.feedback_games_reason,
            REASON_GAMES
        )
        setupRow(
            R.id.multiplier_reason,
            R.string.feedback_multiplier_reason,
            REASON_MULTIPLIER
        )
        setupRow(
            R.id.tracking_reason,
            R.string.feedback_tracking_reason,
            REASON_TRACKING
        )
        setupRow(
            R.id.bugs_reason,
            R.string.feedback_bugs_reason,
            REASON_BUGS
        )
        setupRow(R.id.other_reason, R.string.feedback_other_reason, REASON_OTHER)

        // This is the same inner row that setupRow already gave a listener. Setting a click
        // listener here replaces that one, so this handler must repeat the toggle as well as
        // handle the text box.
        val otherRow = view.findViewById<ConstraintLayout>(R.id.other_reason)
            .findViewById<ConstraintLayout>(R.id.reason)
        val otherTextBox = view.findViewById<BrinetiaEditText>(R.id.other_reason_textbox)
        otherRow.apply {
            isClickable = true
            setOnClickListener {
                updateReason(REASON_OTHER,
                    findViewById(R.id.reason_text),
                    findViewById(R.id.reason_tick))
                // The set is read after toggling, so the box appears when "other" has just been
                // selected and hides when it is deselected.
                val otherReason = unsatisfiedReasons.contains(REASON_OTHER)
                otherTextBox.isEnabled = otherReason
                otherTextBox.visibility = if (otherReason) View.VISIBLE else View.GONE
            }
        }

        submitBtn.setText(R.string.submit_button)
        setPositiveClickListener(submitBtn, {
            // Typed text is sent only while "other" is selected. Otherwise an empty string is
            // sent, even if the user typed text before deselecting.
            val reasonText = if (unsatisfiedReasons.contains(REASON_OTHER))
                reasonTextbox.text.toString()
            else ""
            // The final argument is true here and false in the later path.
            CommunicationManager.getInstance().sendFeedback(context,
                (UserManager.localUser())?.uid,
                rating,
                unsatisfiedReasons,
                reasonText,
                trigger,
                true)
            //If the user checks any of the units, multiplier, or tracking reasons, they will see some feature-specific help tips
            //If they do not check any of those reasons, they will simply get a toast to confirm their feedback has been recorded
            val reasonsWithTips = unsatisfiedReasons.intersect(REASONS_WITH_TIPS.toList())
            if (reasonsWithTips.isNotEmpty()) {
                FeedbackTipsDialog(context, reasonsWithTips).show()
            } else {
                toast.show()
            }
            dismiss()
        })

        laterBtn.setText(R.string.later_button)
        setNegativeClickListener(laterBtn, {
            // With a rating of 0 nothing is sent and no toast appears; the dialog is only
            // dismissed. Otherwise the reasons go out with null text.
            if (rating != 0) {
                CommunicationManager.getInstance().sendFeedback(context,
                    (UserManager.localUser())?.uid,
                    rating,
                    unsatisfiedReasons,
                    null,
                    trigger,
                    false)
                toast.show()
            }
            dismiss()
        })
    }

    /**
     * reasonId is the included container, and R.id.reason, reason_text and reason_tick are looked
     * up inside it, so every row layout must contain those ids.
     */
    private fun setupRow(reasonId: Int, @StringRes stringId: Int, reason: String) {
        view.findViewById<ConstraintLayout>(reasonId).apply {
            val row = findViewById<ConstraintLayout>(R.id.reason)
            row.apply {
                isClickable = true
                setOnClickListener {
                    updateReason(reason,
                        findViewById(R.id.reason_text),
                        findViewById(R.id.reason_tick))
                }
            }
            val rewardRate = FeatureManager.getFeature("reward_rate")
            // The label text is fetched through the "reward_rate" feature rather than read
            // directly from resources.
            findViewById<TextView>(R.id.reason_text).text =
                rewardRate.getStringById(view.context, stringId)
        }
    }

    // convenience for when multiple reasons can be selected (checkbox style)
    private fun updateReason(reason: String, text: TextView, tick: ImageView) {
        // A selected reason is removed, its tick hidden and its label set back to the standard
        // colour and typeface. An unselected reason is added, with a visible tick and a bold label
        // in the primary text colour.
        text.apply {
            if (unsatisfiedReasons.contains(reason)) {
                unsatisfiedReasons.remove(reason)
                tick.visibility = View.GONE
                setTextColor(getAttrColor(this@FeedbackUnsatisfiedDialog.context, R.attr.dialogText))
                typeface = TypefaceManager.getStandardTypeface(context)
            }
            else {
                unsatisfiedReasons.add(reason)
                tick.visibility = View.VISIBLE
                setTextColor(getAttrColor(this@FeedbackUnsatisfiedDialog.context, R.attr.colorPrimaryText))
                typeface = TypefaceManager.getBoldTypeface(context)
            }
        }
    }
}
