/*
 * A linear layout manager that forces each child's size along the scroll axis to a fraction of the
 * available space, so items fill most or all of the view. Every path that creates child layout
 * params goes through scaledLayoutParams, which leaves the other axis alone. The size is measured
 * from the recycler's inner size, or from the screen size when the child asks for MATCH_PARENT.
 */
package com.brinetia.brinetia.views.recyclerviews

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.utils.ScreenUtils
import kotlin.jvm.JvmOverloads

class PercentLinearLayoutManager : LinearLayoutManager {
    companion object {
        const val FULL = 1F
        const val NEARLY_FULL = 0.97F
    }

    private var context: Context? = null
    /**
     * Defaults to 0.97. setRatio only affects layout params generated after the call.
     */
    private var ratio: Float = NEARLY_FULL

    @JvmOverloads
    constructor(context: Context?, orientation: Int = RecyclerView.VERTICAL, reverseRecycle: Boolean = false) : super(context, orientation, reverseRecycle) {
        this.context = context
    }

    /**
     * This constructor leaves context null, and phoneHeight and phoneWidth pass that value to
     * ScreenUtils.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        val params = super.generateDefaultLayoutParams()
        return scaledLayoutParams(params)
    }

    override fun generateLayoutParams(c: Context?, attrs: AttributeSet?): RecyclerView.LayoutParams {
        val params = super.generateLayoutParams(c, attrs)
        return scaledLayoutParams(params)
    }

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams?): RecyclerView.LayoutParams {
        val params = super.generateLayoutParams(lp)
        return scaledLayoutParams(params)
    }

    private fun scaledLayoutParams(layoutParams: RecyclerView.LayoutParams): RecyclerView.LayoutParams {
        when (orientation) {
            // With ratio 0.97 and a 1000 px tall recycler that has 20 px padding top and bottom,
            // the child height is (1000 - 40) * 0.97 = 931.2, truncated to 931.
            RecyclerView.VERTICAL -> layoutParams.height = ((if (layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) verticalSpace else phoneHeight) * this.ratio).toInt()
            RecyclerView.HORIZONTAL -> layoutParams.width = ((if (layoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT) horizontalSpace else phoneWidth) * this.ratio).toInt()
        }
        return layoutParams
    }

    private val verticalSpace: Int
        get() {
            return this.height - this.paddingTop - this.paddingBottom
        }

    private val horizontalSpace: Int
        get() {
            return this.width - this.paddingStart - this.paddingEnd
        }

    private val phoneHeight: Int
        get() {
            return ScreenUtils.getScreenHeightPixels(context) - this.paddingTop - this.paddingBottom
        }

    private val phoneWidth: Int
        get() {
            return ScreenUtils.getScreenWidthPixels(context) - this.paddingStart - this.paddingEnd
        }

    fun setRatio(ratio: Float) {
        this.ratio = ratio
    }
}
