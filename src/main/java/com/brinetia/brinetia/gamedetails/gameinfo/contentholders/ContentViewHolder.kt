/*
 * Base list holder that fills the shared description card and lets a tap toggle the text between
 * three lines and full length. Subclasses build on this already-wired card, add their own views
 * and must implement removeBoost.
 */
package com.brinetia.brinetia.gamedetails.gameinfo.contentholders

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.fromHtml
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.tutorial.TutorialOverlay

abstract class ContentViewHolder(view: View,
                                 game: Game,
                                 isBottomSheet: Boolean): RecyclerView.ViewHolder(view) {
    private val gameDesc = view.findViewById<TextView>(R.id.game_desc)
    private val showMore = view.findViewById<TextView>(R.id.show_more)
    private val gameDescCard = view.findViewById<View>(R.id.game_desc_card)


    companion object {
        // Circle size and gap that subclasses pass to ImageHelper.setCircles as diameter and
        // internalSpace.
        const val   UNIT_DIAMETER   = 8f
        const val   UNIT_SPACING    = 2f
    }

    init {
        // A null description shows as empty text rather than failing.
        gameDesc.text = game.desc?.fromHtml() ?: ""

        showMore.text = itemView.context.getString(R.string.game_show_more)
        gameDescCard.setOnClickListener {
            // Toggling is blocked while the tutorial should show and in bottom-sheet mode, where a
            // subclass may put its own listener on the same card.
            if (!TutorialOverlay.shouldShowTutorial(itemView.context) && !isBottomSheet) {
                // The state is read back from maxLines. Exactly 3 counts as collapsed, so a tap
                // expands the text. Any other value collapses it to 3 lines with an end ellipsis.
                if (gameDesc.maxLines == 3) {
                    gameDesc.maxLines = Int.MAX_VALUE
                    gameDesc.ellipsize = null
                    showMore.text = itemView.context.getString(R.string.game_show_less)
                } else {
                    gameDesc.maxLines = 3
                    gameDesc.ellipsize = TextUtils.TruncateAt.END
                    showMore.text = itemView.context.getString(R.string.game_show_more)
                }
            }
        }
    }

    abstract fun removeBoost()
}
