/*
 * A labelled checkbox built from an inflated layout that holds a text label, an image acting as
 * the box, and a clickable area. Styled attributes set the label's text, colour, size and weight,
 * and choose between the plain and accent drawable sets. A click on the clickable area goes
 * through setCheckboxState, which flips state, swaps the image and notifies onStateChange.
 * setupCheckbox later replaces the label, can append a warning-coloured asterisk, and installs the
 * callback; it needs textView, which only init assigns.
 */
package com.brinetia.brinetia.fontviews

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.utils.ScreenUtils
import androidx.constraintlayout.widget.ConstraintLayout

class BrinetiaCheckbox : ConstraintLayout {

    private lateinit var textView: BrinetiaTextView
    private lateinit var checkbox: ImageView

    private var withAccent = false
    var onStateChange: ((Boolean)->Unit)? = null

    /**
     * Starts true, which matches the selected image that init shows; only setCheckboxState changes
     * it afterwards.
     */
    var state = true
        private set

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.button_checkbox, this, true)

        // A size of 14 is converted through ScreenUtils.getPixels and used when no textSize
        // attribute is given, so both values are in pixels for the COMPLEX_UNIT_PX call below.
        val defaultSize = ScreenUtils.getPixels(
            context,
            14F
        ).toFloat()
        // The typed array is recycled in finally, so it is returned even if reading an attribute
        // throws.
        with(context.theme.obtainStyledAttributes(attrs, R.styleable.BrinetiaCheckbox, -1, 0)) {
            try {
                withAccent = getBoolean(
                        R.styleable
                            .BrinetiaCheckbox_withAccent, false)

                // Extract values from theme
                val useBoldText = getBoolean(
                        R.styleable
                            .BrinetiaCheckbox_useBoldText, false)
                val checkboxText = getString(
                        R.styleable
                            .BrinetiaCheckbox_text) ?: ""
                val checkboxTextColor = getColor(
                        R.styleable
                            .BrinetiaCheckbox_textColor, context.getAttrColor(R.attr.colorPrimaryText))
                val textSize = getDimension(
                        R.styleable
                            .BrinetiaCheckbox_textSize, defaultSize)

                // Set text properties
                textView = findViewById(R.id.brinetia_checkbox_text)
                if (useBoldText) {
                    textView.setTextWeight(Typeface.BOLD)
                }
                textView.text = checkboxText
                textView.setTextSize(COMPLEX_UNIT_PX, textSize)
                textView.setTextColor(checkboxTextColor)

                // Change relative size of checkbox
                checkbox = findViewById(R.id.brinetia_checkbox_button)
                // The box is made square with its side equal to the text size in pixels, so 42.0f
                // gives 42 by 42. If layoutParams is null, the inflated size is kept.
                checkbox.layoutParams?.let { params ->
                    params.height = textSize.toInt()
                    params.width = textSize.toInt()
                }

                // Update checkbox picture
                val accentId = if(withAccent) R.attr.brinetia_checkbox_accent_selected else R.attr.brinetia_checkbox_selected
                checkbox.setImageDrawable(createDrawable(context, accentId))
            } finally {
                recycle()
            }
        }

        // If the layout has no clickable view, nothing toggles the checkbox.
        findViewById<View?>(R.id.brinetia_checkbox_clickable)?.setOnClickListener {
            setCheckboxState(!state)
        }
    }

    /**
     * Returns early when the state is unchanged, so repeated calls neither redraw nor fire the
     * callback. Passing noInvoke as true updates the image without notifying.
     */
    private fun setCheckboxState(state: Boolean, noInvoke: Boolean = false) {
        if(this.state == state) return
        this.state = state

        // Four drawables are chosen by state and accent. For example, unchecked with accent uses
        // brinetia_checkbox_accent_unselected.
        val drawableRes = if(state) {
            if(withAccent) R.attr.brinetia_checkbox_accent_selected
            else R.attr.brinetia_checkbox_selected
        } else {
            if(withAccent) R.attr.brinetia_checkbox_accent_unselected
            else R.attr.brinetia_checkbox_unselected
        }
        checkbox.setImageDrawable(createDrawable(context, drawableRes))
        // Asks for a new layout pass so the view is measured again with the new image.
        checkbox.requestLayout()

        if(!noInvoke) onStateChange?.invoke(state)
    }

    /**
     * Overwrites the label read from attributes and any earlier callback. It does not change state
     * or fire the callback.
     */
    fun setupCheckbox(text: CharSequence, useAsterisk: Boolean, onStateChange: (Boolean)->Unit) {
        val checkboxText = SpannableStringBuilder(text)
        if(useAsterisk) {
            val full = context.getString(R.string.symbol_asterisk)
            val symbol = context.getString(R.string.symbol_asterisk)
            val ss = SpannableString(symbol)
            val color = context.getAttrColor(R.attr.warningText)
            // The colour span runs over the whole asterisk string, so the appended symbol shows in
            // the theme's warningText colour.
            ss.setSpan(ForegroundColorSpan(color), 0, full.length, 0)
            checkboxText.append(ss)
        }

        textView.text = checkboxText
        this.onStateChange = onStateChange
    }
}
