/*
 * Extends ProgressRingDrawable with two optional overlays: a large fire image, and a small unit or
 * fire icon with a count. The chained drawFire and drawUnits calls switch them on and return the
 * ring itself. draw lets the superclass draw first, then paints each enabled overlay onto the
 * superclass's canvasHolder at fixed positions converted with ScreenUtils.getPixels. Icons are
 * loaded on the first draw that needs them and then kept, so a setter call after that does not
 * swap an icon already loaded.
 */
package com.brinetia.brinetia.dailyplay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import com.brinetia.common.text.TypefaceManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.imageutils.ProgressRingDrawable
import com.brinetia.brinetia.utils.ScreenUtils

class DailyPlayProgressRing(context: Context, @AttrRes topColor: Int, size: Float, stroke: Float, @AttrRes bottomColor: Int): ProgressRingDrawable(context, topColor, size, stroke, bottomColor) {

    private var dailyPlayFire: Drawable? = null
    private var dailyPlayUnit: Drawable? = null
    private var darkFire: Boolean = false

    private var displayFire = false
    private var displayUnits = false
    private var unitRedFire = false

    private var unitTextColor = 0
    private var unitTextSize: Float = 0F
    private var unitsValue = 0

    private var scalingFactor = 1.15

    private var dailyEconomy = true

    /**
     * This paint is built while the fields above are still 0, so the text has no colour or size
     * until drawUnits copies values in. Centre alignment makes the text x the midpoint of the
     * number.
     */
    private val textPaint = Paint().apply {
        this.isAntiAlias = true
        this.color = unitTextColor
        this.textSize = unitTextSize
        this.textAlign = Paint.Align.CENTER
        this.typeface = TypefaceManager.getBoldTypeface(context)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        if (displayFire) {
            // Loaded once and kept, so a later drawFire call with another darkFire value keeps the
            // first image.
            dailyPlayFire = dailyPlayFire ?: if (darkFire) {
                context.createDrawable(R.attr.icon_daily_play_progress_bar_dark)
            } else {
                context.createDrawable(R.attr.icon_daily_play_progress_bar)
            }

            // Before conversion, the box runs from (73, 66) to (110, 66 + 37*fireRatio ≈ 105.9).
            // Every edge, the offsets included, is multiplied by scalingFactor, so a factor above
            // 1 both enlarges the image and moves it away from the origin.
            val imageEndX: Int = Math.round(ScreenUtils.getPixels(context, BIG_FIRE_END) * scalingFactor).toInt()
            // the height follows the width so the image keeps its ratio
            val imageEndY: Int = Math.round(ScreenUtils.getPixels(context, BIG_FIRE_TOP + (BIG_FIRE_END - BIG_FIRE_START) * fireRatio) * scalingFactor).toInt()
            val imageStartX: Int = Math.round(ScreenUtils.getPixels(context, BIG_FIRE_START) * scalingFactor).toInt()
            val imageStartY: Int = Math.round(ScreenUtils.getPixels(context, BIG_FIRE_TOP) * scalingFactor).toInt()

            dailyPlayFire?.apply {
                setBounds(imageStartX, imageStartY, imageEndX, imageEndY)
                draw(canvasHolder.canvas)
            }
        }

        if (displayUnits) {
            // With no daily economy and no units, a red or dark fire replaces the unit icon and
            // uses the SMALL_FIRE bounds. A positive count, or the daily economy, shows the unit
            // icon in the 20..30 square instead.
            val unit = when {
                !dailyEconomy && unitsValue <= 0 -> {
                    if (unitRedFire) {
                        R.attr.icon_daily_play_progress_bar_red
                    } else {
                        R.attr.icon_daily_play_progress_bar_dark
                    }
                }
                else -> R.attr.icon_unit_progress_bar
            }

            dailyPlayUnit = dailyPlayUnit ?: context.createDrawable(unit)

            val unitStartX = ScreenUtils.getPixels(context, if (!dailyEconomy && unitsValue <= 0) SMALL_FIRE_START else SMALL_UNIT_START)
            val unitStartY = ScreenUtils.getPixels(context, if (!dailyEconomy && unitsValue <= 0) SMALL_FIRE_TOP else SMALL_UNIT_TOP)
            val unitEndX = ScreenUtils.getPixels(context, if (!dailyEconomy && unitsValue <= 0) SMALL_FIRE_END else SMALL_UNIT_END)
            // The small fire keeps the fire ratio, so its bottom edge is 18 + 14*fireRatio ≈ 33.1.
            val unitEndY = ScreenUtils.getPixels(context, if (!dailyEconomy && unitsValue <= 0) SMALL_FIRE_TOP + (SMALL_FIRE_END - SMALL_FIRE_START) * fireRatio else SMALL_UNIT_BOTTOM)

            dailyPlayUnit?.apply {
                setBounds(unitStartX, unitStartY, unitEndX, unitEndY)
                draw(canvasHolder.canvas)
            }

            // The count is drawn only when positive. It is centred at x 33 in the daily economy
            // and at x 36 otherwise, with y at 29.
            if (unitsValue > 0) {
                val textX = if (dailyEconomy) ScreenUtils.getPixels(context, UNIT_SINGLE_START).toFloat()
                else ScreenUtils.getPixels(context, UNIT_DOUBLE_START).toFloat()
                val textY = ScreenUtils.getPixels(context, UNIT_END).toFloat()

                canvasHolder.drawText(textX, textY, unitsValue.toString(), textPaint)
            }
        }
    }

