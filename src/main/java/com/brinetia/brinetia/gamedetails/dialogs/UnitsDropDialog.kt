/*
 * Shows a dialog telling the user that rewards for a game have dropped, using text from the
 * "reward_rate" feature config filled in with the game's title and level. Its negative button does
 * not close the dialog at first: it swaps the short message for a hidden explanation with a
 * numbered list. The positive button passes the click to the caller's listener and then dismisses
 * the dialog.
 */
package com.brinetia.brinetia.gamedetails.dialogs

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.dialogs.GenericDialog
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.views.NumberedListTextView

class UnitsDropDialog (context: Context, game: Game, clickListener: View.OnClickListener? = null,
                       dismissListener: DialogInterface.OnDismissListener? = null,
                       cancelListener: DialogInterface.OnCancelListener? = null) : GenericDialog(context, "UNITS_DROP") {
    private val view: View = View.inflate(context, R.layout.dialog_units_drop, null)

    companion object {
        const val UNITS_DROP_SEEN_SUFFIX: String = "_units_drop"
    }

    init {
        val rewardFeature = FeatureManager.getFeature("reward_rate")
        val message = view.findViewById<TextView>(R.id.message)
        // The feature-provided message gets the game's title inserted into it.
        message.text = StringHelper.insertString(rewardFeature.getStringById(view.context, R.string.units_drop_message), game.title)

        val hiddenTop = view.findViewById<TextView>(R.id.hidden_top)
        // The hidden header is interpolated first and then filled with the display level and the
        // title, in that order.
        hiddenTop.text = StringHelper.insertStrings(
            StringInterpolator.interpolateString(
                context,
                rewardFeature.getStringById(view.context, R.string.units_drop_hidden_top)
            ), listOf(
                game.displayGameLevel.toString(),
                game.title
            )
        )

        val title = view.findViewById<TextView>(R.id.title)
        title.text = rewardFeature.getStringById(view.context, R.string.units_drop_title)

        // The list may be absent from the layout, so its three fixed strings are only set when the
        // view exists.
        val hiddenList = view.findViewById<NumberedListTextView>(R.id.hidden_list)
        hiddenList?.setText(listOf(context.getString(R.string.units_drop_hidden_list1),
            context.getString(R.string.units_drop_hidden_list2),
            context.getString(R.string.units_drop_hidden_list3)))

        val hiddenMessage = view.findViewById<ViewGroup>(R.id.hidden_message)
        // This local holds the R.id.negative view and is wired through setNegativeClickListener.
        // Instead of dismissing, it reveals hidden_message in place of message.
        val positive = view.findViewById<TextView>(R.id.negative)
        positive?.let {
            setNegativeClickListener(it, object : View.OnClickListener {
                override fun onClick(view: View?) {
                    hiddenMessage?.visibility = View.VISIBLE
                    message.visibility = View.GONE
                    // Removing the listener and blanking the text leaves the button inert after
                    // one reveal, so the explanation cannot be toggled back.
                    positive.setOnClickListener(null)
                    positive.text = ""
                }
            })
        }

        val negative = view.findViewById<TextView>(R.id.positive)
        negative?.let {
            // The caller's listener runs before dismiss(), so it sees the dialog still open; with
            // no listener the click only dismisses.
            setPositiveClickListener(it, View.OnClickListener { view ->
                clickListener?.onClick(view)
                dismiss()
            })
        }

        // Caller listeners are registered only when supplied; null arguments leave them unset.
        dismissListener?.let { setDismissListener(dismissListener) }
        cancelListener?.let { setCancelListener(cancelListener) }

        dialogBuilder.setView(view)
    }
}
