/*
 * Inflates a title, a short description and a hideable extra description into the given container,
 * with a more/less control that toggles the extra part. The layout is attached to the container in
 * init, and the view fields are looked up lazily from root on first use. render copies the three
 * texts, sets the toggle listener again, and opens the extra part once when initExpand is set.
 */
package com.brinetia.brinetia.components

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import com.brinetia.brinetia.R
import com.brinetia.brinetia.redux.UIComponent

open class ExpandableDescriptionComponent(container: ViewGroup): UIComponent<ExpandableDescriptionComponentState> {
    private val root: View
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val title: TextView      by lazy { root.findViewById<TextView>(R.id.expandable_description_title) }
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val initialDesc: TextView by lazy { root.findViewById<TextView>(R.id.expandable_description_text_init) }
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val extraDesc: TextView  by lazy { root.findViewById<TextView>(R.id.expandable_description_text_extra) }
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val moreButton: ViewGroup by lazy { root.findViewById<ViewGroup>(R.id.expandable_description_clickable) }
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val moreText: TextView   by lazy { root.findViewById<TextView>(R.id.expandable_description_more_info) }

    init {
        val inflater = LayoutInflater.from(container.context)
        root = inflater.inflate(R.layout.component_expandable_description, container, true)
    }

    /**
     * Because inflate attached the layout to the container, root is the container itself, so this
     * is the container's id.
     */
    override val containerId: Int
        get() = root.id

    override fun render(state: ExpandableDescriptionComponentState) {
        title.text = state.title
        initialDesc.text = state.initialDesc
        extraDesc.text = state.extraDesc

        // The toggle reads the current visibility rather than the state, so each tap flips between
        // GONE with the more-info label and VISIBLE with the show-less label.
        moreButton.setOnClickListener {
            moreText.text = if (extraDesc.visibility == View.GONE) {
                extraDesc.visibility = View.VISIBLE
                root.context.getString(R.string.gxp_history_show_less)
            } else {
                extraDesc.visibility = View.GONE
                root.context.getString(R.string.gxp_history_more_info)
            }
        }
        // The flag is cleared on the state object itself, so rendering the same instance again
        // does not reopen a part the user collapsed; a false flag leaves the visibility unchanged.
        if (state.initExpand) {
            state.initExpand = false
            extraDesc.visibility = View.VISIBLE
            moreText.text = root.context.getString(R.string.gxp_history_show_less)
        }
    }
}
