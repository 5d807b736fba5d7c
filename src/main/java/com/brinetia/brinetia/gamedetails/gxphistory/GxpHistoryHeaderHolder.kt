/*
 * Binds the header row of the GXP history list. On each bind it renders the game's gxp,
 * gxpForLevel and gameLevel into a progress component. It also builds a title, an initial
 * description carrying the game title and a units icon, and a closing description carrying
 * maxGameLevel, then hands all three to an expandable description component. Both components are
 * created on the first bind and reused on later binds of this recycled holder.
 */
package com.brinetia.brinetia.gamedetails.gxphistory

import android.view.View
import com.brinetia.common.game.BaseGame
import com.brinetia.brinetia.R
import com.brinetia.brinetia.components.ExpandableDescriptionComponent
import com.brinetia.brinetia.components.ExpandableDescriptionComponentState
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class GxpHistoryHeaderHolder(val view: View) : SimpleViewHolder<GxpHistoryHeaderItem>(view) {

    /**
     * Kept across binds because the component attaches its layout into the container when
     * constructed, so building it again would add a second copy.
     */
    private var progressDescription: GxpHistoryProgressComponent? = null
    private var expandableDescription: ExpandableDescriptionComponent? = null

    override fun onBind(item: GxpHistoryHeaderItem) {
        super.onBind(item)
        val context = view.context
        // Unchecked cast: binding a header whose game is not a BaseGame throws ClassCastException.
        val game = item.game as BaseGame

        if (progressDescription == null) {
            progressDescription = GxpHistoryProgressComponent(view.findViewById(R.id.gxp_history_progress))
        }

        // Maps gxp to current, gxpForLevel to goal and gameLevel to level.
        progressDescription?.render(GxpHistoryProgressComponentState(game.gxp, game.gxpForLevel, game.gameLevel))

        val descriptionTitle = context.getString(R.string.gxp_history_title)
        val descriptionInitialUnmodified = StringInterpolator.getString(context, R.string.gxp_history_description_initial)
        val descriptionInitialModified = StringHelper.insertString(descriptionInitialUnmodified, game.title)
        val gxpDrawable = context.createDrawable(R.drawable.icon_units)
        // Places the units icon into the description that already contains the game title
        val descriptionInitial = StringHelper.insertDrawable(descriptionInitialModified, gxpDrawable, ScreenUtils.getPixels(view.context, 9), ScreenUtils.getPixels(view.context, 10))
        // The closing text receives maxGameLevel as a string, so a maximum of 50 is inserted as
        // "50".
        val descriptionFinal = StringHelper.insertString(StringInterpolator.getString(context, R.string.gxp_history_description_extra), game.maxGameLevel.toString())

        val state = ExpandableDescriptionComponentState(descriptionTitle, descriptionInitial, descriptionFinal)

        // Same create-once guard as the progress component, so the description view is wrapped
        // only once per holder.
        if (expandableDescription == null) {
            expandableDescription = ExpandableDescriptionComponent(view.findViewById(R.id.gxp_history_description))
        }
        expandableDescription?.render(state)
    }
}
