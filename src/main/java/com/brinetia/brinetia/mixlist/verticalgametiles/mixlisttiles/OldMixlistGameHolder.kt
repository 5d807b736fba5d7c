/*
 * Extends the mixlist tile text setup with two circular badges that show the game's unit and pxp
 * multipliers. After the base text is set, both badges are drawn as CircleCount drawables in the
 * accent and background theme colours, with a stroke derived from CIRCLE_SIZE.
 */
package com.brinetia.brinetia.mixlist.verticalgametiles.mixlisttiles

import android.view.View
import android.widget.ImageView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.imageutils.CircleCount
import com.brinetia.brinetia.utils.ScreenUtils

class OldMixlistGameHolder(view: View) : MixlistGameHolder(view) {
    private val mUnitsMultView: ImageView = view.findViewById(R.id.game_item_unit_mult)
    private val mPXPMultView: ImageView = view.findViewById(R.id.game_item_pxp_mult)

    override fun setUpText(game: Game) {
        super.setUpText(game)
        val context = view.context
        // Without a context no colours can be resolved, so the badges are left as they were.
        if (context != null) {
            val primary = context.getAttrColor(R.attr.colorAccent)
            val background = context.getAttrColor(R.attr.drawableBackground)
            val strokeThickness = ScreenUtils.getPixels(context, CIRCLE_SIZE).toFloat()
            val density = ScreenUtils.getDensity(context)

            val unitDrawable = CircleCount(primary, 0, background, strokeThickness, density, 4, 3)
                    .setMultiplier(game.unitMultiplier.toFloat())
            mUnitsMultView.setImageDrawable(unitDrawable)

            val pxpDrawable = CircleCount(primary, 0, background, strokeThickness, density, 4, 3)
                    .setMultiplier(game.pxpMultiplier.toFloat())
            mPXPMultView.setImageDrawable(pxpDrawable)
        }
    }

    companion object {
        /**
         * Passed to ScreenUtils.getPixels to get the badge stroke thickness in pixels.
         */
        private const val CIRCLE_SIZE = 3f
    }
}
