/*
 * Adapter that shows a fixed list of games in the keep-playing card layout, reduced to title,
 * level, progress bar and picture. Each bind fills the row from the Game at its position and hides
 * the card's play, info and chat controls, so the shared layout shows no actions here. The picture
 * is cleared on every bind and unloaded through ImageLoader when a row is recycled, so a reused
 * view never shows another game's image.
 */
package com.brinetia.brinetia.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brinetia.common.text.BrinetiaBoldTextView
import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.views.ShrinkableConstraintLayout

/**
 * Shows recently played games using the keep playing item layout
 */
class RecentlyPlayedAdapter(val games: List<Game>)
    : RecyclerView.Adapter<RecentlyPlayedAdapter.ViewHolder>() {

    override fun getItemCount() = games.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.keep_playing_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.context?.let { context ->
            val game = games[position]
            holder.pid = game.packageNumber
            holder.gameName.text = game.title
            // The level_num template gets displayGameLevel inserted through
            // StringHelper.insertString.
            holder.gameLevel.text = StringHelper.insertString(StringInterpolator.getString(context, R.string.level_num), game.displayGameLevel.toString())
            // The bar shows gameValue out of gameValueForLevel, both converted with toInt. For
            // example, gameValue 45 with gameValueForLevel 100 fills the bar to 45 percent.
            holder.progressBar.max = game.gameValueForLevel.toInt()
            holder.progressBar.progress = game.gameValue.toInt()

            // Clearing the drawable first keeps a recycled view from showing the previous game's
            // image while the new one loads.
            holder.gameImageView.setImageDrawable(null)

            // A null mixHigh counts as empty. A non-empty mixHigh URL takes priority over imgList,
            // and if both are missing the image stays cleared.
            if ((game.mixHigh ?: "") != "") {
                ImageHelper.displayImageFromUrl(game.mixHigh, holder.gameImageView)
            } else if (game.imgList?.isNotEmpty() == true) {
                ImageHelper.insertBestFit(
                    holder.gameImageView,
                    game.imgList,
                    KEEP_PLAYING_RATIO,
                    1
                )
            }

            // These controls are hidden on every bind, because nothing in this adapter turns them
            // back on for recycled rows.
            holder.info.visibility = View.GONE
            holder.play.visibility = View.GONE
            holder.keepPlayingPlayGame.visibility = View.GONE
            holder.keepPlayingPlaySymbol.visibility = View.GONE
            holder.chatButton.visibility = View.GONE
            holder.chatDot.visibility = View.GONE
            holder.infoImage.visibility = View.GONE
        }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)

        // The image is released when the row leaves the screen, which pairs with the clear done at
        // the start of onBindViewHolder.
        ImageLoader.unloadImage(holder.gameImageView)
    }

    /**
     * All view references are looked up once per inflated row rather than on each bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val gameName: TextView = itemView.findViewById(R.id.keep_playing_name)
        val gameLevel: TextView = itemView.findViewById(R.id.keep_playing_level)
        val gameImageView: ImageView = itemView.findViewById(R.id.keep_playing_background)
        val info: View = itemView.findViewById(R.id.keep_playing_info_button)
        val play: View = itemView.findViewById(R.id.keep_playing_play_button)
        val chatDot: View = itemView.findViewById(R.id.chat_bubble_dot)
        val progressBar: ProgressBar = itemView.findViewById(R.id.keep_playing_progress)
        val card: ShrinkableConstraintLayout = itemView.findViewById(R.id.keep_playing_card)
        val keepPlayingPlayGame: BrinetiaBoldTextView = itemView.findViewById(R.id.keep_playing_play_game)
        val keepPlayingPlaySymbol: ImageView = itemView.findViewById(R.id.keep_playing_play_symbol)
        val chatButton: View = itemView.findViewById(R.id.chat_bubble)
        val infoImage: BrinetiaTextView = itemView.findViewById(R.id.keep_playing_info)
        var pid: String = ""
    }

    companion object {
        /**
         * The ratio passed to ImageHelper.insertBestFit when choosing an image from imgList.
         */
        private const val KEEP_PLAYING_RATIO = 3f
    }
}
