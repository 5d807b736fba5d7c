/*
 * Draws a Code128 barcode for the current barCode string onto the view's canvas each time the view
 * is drawn. Sizes and margins come from XML attributes read once in init, with the field values as
 * defaults. Assigning barCode invalidates the view, so onDraw runs again and rebuilds the barcode
 * from scratch with the new data.
 */
package com.brinetia.brinetia.views.purchaseviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import com.brinetia.brinetia.R
import com.brinetia.brinetia.utils.ScreenUtils
import com.onbarcode.barcode.android.AndroidColor
import com.onbarcode.barcode.android.AndroidFont
import com.onbarcode.barcode.android.Code128

class BarCodeView : View {
    /**
     * When the view is built from code alone, init is never called, so every field keeps its
     * default.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(context, attrs) }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(context, attrs) }

    private var barLinesHeight: Float = 64F
    private var horizontalMargins: Float = 0F
    private var verticalMargins: Float = 0F
    private var resolution = 72
    private var barCodeTextSize = 12F

    /**
     * Setting this schedules a redraw. An empty value makes addBarcode return early, so no barcode
     * is drawn.
     */
    var barCode: String = ""
        set(value) {
            field = value
            invalidate()
        }

    private fun addBarcode(canvas: Canvas?) {
        if (barCode.isEmpty()) { return }
        val code128 = Code128()

        code128.data = barCode
        code128.setProcessTilde(false)
        code128.uom = 0

        // The bar module width shrinks as the code gets longer. On a 1080 px wide screen, a
        // 13-character code gives 1080 / 150 = 7.2.
        code128.x = (ScreenUtils.getScreenWidthPixels(context) / getBarCodeScreenFraction(barCode))
        code128.y = barLinesHeight
        code128.leftMargin = horizontalMargins
        code128.rightMargin = horizontalMargins
        code128.topMargin = verticalMargins
        code128.bottomMargin = verticalMargins

        code128.resolution = resolution

        code128.setForeColor(AndroidColor.black)
        code128.setBackColor(AndroidColor.white)

        code128.setShowText(true)
        // The text margin is half of what the vertical margin leaves after the text size. With a
        // 40 px margin and 12 px text, that is (40 - 12) / 2 = 14.
        code128.setTextMargin(((verticalMargins - barCodeTextSize) / 2))
        code128.setTextFont(AndroidFont("Arial", Typeface.NORMAL, barCodeTextSize.toInt()))
        code128.setTextColor(AndroidColor.black)

        code128.drawBarcode(canvas, RectF(0F,0F,0F,0F))
    }

    /**
     * Maps the code length to a screen-width divisor: up to 12 characters gives 121, 13–14 gives
     * 150, 15–18 gives 170 and anything longer gives 181.
     */
    private fun getBarCodeScreenFraction(barCode: String): Float {
        return when {
            barCode.length <= 12 -> 121F
            barCode.length <= 14 -> 150F
            barCode.length <= 18 -> 170F
            else -> 181F
        }
    }

    private fun init(context: Context, attrs: AttributeSet) {
        val attrArray = context.theme.obtainStyledAttributes(attrs, R.styleable.BarCodeView, 0, 0)
        try {
            barLinesHeight = attrArray.getDimension(R.styleable.BarCodeView_bar_line_height, barLinesHeight)

            horizontalMargins = attrArray.getDimension(R.styleable.BarCodeView_bar_horizontal_margin, horizontalMargins)
            verticalMargins = attrArray.getDimension(R.styleable.BarCodeView_bar_vertical_margin, verticalMargins)

            resolution = attrArray.getInteger(R.styleable.BarCodeView_code_resolution, resolution)

            barCodeTextSize = attrArray.getDimension(R.styleable.BarCodeView_bar_code_text_size, barCodeTextSize)
        } finally {
            // The call sits in finally so the styled attributes are released even if a read
            // throws.
            attrArray.recycle()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        addBarcode(canvas)
    }
}