    /**
     * Turns on the big fire; scalingFactor replaces the 1.15 default and multiplies the fire's
     * bounds.
     */
    fun drawFire(scalingFactor: Double, darkFire: Boolean = false) : DailyPlayProgressRing {
        this.displayFire = true
        this.scalingFactor = scalingFactor
        this.darkFire = darkFire

        return this
    }

    /**
     * Turns on the small overlay and copies the colour and size into textPaint at once, since the
     * paint was built with zeros. textSize accepts any Number and is stored as a Float.
     */
    fun drawUnits(@ColorInt color: Int, textSize: Number, unitValue: Int, unitRedFire: Boolean, dailyEconomy:Boolean): DailyPlayProgressRing {
        this.displayUnits = true
        this.unitTextColor = color
        this.unitTextSize = textSize.toFloat()
        this.unitsValue = unitValue
        this.unitRedFire = unitRedFire
        this.dailyEconomy = dailyEconomy

        this.textPaint.color = unitTextColor
        this.textPaint.textSize = unitTextSize

        return this
    }

    companion object {
        /**
         * Height over width of the fire image, about 1.077; each fire's bottom edge is derived
         * from its width with this ratio.
         */
        private const val fireRatio = (43.96/40.82).toFloat() //initial image ratio

        //CROP BOUNDS FIRE
        private const val FIRE_WIDTH = 40.82 //part from initial image
        private const val FIRE_HEIGHT = 43.96 //part from initial image
        // THIS AREA IS TOP LEFT OF THE FIRE
        private const val BIG_FIRE_START = 73
        private const val BIG_FIRE_TOP = 66
        // THIS AREA IS BOTTOM RIGHT OF THE FIRE
        private const val BIG_FIRE_END = 110

        //CROP BOUNDS UNITS
        private const val UNIT_SINGLE_START = 33
        private const val UNIT_DOUBLE_START = 36
        private const val UNIT_END = 29

        private const val SMALL_FIRE_START = 19f
        private const val SMALL_FIRE_TOP = 18f
        private const val SMALL_FIRE_END = 33f
        private const val SMALL_UNIT_START = 20f
        private const val SMALL_UNIT_TOP = 20f
        private const val SMALL_UNIT_END = 30f
        private const val SMALL_UNIT_BOTTOM = 30f
    }
}
