/*
 * Builds a six-column RecyclerView of Emojis.EMOJIS entirely in code, with one centred TextView
 * per emoji.
 */
package com.brinetia.brinetia.emoji

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.utils.ScreenUtils

private const val COLUMNS = 6
private const val CELL_DP = 48
private const val EMOJI_SIZE_SP = 28f

/**
 * A grid of Emojis.EMOJIS; tapping one hands it to onClick.
 */
internal fun emojiGrid(context: Context, onClick: (String) -> Unit): RecyclerView {
    val recycler = RecyclerView(context)
    recycler.layoutManager = GridLayoutManager(context, COLUMNS)
    recycler.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val cell = TextView(parent.context)
            // Each cell fills its column's width and is 48dp tall, converted to pixels for this
            // screen.
            cell.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getPixels(parent.context, CELL_DP))
            cell.gravity = Gravity.CENTER
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, EMOJI_SIZE_SP)
            return object : RecyclerView.ViewHolder(cell) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val emoji = Emojis.EMOJIS[position]
            (holder.itemView as TextView).text = emoji
            // The listener is set again on every bind, so a reused cell reports the emoji it now
            // shows.
            holder.itemView.setOnClickListener { onClick(emoji) }
        }

        override fun getItemCount(): Int = Emojis.EMOJIS.size
    }
    return recycler
}
