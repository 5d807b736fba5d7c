/*
 * Shows a game room as a circular icon with an emoji badge on a coloured circle. Every constructor
 * inflates the same layout into this view, so addImages can look up its three children by id and
 * fill them from one GameRoom.
 */
package com.brinetia.brinetia.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createTintedDrawable
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.imageutils.ImageLoader

class GameIconWithEmoji: ConstraintLayout {
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_chat_icon_with_emoji, this)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.view_chat_icon_with_emoji, this)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        inflate(context, R.layout.view_chat_icon_with_emoji, this)
    }

    /**
     * Can be called again with another room; each call overwrites the icon, emoji and badge
     * colour.
     */
    fun addImages(room: GameRoom) {
        // Actually add the image to the view
        findViewById<ImageView>(R.id.game_icon).let {
            ImageLoader.loadCircularImage(room.imageURL, it)
        }

        val emojiView = findViewById<TextView>(R.id.emoji)
        emojiView.text = room.emoji
        // The badge circle is tinted with the room's colour and set as the view's background, not
        // its image.
        findViewById<ImageView>(R.id.emoji_background).background = createTintedDrawable(context, R.drawable.circle_blank, room.color)
    }
}
