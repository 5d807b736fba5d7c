/*
 * Shows a horizontal row of dotCount tinted circle dots, one of which is drawn with the selected
 * size and color. Styled attributes supply the colors, sizes, spacing and count. setUpDots removes
 * and rebuilds every dot for a given selected index.
 */
package com.brinetia.brinetia.imageutils

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createTintedDrawable

class DotCount: LinearLayout {

    private var colorSelected = 0
    private var colorUnselected = 0
    private var sizeSelected = 0
    private var sizeUnselected = 0

    private var dotSpacing = 0
    private var dotCount = 0

    /**
     * Every constructor calls setUpDots(0) while dotCount is still 0, before any attributes are
     * read. A new view therefore has no dots until setUpDots is called again.
     */
    constructor(context: Context) : super(context) {
        orientation = LinearLayout.HORIZONTAL
        setUpDots(0)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        orientation = LinearLayout.HORIZONTAL
        setUpDots(0)
        getAttributes(attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet, style: Int): super(context, attributeSet, style) {
        orientation = LinearLayout.HORIZONTAL
        setUpDots(0)
        getAttributes(attributeSet)
    }

    private fun getAttributes(attrs: AttributeSet) {
        val a = context.theme.obtainStyledAttributes(
                attrs, R.styleable.DotCount, 0, 0
        )

        try {
            colorSelected = a.getColor(0, 0)
            sizeSelected = a.getDimensionPixelSize(4, 0)
            colorUnselected = a.getColor(1, 0)
            sizeUnselected = a.getDimensionPixelSize(5, 0)
            
            dotSpacing = a.getDimensionPixelSize(3, 0)
            dotCount = a.getInteger(2, 0)
        } finally {
            // The typed array is recycled even if a read throws.
            a.recycle()
        }
    }

    /**
     * A location outside 0 until dotCount leaves every dot unselected.
     */
    fun setUpDots(location: Int) {
        removeAllViews()

        for (i in (0 until dotCount)) {
            val imageView = ImageView(context)
            addView(imageView)
            setVerticalGravity(Gravity.CENTER_VERTICAL)

            // The margin trims the selected dot's padding so that both kinds of dot get the same
            // slot width. With spacing 10, selected 8 and unselected 4, margin is 3, so the
            // selected slot is 8 + 6 = 14 and the unselected one is 4 + 10 = 14. Integer division
            // can leave them one pixel apart when the sizes differ by an odd amount.
            val margin = (dotSpacing / 2) - (sizeSelected - sizeUnselected) / 2
            var params: ViewGroup.LayoutParams = imageView.layoutParams
            // The cast relies on addView having given the ImageView LinearLayout's default layout
            // params, which extend MarginLayoutParams.
            params = params as ViewGroup.MarginLayoutParams

            if (i == location) {
                params.height = sizeSelected
                params.width = sizeSelected + 2 * margin
                imageView.setPaddingRelative(margin, 0, margin, 0)
                imageView.setImageDrawable(context.createTintedDrawable(R.drawable.circle_blank, colorSelected))
            } else {
                params.height = sizeUnselected
                params.width = sizeUnselected + 2 * (dotSpacing / 2)
                imageView.setPaddingRelative(dotSpacing / 2, 0, dotSpacing / 2, 0)
                imageView.setImageDrawable(context.createTintedDrawable(R.drawable.circle_blank, colorUnselected))
            }
            imageView.layoutParams = params
        }
    }
}
