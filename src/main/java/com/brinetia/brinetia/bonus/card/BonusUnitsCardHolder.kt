/*
 * Binds the bonus units card inside the main mixed list. On construction it sets the card's title
 * and builds its description with the units icon inlined at a fixed size. A click on the card logs
 * an analytics event and opens BonusUnitsActivity sliding up from the bottom, the reverse of that
 * screen's exit animation. When the main recycler is handed over, touching the card switches that
 * recycler's scroll type.
 */
package com.brinetia.brinetia.bonus.card

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.bonus.BonusUnitsActivity
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.mixlist.gamelists.Listception
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder
import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler

class BonusUnitsCardHolder(val view: View) : SimpleViewHolder<Any>(view), Listception {

    val contents: ShrinkableConstraintLayout? = view.findViewById(R.id.bonusUnitsCard)

    private var context: Context? = view.context

    /**
     * Properties initialise in declaration order, so context is already set when these icon sizes
     * are computed once per holder.
     */
    private val unitIconWidth = ScreenUtils.getPixels(context, 11)
    private val unitIconHeight = ScreenUtils.getPixels(context, 12)

    init {
        // populating the title
        view.findViewById<TextView>(R.id.bonusUnitsCardTitle)?.run {
            context?.run { text = getString(R.string.bonus_units_title) }
        }

        // populating the description
        view.findViewById<TextView>(R.id.bonusUnitsCardDescription)?.run {
            context?.run {
                val unitsDrawable = createDrawable(R.drawable.icon_units)
                // The text comes from the "game_search" feature rather than plain getString.
                // insertDrawable then places the units icon into the string at the sizes computed
                // above.
                val string = FeatureManager.getFeature("game_search")
                    .getStringById(this, R.string.bonus_units_card_description)
                text = StringHelper.insertDrawable(string, unitsDrawable, unitIconWidth, unitIconHeight)
            }
        }

        // making clickable
        contents?.setOnClickListener(OneTimeClickListener { v -> onClick(v) })
    }

    /**
     * The pending transition applies only when the context is an Activity. Any other context
     * starts the screen with the default animation.
     */
    override fun onClick(v: View?) {
        context?.run {
            // logging the click
            Analytics.logEvent("MIXLIST_BONUS_CLICK")
            startActivity(Intent(context, BonusUnitsActivity::class.java))
            (this as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
        }
    }

    // needed so we can switch back to touch scrolling when the user touches the card
    override fun notifyMainRecycler(recyclerView: SmoothPaginatedRecycler) {
        // The listener returns false, so the card still gets the touch for its own click handling.
        view.setOnTouchListener(MainRecyclerTouchListener(recyclerView))
    }
}
