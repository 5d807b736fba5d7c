/*
 * Inflates the gxp_history_progress layout into the given container as soon as it is constructed.
 * On render it writes the level caption, the level, and the current and goal GXP texts, and sets
 * the progress bar to current out of goal. Child views are looked up lazily on first access. Each
 * render overwrites every text and bar value from the state, so repeated renders need no reset.
 */
package com.brinetia.brinetia.gamedetails.gxphistory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import com.brinetia.brinetia.R
import com.brinetia.brinetia.redux.UIComponent
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.views.EndowedProgressBar

open class GxpHistoryProgressComponent(container: ViewGroup) : UIComponent<GxpHistoryProgressComponentState>{

    /**
     * With attachToRoot true, inflate returns the container itself, so parentView is the container
     * rather than the inflated layout's root.
     */
    private val parentView: View = LayoutInflater.from(container.context)
            .inflate(R.layout.gxp_history_progress, container, true)

    /**
     * Treated as private outside tests, and the same holds for the other annotated views.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val level: TextView by lazy {
        parentView.findViewById<TextView>(R.id.level_value)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val levelWord: TextView by lazy {
        parentView.findViewById<TextView>(R.id.unit_measurement)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val currentGxp: TextView by lazy {
        parentView.findViewById<TextView>(R.id.current_gxp)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val goalGxp: TextView by lazy {
        parentView.findViewById<TextView>(R.id.goal_gxp)
    }

    val progressBar: EndowedProgressBar by lazy {
        parentView.findViewById<EndowedProgressBar>(R.id.progress_xp)
    }

    /**
     * Because parentView is the container, this returns the container's id.
     */
    override val containerId: Int
        get() {
            return parentView.id
        }


    override fun render(state: GxpHistoryProgressComponentState) {
        levelWord.text = StringInterpolator.getString(parentView.context, R.string.gxp_history_level_caps)
        level.text = state.level.toString()
        currentGxp.text = StringHelper.insertString(parentView.context.getString(R.string.game_gxp), state.currentGXP.toString())
        goalGxp.text = StringHelper.insertString(parentView.context.getString(R.string.game_gxp_slash), state.goalGXP.toString())
        // Example: current 250 with goal 1000 sets max to 1000 and progress to 250.
        progressBar.max = state.goalGXP
        progressBar.progress = state.currentGXP
    }

}
