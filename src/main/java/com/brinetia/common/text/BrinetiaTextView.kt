/*
 * Text view that sets a typeface from textWeight, tightened letter spacing and optional uniform
 * auto-sizing from XML attributes, taking its fonts from TypefaceManager. Each constructor funnels
 * into init, which reads all attributes before applying the typeface and sizing. setTextWeight
 * swaps the font after construction.
 */
package com.brinetia.common.text

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import com.brinetia.common.R
import kotlin.math.roundToInt

open class BrinetiaTextView : AppCompatTextView {

    private var textWeight = 0
    /**
     * Smallest auto-size text size in pixels; 0 leaves auto-sizing off.
     */
    private var autoSizeTo : Int = 0

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?=null) {
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.BrinetiaTextView, 0, 0)
        try {
            // getDimension converts the sp or dp value to pixels, and rounding gives the
            // whole-pixel sizes the auto-size configuration takes.
            autoSizeTo = attributes.getDimension(R.styleable.BrinetiaTextView_autoSizeTo, 0f).roundToInt()
            textWeight = attributes.getInt(R.styleable.BrinetiaTextView_textWeight, textWeight)
        } finally {
            attributes.recycle()
        }

        // The layout editor preview skips loading fonts from assets.
        if(!isInEditMode) setTypeface(TypefaceManager.getTypeface(context, textWeight))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            letterSpacing = TypefaceManager.TEXT_SPACING_ADJUSTMENT
        }

        // Shrink the text down to autoSizeTo (in px) when it does not fit
        if(autoSizeTo > 0 && autoSizeTo < textSize.toInt()) {
            // Sizes step by 1 px from autoSizeTo up to the current text size. For example,
            // autoSizeTo 12px with textSize 16px allows 12, 13, 14, 15 or 16.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, autoSizeTo, textSize.toInt(), 1, TypedValue.COMPLEX_UNIT_PX
            )
        }
    }

    /**
     * Only the typeface changes; the weight stored by init stays as it was.
     */
    fun setTextWeight(textWeight: Int) {
        if(!isInEditMode) setTypeface(TypefaceManager.getTypeface(context, textWeight))
    }
}
