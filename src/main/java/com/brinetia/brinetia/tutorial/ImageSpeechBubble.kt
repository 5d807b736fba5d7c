/*
 * Extends SpeechBubbleView with a title, an optional skip button and an image, inflated from its
 * own layout in inflateLayout. Every constructor runs init, which reads the show_skip and
 * show_title attributes (both default false) and wires the skip button to skipClickListener. Child
 * views are looked up lazily on first use.
 */
package com.brinetia.brinetia.tutorial

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.views.SpeechBubbleView

class ImageSpeechBubble : SpeechBubbleView {

    /**
     * The listener is read at click time, so it can be assigned after construction; while it is
     * null, clicks do nothing.
     */
    var skipClickListener: ((View) -> Unit)? = null

    private val title by lazy { findViewById<TextView>(R.id.title) }
    private val skipButton by lazy { findViewById<View>(R.id.skip) }
    private val image by lazy { findViewById<ImageView>(R.id.image) }

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    override fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.view_image_speech_bubble, this, true)
    }

    fun setImageResource(@DrawableRes imageId: Int) {
        image.setImageDrawable(context.createDrawable(imageId))
    }

    fun showSkipButton(show: Boolean) {
        skipButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * When the local user has no name, the non-local return skips the visibility assignment as
     * well as the text.
     */
    fun showTitle(show: Boolean) {
        title.apply {
            visibility = if (show) {
                // Without a local user name the title is left untouched
                text = StringHelper.insertString(this@ImageSpeechBubble.context, R.string.tutorial_welcome, UserManager.localUser()?.name ?: return)
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val styled = context.theme.obtainStyledAttributes(attrs, R.styleable.ImageSpeechBubble, 0, 0)
        try {
            showSkipButton(styled.getBoolean(R.styleable.ImageSpeechBubble_show_skip, false))
            showTitle(styled.getBoolean(R.styleable.ImageSpeechBubble_show_title, false))
        } finally {
            // Recycling in finally releases the styled attributes even if a setter throws.
            styled.recycle()
        }
        skipButton.setOnClickListener { skipClickListener?.invoke(it) }
    }
}
