/*
 * A ConstraintLayout that builds a numbered list from a list of texts. The init block reads sizes,
 * spacing and colours from styled attributes and falls back to theme attributes. setText then
 * creates a number view and a text view for each entry. It chains the rows top to bottom through
 * constraints, and setNumberView places each number to the left of its text.
 */
package com.brinetia.brinetia.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.brinetia.common.text.BrinetiaBoldTextView
import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.extensions.getResourceId
import com.brinetia.brinetia.utils.ScreenUtils

class NumberedListTextView @JvmOverloads constructor(
    val c: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(c, attrs, defStyleAttr) {

    private var mTextSize = ScreenUtils.getPixels(c, 14f).toFloat()
    /**
     * This first holds a theme attribute id. init replaces it with a resolved colour int, and
     * mNumberTextColor works the same way.
     */
    private var mTextColor = R.attr.dialogText

    private var mNumberTextSize = ScreenUtils.getPixels(c,10).toFloat()
    private var mNumberTextColor = R.attr.dialogBackground
    private var mLineSpacing = 0
    private var mNumberMarginEnd = 0

    init {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.NumberedListTextView, 0, 0
        )
        try {
            // Values are read by index into the NumberedListTextView styleable, and the current
            // field value serves as the default.
            mTextSize = typedArray.getDimension(5, mTextSize)
            mLineSpacing =
                typedArray.getDimensionPixelSize(0, mLineSpacing)
            mNumberTextSize = typedArray.getDimension(3, mNumberTextSize)
            mNumberMarginEnd =
                typedArray.getDimensionPixelSize(1, mNumberMarginEnd)

            val color = typedArray.getResourceId(4, 0)
            // A resource id of 0 means no colour was given, so the theme attribute is resolved
            // instead.
            mTextColor = if (color == 0) getAttrColor(c, mTextColor) else ContextCompat.getColor(c, color)

            val colorNumber = typedArray.getResourceId(2, 0)
            mNumberTextColor = if (colorNumber == 0) getAttrColor(c, mNumberTextColor) else ContextCompat.getColor(c, colorNumber)

        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            typedArray.recycle()
        }
    }

    fun setNumberView(number: TextView, current: Int, contentId: Int) {
        number.text = current.toString()
        number.setBackgroundResource(
            getResourceId(
                number.context,
                R.attr.circle_numbered_list
            )
        )
        // A width of 0 together with the "W,1:1" ratio makes the width follow the height, so the
        // number view is square.
        val numbLayoutParams = LayoutParams(
            0, LayoutParams.WRAP_CONTENT
        )
        // The number sits between the parent's start and the content's start, and it shares the
        // content's baseline, so it lines up with the first line of text.
        numbLayoutParams.startToStart = id
        numbLayoutParams.endToStart = contentId
        numbLayoutParams.baselineToBaseline = contentId
        numbLayoutParams.marginEnd = mNumberMarginEnd
        numbLayoutParams.dimensionRatio = "W,1:1"

        number.layoutParams = numbLayoutParams
        number.gravity = Gravity.CENTER
        number.setTextSize(TypedValue.COMPLEX_UNIT_PX,mNumberTextSize)
        number.setTextColor(mNumberTextColor)
    }

    /**
     * Numbers begin at start. Empty entries are skipped without using a number, so ["a", "", "b"]
     * with start 1 shows 1 and 2. Views are added to any views already in the layout.
     */
    fun setText(entries: List<CharSequence>, start: Int = 1) {
        var mIndex = start
        var topView: View? = null
        entries.forEach {
            if (it.isEmpty()) return@forEach

            val numbTextView = BrinetiaBoldTextView(c).apply {
                // Generated ids are needed because the constraints refer to views by id.
                id = generateViewId()
            }
            val textView = BrinetiaTextView(c).apply {
                id = generateViewId()
            }

            setNumberView(numbTextView, mIndex, textView.id)

            textView.text = it
            val textLayoutParams = LayoutParams(
                0, LayoutParams.WRAP_CONTENT
            )
            textLayoutParams.startToEnd = numbTextView.id
            textLayoutParams.endToEnd = id

            // Only rows after the first are placed below the previous text view. The first row has
            // no top constraint, but every row gets mLineSpacing as its top margin.
            topView?.let { t ->
                textLayoutParams.topToBottom = t.id
            }
            textLayoutParams.topMargin = mLineSpacing
            textView.layoutParams = textLayoutParams
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,mTextSize)
            textView.setTextColor(mTextColor)

            addView(numbTextView)
            addView(textView)

            mIndex++
            topView = textView
        }
    }
}
