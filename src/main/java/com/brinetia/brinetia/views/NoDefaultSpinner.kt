/*
 * A spinner whose collapsed view shows nothing and which works as a menu of actions. bindActions
 * installs an adapter that hides the closed item view. It runs the action whose index matches the
 * selected position. The setSelection overrides report a re-selection of the current item as a new
 * selection, so the same action can run again.
 */
package com.brinetia.brinetia.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatSpinner
import com.brinetia.brinetia.R

class NoDefaultSpinner : AppCompatSpinner {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    fun bindActions(
        labels: List<String>,
        actions: List<(AdapterView<*>, View, Int, Long) -> Unit>,
        dropDownAction: ((View?, Int) -> Unit)? = null
    ){
        // The listener is cleared before the adapter is set and item 0 is selected, so that setup
        // cannot trigger any action.
        onItemSelectedListener = null
        // A new adapter is built on each call, and labels and actions are matched by index.
        adapter = object:ArrayAdapter<String>(context,R.layout.item_menu,labels){
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                // Each drop-down row gets the selector background, then dropDownAction can style
                // it further by position.
                view?.setBackgroundResource(R.drawable.md_selector)
                dropDownAction?.invoke(view,position)
                return view
            }
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                // The closed spinner hides its selected item, so no label appears as a default
                // choice.
                view.visibility = GONE
                return view
            }
        }
        setSelection(0, false)
        // The listener is attached only when the posted runnable runs on the UI thread, and no
        // listener is set until then.
        post {
            onItemSelectedListener =
                object :OnItemSelectedListener {
                    override fun onItemSelected(
                        adapterView: AdapterView<*>,
                        view: View,
                        pos: Int,
                        l: Long
                    ) {
                        // A position with no matching action does nothing.
                        actions.getOrNull(pos)?.invoke(adapterView,view,pos,l)
                    }
                    override fun onNothingSelected(adapterView: AdapterView<*>) {}
                }
        }
    }

    override fun setSelection(position: Int) {
        // This is checked before super changes selectedItemPosition. AdapterView does not report a
        // selection that has not changed, so this override reports it itself.
        val sameSelected = position == selectedItemPosition
        super.setSelection(position)
        if (sameSelected) {
            onItemSelectedListener?.onItemSelected(
                this, selectedView, position, selectedItemId)
        }
    }

    override fun setSelection(position: Int, animate: Boolean) {
        // This mirrors the one-argument override, so both paths run the action again when the
        // current item is chosen again.
        val sameSelected = position == selectedItemPosition
        super.setSelection(position, animate)
        if (sameSelected) {
            onItemSelectedListener?.onItemSelected(
                this, selectedView, position, selectedItemId)
        }
    }

}
