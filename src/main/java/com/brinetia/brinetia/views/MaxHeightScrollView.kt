package com.brinetia.brinetia.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import com.brinetia.brinetia.R

/**
 * Scroll view wrapper with a max height set through its attributes.
 *
 */
class MaxHeightScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {
    private var maxHeight = -1

    init {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView, 0, 0)

        try {
            // The dimension is truncated to whole pixels; an absent attribute gives 0, which
            // disables the cap.
            maxHeight = typedArray.getDimension(0, 0f).toInt()
        } finally {
            typedArray.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A cap of zero or less falls straight through to ScrollView's own measuring.
        if (maxHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val modeHeight = MeasureSpec.getMode(heightMeasureSpec)
        var newHeightMeasureSpec = heightMeasureSpec
        newHeightMeasureSpec = when (modeHeight) {
            // With a maximum of 500, a parent offering at most 800 is told at most 500; a smaller
            // offer of 300 stays 300.
            MeasureSpec.AT_MOST -> MeasureSpec.makeMeasureSpec(
                height.coerceAtMost(maxHeight),
                MeasureSpec.AT_MOST
            )
            // Even an exact height from the parent is shrunk to the cap.
            MeasureSpec.EXACTLY -> MeasureSpec.makeMeasureSpec(
                height.coerceAtMost(maxHeight),
                MeasureSpec.EXACTLY
            )
            // An unbounded offer becomes an upper bound of maxHeight, so the view sizes to its
            // content but no taller than the cap.
            MeasureSpec.UNSPECIFIED -> MeasureSpec.makeMeasureSpec(
                maxHeight,
                MeasureSpec.AT_MOST
            )
            else -> newHeightMeasureSpec
        }
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
    }
}
