/*
 * Concrete holder for the game-details row: rating stars, the category in upper case and a row of
 * multiplier circles below the shared description card. In a bottom sheet the card does not expand
 * the text. Instead it opens the full details screen for this game and then runs the optional
 * callback. It also shows a smaller "more details" label.
 */
package com.brinetia.brinetia.gamedetails.gameinfo.contentholders

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.utils.ScreenUtils

class NewContentHolder(view: View,
                       val game: Game,
                       isBottomSheet: Boolean,
                       callback: (() -> Unit)? = null
): ContentViewHolder(view, game, isBottomSheet) {
    private val gameRating = view.findViewById<LinearLayout>(R.id.game_rating)
    private val categoryView = view.findViewById<TextView>(R.id.game_category)

    private val pxpMult = view.findViewById<LinearLayout>(R.id.pxp_multiplier)
    private val pxpMultWord = view.findViewById<TextView>(R.id.pxp_multiplier_word)

    /**
     * Looked up again here because the base class keeps its own references private.
     */
    private val showMore: TextView
    private val showMoreClickable: View

    init {
        showMore = view.findViewById(R.id.show_more)
        showMoreClickable = view.findViewById(R.id.game_desc_card)
        
        // The base init has already set a toggle listener on this card, and setting a new one
        // replaces it, so the bottom sheet navigates instead of expanding.
        if (isBottomSheet) {
            // The tiny dimension's pixel size is scaled by ScreenUtils.getDynamicPixels and then
            // applied through textSize, which Android reads as sp.
            showMore.textSize = ScreenUtils.getDynamicPixels(view.context, view.context.resources.getDimensionPixelSize(R.dimen.text_size_tiny)).toFloat()
            showMore.text = view.context.getString(R.string.game_more_details)
            
            showMoreClickable.setOnClickListener(object: View.OnClickListener {
                override fun onClick(clicked: View?) {
                    // The Game travels as an intent extra under the GAME_DETAILS key, so putExtra
                    // needs it to be Parcelable or Serializable.
                    view.context.startActivity(Intent(view.context, GameDetails::class.java).putExtra(
                            "com.brinetia.brinetia.GAME_DETAILS",
                            game,
                    ))
                    callback?.invoke()
                }
            })
        }

        ImageHelper.setStars(itemView.context,
                gameRating,
                game.rating)

        // A null category leaves the text null.
        categoryView.text = game.category?.toUpperCase()

        pxpMult.visibility = View.VISIBLE
        pxpMultWord.visibility = View.VISIBLE
        // Circles start from an initial count of 4 with offState 1, using the base class size and
        // gap. How pxpMultiplier maps to filled circles is up to setCircles.
        ImageHelper.setCircles(itemView.context,
                pxpMult,
                game.pxpMultiplier,
                initialNumberOfCircled = 4,
                offState = 1,
                diameter =  UNIT_DIAMETER,
                internalSpace = UNIT_SPACING)
    }

    override fun removeBoost() {

    }
}
