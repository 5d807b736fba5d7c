/*
 * Wraps a Canvas so callers can draw in unscaled units. Each shape call multiplies its
 * coordinates, radius and the paint's stroke width by scale, draws, and then divides them back.
 * The caller's Paint and RectF therefore end in the state they came in.
 */
package com.brinetia.brinetia.imageutils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

class ScalableCanvas (val canvas: Canvas, var scale: Float) {
    private fun scaleRect (rect: RectF, factor: Float){
        rect.top *= factor
        rect.bottom *= factor
        rect.left *= factor
        rect.right *= factor
    }

    fun drawArc(oval: RectF, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint){
        paint.strokeWidth *= scale
        scaleRect(oval,scale)
        canvas.drawArc(oval,startAngle,sweepAngle,useCenter,paint)
        // The oval belongs to the caller, so it is restored by 1/scale. With scale 2, left 5
        // becomes 10 for drawing and 5 again afterwards.
        scaleRect(oval,1/scale)
        paint.strokeWidth /= scale
    }

    fun drawCircle (cx:Float,cy:Float,radius:Float,paint: Paint){
        paint.strokeWidth *= scale
        canvas.drawCircle(cx*scale,cy*scale,radius*scale,paint)
        paint.strokeWidth /= scale
    }

    fun drawLine (startX:Float,startY:Float,stopX: Float,stopY:Float,paint: Paint) {
        paint.strokeWidth *= scale
        canvas.drawLine(startX*scale,startY*scale,stopX*scale,stopY*scale,paint)
        paint.strokeWidth /= scale
    }

    fun drawText(cx: Float, cy: Float, text: String, paint: Paint){
        canvas.drawText(text,cx,cy,paint)
    }
}
