/*
 * Fills one loyalty game row with the title, a description of gems earned per dollar with an
 * inline gem icon, a circular game image, and a click that opens MainActivity for that game. The
 * gems rate comes from the feature parameter loyalty_gems, looked up by the game's unit multiplier
 * rendered as text. setUpLoyaltyGame sits in the companion, so it can fill any view that carries
 * the same view IDs. onBind applies it to this holder's own view.
 */
package com.brinetia.brinetia.loyaltystatus

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder
import java.text.DecimalFormat
import kotlin.math.floor

class LoyaltyGamesEntryHolder(val view: View) : SimpleViewHolder<LoyaltyGamesEntryItem>(view) {

    override fun onBind(item: LoyaltyGamesEntryItem) {
        super.onBind(item)
        setUpLoyaltyGame(view, item.game)
    }

    companion object {
        fun setUpLoyaltyGame(view: View, game: Game) {
            val context = view.context
            val title = view.findViewById<TextView>(R.id.loyalty_game_title)
            val desc = view.findViewById<TextView>(R.id.loyalty_game_desc)
            val image = view.findViewById<ImageView>(R.id.loyalty_game_image)
            title.text = game.title
            val unitMultiplier = game.unitMultiplier
            // use an integer string when the multiplier is a whole number
            val unitString = if (floor(unitMultiplier) == unitMultiplier)
                // For example, 2.0 becomes the key "2", while 1.5 stays "1.5".
                unitMultiplier.toInt().toString() else unitMultiplier.toString()
            // parse gems per dollar for this game
            val gemsJSON = FeatureManager.getObjectParam("loyalty_gems", "gems")
            // Walks from gems to the unit-string key, then to nameValuePairs, to reach the
            // gemsPerDollar value read below.
            val valuesJSON = JSONParser.parseJSONObject(
                JSONParser.parseJSONObject(gemsJSON, unitString), "nameValuePairs")
            val rawGemsPerDollar = JSONParser.parseJSONDouble(valuesJSON, "gemsPerDollar")
            // The pattern keeps at most one decimal digit and drops a trailing zero: 10.0 shows as
            // "10" and 12.34 as "12.3".
            val gemsPerDollarString = DecimalFormat("0.#").format(rawGemsPerDollar)
            val gemsDesc = StringHelper.insertString(
                    context.getString(R.string.loyalty_game_description), gemsPerDollarString)
            //set up gems drawable
            desc.text = StringHelper.insertCenteredDrawable(
                    gemsDesc, context.createDrawable(R.drawable.icon_loyalty_gems),
                    ScreenUtils.getPixels(context, 15), ScreenUtils.getPixels(context, 12))
            // set an image
            ImageLoader.loadCircularImage(game.imgURL, image)
            // open the game details on click
            view.findViewById<ShrinkableConstraintLayout>(R.id.loyalty_game_shrink)
                .setOnClickListener(OneTimeClickListener {
                    Analytics.logEvent("LOYALTY_GAMES_GAME_DETAILS_LAUNCHED", game.gameBundle)
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the view's context
                    // is not an Activity; the slide animation below is likewise applied only when
                    // it is one.
                    context.startActivity(Intent(context, MainActivity::class.java)
                        .putExtra("pid", game.packageNumber)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    (it.context as? Activity)?.overridePendingTransition(
                            R.anim.slide_from_bottom ,R.anim.nothing)
                })
        }
    }
}
