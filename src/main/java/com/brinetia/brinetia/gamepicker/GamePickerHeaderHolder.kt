/*
 * Binds the picker's header: a subtitle taken from a remote feature string with the required pick
 * count inserted, plus an optional skip button. Flags on the "game_picker" feature decide both the
 * subtitle text and whether skip appears. The skip click calls whatever onSkip holds at the moment
 * of the click, so assigning it after construction still takes effect.
 */
package com.brinetia.brinetia.gamepicker

import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.hasContents
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class GamePickerHeaderHolder(itemView: View): SimpleViewHolder<GamePickerManager.GamePickerItem>(itemView) {
    private val subtitle: TextView = itemView.findViewById(R.id.subtitle)

    /**
     * Uses the "subtitle_message" feature string when hasContents is true for it. Otherwise it
     * falls back to the local game_picker_subtitle resource, and finally to an empty string.
     */
    private fun getGamePickerSubtitle(): String = FeatureManager.getFeature("game_picker")
            .getStringParam(subtitleTestMessage)
            .run {
                this.takeIf {
                    it.hasContents()
                } ?: itemView?.context?.getString(R.string.game_picker_subtitle)
            } ?: ""

    /**
     * Declared after the function that reads it, but that function is only called from onBind,
     * after construction has finished.
     */
    private val subtitleTestMessage: String = "subtitle_message"
    var onSkip: (() -> Unit)? = null

    init {
        itemView.findViewById<TextView>(R.id.skip)
                .let { skipButton: TextView ->
                    if (FeatureManager.getFeature("game_picker").getBooleanParam("skip", false)){
                        skipButton.setOnClickListener(OneTimeClickListener {
                            onSkip?.invoke()
                        })
                    } else {
                        skipButton.visibility = View.GONE
                    }
                }
    }

    /**
     * Items that are not headers are ignored.
     */
    override fun onBind(item: GamePickerManager.GamePickerItem) {
        (item as? GamePickerManager.GamePickerHeader)
            ?.let { gamePickerHeader: GamePickerManager.GamePickerHeader ->
                subtitle.text = StringHelper.insertString(getGamePickerSubtitle(), gamePickerHeader.picks.toString())
            }
    }
}
