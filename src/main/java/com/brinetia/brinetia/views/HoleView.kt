package com.brinetia.brinetia.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.getAttrColor

/**
 * The tutorial's dimmed backdrop: fills the whole view with the overlay colour except for one
 * clear rectangle over the view being explained. A zero-size hole dims everything.
 */
class HoleView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getAttrColor(R.attr.tutorialOverlayGradient)
        style = Paint.Style.FILL
    }
    private val hole = RectF()
    private val path = Path()

    fun setParameters(top: Int, left: Int, width: Int, height: Int) {
        hole.set(left.toFloat(), top.toFloat(), (left + width).toFloat(), (top + height).toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        path.reset()
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        if (hole.width() > 0 && hole.height() > 0) {
            path.addRect(hole, Path.Direction.CW)
        }
        canvas.drawPath(path, paint)
    }
}
