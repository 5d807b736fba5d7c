/*
 * Describes, one object per tutorial step, where the highlight goes and on which screen it may
 * appear. A step holds either a target view id with an optional tab or list position, or a fixed
 * hole given by top, height and block sizes, plus alignment, layout direction and a background
 * code. The companion builds nine shared step instances in refreshTutorialMeasurements. That runs
 * once when the companion is first used, and again on each TutorialOverlay.show, which maps its
 * step numbers to these instances and checks the background code before rendering.
 */
package com.brinetia.brinetia.tutorial

import android.content.Context
import android.view.View
import com.brinetia.brinetia.R
import com.brinetia.brinetia.main.RedesignedTopBar
import com.brinetia.brinetia.utils.ScreenUtils

class TutorialMeasurements(var background: Int) {

    companion object {
        internal const val TOP_BAR_PADDING = 50
        internal const val TOP_EDGE_PADDING = 12
        internal const val BOTTOM_EDGE_PADDING = 12

        internal const val BOTTOM_BAR_GAMES_BIAS = 0.1f
        internal const val BOTTOM_BAR_SHOP_BIAS = 0.5f

        internal const val REMOVE_STALE_TUTORIAL_DELAY = 1000L

        internal lateinit var WELCOME: TutorialMeasurements
        internal lateinit var CHECK_GAMES: TutorialMeasurements
        internal lateinit var GAMES: TutorialMeasurements
        internal lateinit var GXP: TutorialMeasurements
        internal lateinit var UNITS: TutorialMeasurements
        internal lateinit var UNIT_MULTIPLIER: TutorialMeasurements
        internal lateinit var PXP_MULTIPLIER: TutorialMeasurements
        internal lateinit var SHOP: TutorialMeasurements
        internal lateinit var CHECK_SHOP: TutorialMeasurements

        init {
            // Filling the lateinit fields here means the first read of any step, such as WELCOME,
            // never throws UninitializedPropertyAccessException before an explicit refresh.
            refreshTutorialMeasurements()
        }

        private fun getWelcomeMeasurements(): TutorialMeasurements {
            return TutorialMeasurements(0)
        }

        /**
         * Targets a tab inside R.id.tabs by index; direction 0 equals View.LAYOUT_DIRECTION_LTR,
         * and background 0 accepts any MainActivity.
         */
        private fun getTabMeasurements(tabPosition: Int, alignment: Int): TutorialMeasurements {
            val measurements = TutorialMeasurements(0)
            measurements.id = R.id.tabs
            measurements.tabPosition = tabPosition
            measurements.alignment = alignment
            measurements.direction = 0

            return measurements
        }

        private fun getIDMeasurements(id: Int, alignment: Int, direction: Int): TutorialMeasurements {
            val measurements = TutorialMeasurements(0)
            measurements.id = id
            measurements.alignment = alignment
            measurements.direction = direction

            return measurements
        }

        /**
         * Builds a step with no view id that highlights a fixed region. Only top, blockHeight and
         * bottomBlock later go through ScreenUtils.getPixels, while height is read raw. For GAMES
         * this is top 130, height 220, blockHeight 135, bottomBlock 65 on background 1.
         */
        private fun getBigHoleMeasurements(top: Int, height: Int, blockHeight: Int, bottomBlock: Int, background: Int): TutorialMeasurements {
            val measurements = TutorialMeasurements(background)
            measurements.top = top
            measurements.height = height
            measurements.alignment = 1
            measurements.direction = View.LAYOUT_DIRECTION_RTL
            measurements.blockHeight = blockHeight
            measurements.bottomBlock = bottomBlock

            return measurements
        }

        /**
         * Background is fixed at 3, so these steps pass TutorialOverlay.correctBackground only
         * inside GameDetails.
         */
        private fun getGameDetailsIDMeasurements(id: Int, recyclerPosition: Int, alignment: Int, direction: Int, wide: Boolean): TutorialMeasurements {
            val measurements = TutorialMeasurements(3)
            measurements.id = id
            measurements.alignment = alignment
            measurements.direction = direction
            measurements.recyclerPosition = recyclerPosition
            measurements.wide = wide

            return measurements
        }

        /**
         * Each call replaces all nine step instances with new objects, so a reference kept from
         * before a refresh keeps the old values.
         */
        internal fun refreshTutorialMeasurements() {
            WELCOME = getWelcomeMeasurements()
            UNITS = getIDMeasurements(RedesignedTopBar.getLayoutIdOfTopBarButton(3), 2, View.LAYOUT_DIRECTION_LTR)
            CHECK_SHOP = getIDMeasurements(R.id.shop_tab, 1, View.LAYOUT_DIRECTION_RTL)
            SHOP = getBigHoleMeasurements(130, 210, 0, 65, 2)
            CHECK_GAMES = getIDMeasurements(R.id.games_tab, 0, View.LAYOUT_DIRECTION_RTL)
            GAMES = getBigHoleMeasurements(130, 220, 135, 65, 1)
            GXP = getGameDetailsIDMeasurements(R.id.gxp_history_shrink, 0, 1, View.LAYOUT_DIRECTION_LTR, false)
            UNIT_MULTIPLIER = getGameDetailsIDMeasurements(R.id.unit_section, 0, 1, View.LAYOUT_DIRECTION_LTR, false)
            PXP_MULTIPLIER = getGameDetailsIDMeasurements(R.id.pxp_holder, 1, 1, View.LAYOUT_DIRECTION_RTL, false)
        }
    }

    /**
     * Stays -1 unless set by getTabMeasurements.
     */
    internal var tabPosition: Int = -1

    internal var alignment = 0
    internal var direction = 0
    /**
     * top, blockHeight and bottomBlock are private raw values, readable only through the getters
     * below, which pass them through ScreenUtils.getPixels with the caller's Context.
     */
    private var top = 0

    private var blockHeight = 0
    private var bottomBlock = 0

    internal var recyclerPosition = 0
    internal var wide = false
    internal var height = 0
    internal var id = 0

    internal fun getTop(context: Context): Int {
        return ScreenUtils.getPixels(context, top)
    }

    internal fun getBlockHeight(context: Context): Int {
        return ScreenUtils.getPixels(context, blockHeight)
    }

    internal fun getBottomBlockHeight(context: Context): Int {
        return ScreenUtils.getPixels(context, bottomBlock)
    }

}
