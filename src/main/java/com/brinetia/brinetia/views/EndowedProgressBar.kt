/*
 * Remaps progress so the bar never looks empty. Values below a threshold are scaled linearly into
 * the range from a minimum fraction of max up to that threshold. Values at or above the threshold
 * pass through unchanged. Both fractions are fixed in init from an XML attribute.
 */
package com.brinetia.brinetia.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import com.brinetia.brinetia.R
import kotlin.math.min
import kotlin.math.round

/**
 * A progress bar that always shows a minimum endowed amount of progress.
 *
 */
class EndowedProgressBar: ProgressBar {
    /**
     * Fraction of max shown when progress is 0, used when the attribute is absent.
     */
    private val defaultMinPercentage = 0.03333334f
    private var minPercentage = defaultMinPercentage
    private var acceleratePercentage = 0.1f

    constructor(context: Context) : super(context) {
        init(context, null)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?){
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.EndowedProgressBar, 0, 0)

        try {
            // Capped at 1 so the minimum never exceeds max; there is no lower bound.
            minPercentage = min(typedArray.getFloat(0, defaultMinPercentage), 1F)
            // Turns the field into the threshold fraction: by default 0.0333 + 0.9667 × 0.1 =
            // 0.13, so with max 100 only values below 13 are remapped.
            acceleratePercentage = minPercentage + (1 - minPercentage) * acceleratePercentage
        } finally {
            typedArray.recycle()
        }
    }

    /**
     * Recomputed on every read, so it follows later changes to max.
     */
    val minValue: Float get() {
        return minPercentage * max
    }

    @Synchronized
    override fun setProgress(progress: Int) {
        var newProgress = progress
        // The mapping meets the identity at the threshold: with max 100, 13 × 0.0967 / 0.13 + 3.33
        // = 13, so the bar does not jump there.
        if(newProgress < acceleratePercentage * max) {
            // Progress below the accelerate threshold is compressed to start at minValue. With max
            // 100 and defaults, 0 shows 3 and 3 shows round(2.23 + 3.33) = 6.
            newProgress = round((progress * (acceleratePercentage - minPercentage)) / acceleratePercentage + minValue).toInt()
        }
        super.setProgress(newProgress)
    }
}
