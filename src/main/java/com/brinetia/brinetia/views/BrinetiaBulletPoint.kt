/*
 * Inflates a bullet row (an image and a text view) into this layout and styles it from XML
 * attributes read once in init. Bold, text, colour and sizes are copied out of the typed array
 * first, and only then applied to the inflated children. setupBulletPoint can later replace the
 * text with a copy that may end in a red asterisk. It relies on init having already found
 * textView, and keeps the size and colour that init set.
 */
package com.brinetia.brinetia.views

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable

/**
 * A bullet point view representation to summarize information.
 *
 */
class BrinetiaBulletPoint: ConstraintLayout {
    var state = false
        private set

    private lateinit var textView: BrinetiaTextView

    constructor(context: Context) : super(context) {
        init(context, null)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.component_bullet_point, this, true)

        // Setup defaults
        var bold = false
        var text = ""
        var textColor: Int
        var bulletTextSize = context.resources.getDimension(R.dimen.text_size_normal)
        var bulletPointSize = context.resources.getDimension(R.dimen.bullet_point_size)
        // Each numeric index below is a position in R.styleable.BrinetiaBulletPoint; reordering
        // that styleable changes which attribute each read gets.
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.BrinetiaBulletPoint, -1, 0)

        try {
            // Attribute reads fall back to the locals' defaults when the attribute is absent, so a
            // bullet with no XML attributes gets plain, empty, grey text at the normal text size.
            bold = typedArray.getBoolean(3, bold)
            text = typedArray.getString(2) ?: ""
            textColor = typedArray.getColor(4, ContextCompat.getColor(context, R.color.greyC4))
            bulletTextSize = typedArray.getDimension(5, bulletTextSize)

            // The fallback is the text size just resolved, so with index 1 absent the bullet image
            // matches the text height rather than the bullet_point_size dimension read above.
            bulletPointSize = typedArray.getDimension(1, bulletTextSize)
        } finally {
            // The typed array is recycled in finally so it is released even if a read throws; no
            // reads may follow this.
            typedArray.recycle()
        }

        textView = findViewById(R.id.bullet_point_text)
        if(bold) {
            textView.setTextWeight(1)
        }
        textView.text = text
        // getDimension already returns pixels, so the size is set in PX units to avoid scaling it
        // a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bulletTextSize)
        textView.setTextColor(textColor)

        val drawable = createDrawable(context, R.drawable.circle_numbered_list_grey)
        val bulletPoint = findViewById<ImageView>(R.id.bullet_point)
        // If the inflated image has no layout params yet, the size is skipped and the layout's own
        // size stays.
        bulletPoint.layoutParams?.let {
            it.width = bulletPointSize.toInt()
            it.height = bulletPointSize.toInt()
        }
        bulletPoint.setImageDrawable(drawable)
    }

    /**
     * Sets up the bullet point text as well as any styling of the text such as an asterisk (*).
     *
     * @param text The text that should be displayed in this view.
     * @param useAsterisk Whether or not to append a red asterisk.
     */
    fun setupBulletPoint(text: CharSequence, useAsterisk: Boolean) {
        // The builder copies the text so a span can be appended without changing the caller's
        // CharSequence.
        val spannable = SpannableStringBuilder(text)
        if(useAsterisk) {
            val asterisk = context.getString(R.string.symbol_asterisk)
            val spannedAsterisk = SpannableString(context.getString(R.string.symbol_asterisk))
            // The colour span covers only the asterisk's own characters, from 0 to its length, so
            // the preceding text keeps its colour.
            spannedAsterisk.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, R.color.veryRed)),
                0,
                asterisk.length,
                0
            )

            spannable.append(spannedAsterisk)
        }

        // Replaces whatever text init set from XML.
        textView.text = spannable
    }
}
