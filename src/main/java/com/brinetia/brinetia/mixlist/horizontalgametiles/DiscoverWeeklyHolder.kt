/*
 * Binds one game to a card in a horizontal list. It sets the title, two circular multiplier images
 * built from theme colors and the game's unit and pxp multipliers, and a background image loaded
 * from the game's URL. The click listener is set once in init; it logs an analytics event and
 * opens details for whichever item is bound at that moment. The adapter drives the lifecycle:
 * onBind fills the views, reset runs when the view leaves the window, and onRecycle unloads the
 * image before the superclass recycle step.
 */
package com.brinetia.brinetia.mixlist.horizontalgametiles

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.imageutils.CircleCount
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class DiscoverWeeklyHolder(val view: View) : SimpleViewHolder<Game>(view),
    OldHorizontalViewHolder {

    companion object {
        /**
         * Stroke size given to ScreenUtils.getPixels on each bind; the result is the ring
         * thickness for both multiplier drawables.
         */
        private const val CIRCLE_SIZE = 3f
    }

    private val unitsMultView: ImageView = view.findViewById(R.id.discover_weekly_unit_mult)
    private val pxpMultView: ImageView = view.findViewById(R.id.discover_weekly_pxp_mult)
    private val unitsWordView: TextView = view.findViewById(R.id.discover_weekly_units)
    private val pxpWordView: TextView = view.findViewById(R.id.discover_weekly_pxp)
    private val gameImageView: ImageView = view.findViewById(R.id.discover_weekly_background)
    private val titleView: TextView = view.findViewById(R.id.discover_weekly_name)
    private val card: ShrinkableConstraintLayout = view.findViewById(R.id.discover_weekly_card)

    init {
        // The listener is attached once per holder. onClick therefore reads the game bound at
        // click time through mItem rather than capturing one here.
        card.setOnClickListener(
            OneTimeClickListener(
                this::onClick
            )
        )
    }

    override fun onBind(
            game: Game,
            location: Int,
            itemCount: Int
    ) {
        // The superclass stores the game, and onClick later reads it back as mItem.
        super.onBind(game)

        // With no context nothing is bound, so the views keep whatever the previous bind left in
        // them.
        view.context?.let { context ->
            card.reset()

            titleView.text = game.title

            // The four multiplier views are made visible on every bind instead of relying on the
            // state of a reused view.
            unitsMultView.visibility = View.VISIBLE
            pxpMultView.visibility = View.VISIBLE
            unitsWordView.visibility = View.VISIBLE
            pxpWordView.visibility = View.VISIBLE

            // Colors are read from the current theme on each bind, so the circles follow the
            // context's theme.
            val unitsCircleAccent = context.getAttrColor(R.attr.colorAccent)
            val unitsCircleBackground = context.getAttrColor(R.attr.drawableBackground)
            val circleThickness = ScreenUtils.getPixels(itemView.context, CIRCLE_SIZE).toFloat()
            val density = ScreenUtils.getDensity(itemView.context)
            // A new drawable is built on each bind, taking the unit multiplier converted to Float;
            // it is not shared with the pxp view.
            unitsMultView.setImageDrawable(
                    CircleCount(
                            unitsCircleAccent,
                            0,
                            unitsCircleBackground,
                            circleThickness,
                            density,
                            4,
                            3
                    ).setMultiplier(game.unitMultiplier.toFloat())
            )

            val pxpCircleAccent = context.getAttrColor(R.attr.colorAccent)
            val pxpCircleBackground = context.getAttrColor(R.attr.drawableBackground)
            val pxpCircleThickness = ScreenUtils.getPixels(itemView.context, CIRCLE_SIZE).toFloat()
            val pxpDensity = ScreenUtils.getDensity(itemView.context)
            // Same drawable setup as the units circle, fed with the pxp multiplier.
            pxpMultView.setImageDrawable(
                    CircleCount(
                            pxpCircleAccent,
                            0,
                            pxpCircleBackground,
                            pxpCircleThickness,
                            pxpDensity,
                            4,
                            3
                    ).setMultiplier(game.pxpMultiplier.toFloat())
            )

            // Load image
            gameImageView.setImageDrawable(null)
            // The drawable is cleared just above so the previous game's picture does not stay on
            // the card while this URL loads.
            ImageHelper.displayImageFromUrl(
                    game.imgURL,
                    gameImageView
            )
        }
    }

    override fun onClick(v: View?) {
        // If no item is bound, the event is still logged, with a null bundle.
        Analytics.logEvent(
            "DW_PICK_GAME",
            mItem?.gameBundle
        )
        // Opening the details screen needs a context, so a click without a view or context only
        // logs the event.
        v?.context?.let { context ->
            GameDetails.startActivity(context, mItem)
        }
    }

    override fun onRecycle() {
        // Unloads the image loaded in onBind before the superclass recycle step runs.
        ImageLoader.unloadImage(gameImageView)
        super.onRecycle()
    }

    override fun reset() {
        // The adapter calls this when the view is detached from the window. onBind also resets the
        // card before binding.
        card.reset()
    }

}
