/*
 * A ConstraintLayout that shows a message bubble with an optional tail above or below it, a next
 * button, an optional close icon and a gradient backdrop. Construction inflates the layout, reads
 * styled XML attributes, records the bubble's and tail's layout margins as baselines, then applies
 * text, tail and gravity in that order. The tail direction fills extra top or bottom margin fields
 * that setBubbleGravity adds to those baselines, so setTailPosition ends by reapplying the stored
 * gravity and padding. Which gradient view is shown depends on the tail direction, and it displays
 * the drawable built by setGradientBackground. The close icon hides the bubble and writes a
 * preference flag that the companion can read back.
 */
package com.brinetia.brinetia.views

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout

import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.ScreenUtils

import kotlin.math.roundToInt

open class SpeechBubbleView : ConstraintLayout {

    //region Properties
    var nextClickListener: ((View) -> Unit)? = null
    /**
     * Lazy lookups resolve on first access, which must come after inflateLayout has attached the
     * views; subclasses reach the text and button through these.
     */
    protected val messageTextView: TextView by lazy { findViewById<TextView>(R.id.message_text) }
    protected val nextButton: TextView by lazy { findViewById<TextView>(R.id.next_button) }
    private val bottomTail by lazy { findViewById<View>(R.id.bottom_tail) }
    private val bottomTailMargin by lazy { findViewById<View>(R.id.bottom_tail_margin) }
    private val topTail by lazy { findViewById<View>(R.id.top_tail) }
    private val bubbleView by lazy { findViewById<View>(R.id.bubble) }
    private val gradientTop by lazy { findViewById<View>(R.id.gradient_top) }
    private val gradientBottom by lazy { findViewById<View>(R.id.gradient_bottom) }
    private val gradientAll by lazy { findViewById<View>(R.id.gradient_all) }
    /**
     * Stays null until setGradientBackground builds one, so a showGradient call before that gives
     * the active gradient view a null background.
     */
    private var gradientDrawable: GradientDrawable? = null
    /**
     * Both hold attribute ids, not resolved colors; they are compared so the drawable is rebuilt
     * only when an id changes.
     */
    private var colorTop = 0
    private var colorBottom = 0
    /**
     * Pixel value, since both setTextSize calls use COMPLEX_UNIT_PX; init replaces it with the
     * textSize attribute when one is given.
     */
    private var textSize: Float = ScreenUtils.getPixels(context, 14f).toFloat()
    private var tailDirection = 0
    /**
     * Half the bottom tail's layout height plus its bottom margin, e.g. height 20 and margin 4
     * give 14; added as extra bubble margin on the side the tail sits.
     */
    private var originalTailHeight = 0
    private var originalTopMargin = 0
    private var originalBottomMargin = 0
    private var bubbleGravity = 0
    private var bubblePadding = 0
    /**
     * Written by setTailPosition and read only by setBubbleGravity, which adds them to the
     * baseline margins.
     */
    private var extraTailTopMargin = 0
    private var extraTailBottomMargin = 0
    //endregion

    //region Constructors
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle) {
        init(context, attrs)
    }
    //endregion

    //region Methods
    protected open fun inflateLayout() {
        // Attaches into this view; an overriding layout must still contain every id looked up by
        // the lazy properties.
        LayoutInflater.from(context).apply { inflate(R.layout.view_speech_bubble, this@SpeechBubbleView, true) }
    }

    /**
     * Runs once, before setTailPosition or setBubbleGravity overwrite the margins, so later calls
     * rebuild margins from these baselines instead of compounding them.
     */
    private fun getOriginalProperties() {
        // Bubble
        val bubbleParams = bubbleView.layoutParams as LayoutParams
        originalTopMargin = bubbleParams.topMargin
        originalBottomMargin = bubbleParams.bottomMargin
        // Tail
        val bottomTailParams = bottomTail.layoutParams as LayoutParams
        originalTailHeight = bottomTailParams.height / 2 + bottomTailParams.bottomMargin
    }

    private fun init(context: Context, attrs: AttributeSet? = null) {
        inflateLayout()
        val messageText: String
        val nextText: String
        val position: Float
        val gravity: Int
        val padding: Int
        // Defaults when an attribute is absent: empty texts, centered tail, no gravity, zero
        // padding; the array is recycled even if a read throws.
        context.theme.obtainStyledAttributes(attrs, R.styleable.SpeechBubbleView, 0, 0).apply {
            try {
                messageText = getString(R.styleable.SpeechBubbleView_text) ?: ""
                nextText =
                    getString(R.styleable.SpeechBubbleView_nextText) ?: ""
                textSize = getDimension(R.styleable.SpeechBubbleView_textSize, textSize)
                tailDirection = getInt(R.styleable.SpeechBubbleView_tailDirection, tailDirection)
                position =
                    getFloat(R.styleable.SpeechBubbleView_tailPosition, POSITION_CENTER)
                gravity = getInt(R.styleable.SpeechBubbleView_bubbleGravity, POSITION_NONE)
                padding =
                    getDimensionPixelSize(R.styleable.SpeechBubbleView_bubblePadding, 0)
            } finally {
                recycle()
            }
        }
        // Baselines must be read before tail and gravity change the layout params.
        getOriginalProperties()

        setUpText(messageText, nextText, textSize)
        // tailDirection already holds the attribute value here, so directionChanged is false and
        // no gradient is shown during construction; this call also applies gravity with the stored
        // zero values before the next line sets the real ones.
        setTailPosition(tailDirection, position)
        setBubbleGravity(gravity, padding)
        nextButton.setOnClickListener { nextClickListener?.invoke(it) }
        // The close icon is optional; it hides the view with id speech_bubble and sets the
        // banner-seen flag.
        findViewById<ImageView>(R.id.x_button)?.setOnClickListener {
            val speechBubble = findViewById<View>(R.id.speech_bubble)
            speechBubble.visibility = View.GONE
            setInstallBannerSeen()
        }
    }

    private fun setUpText(messageText: String, nextText: String, textSize: Float) {
        messageTextView.apply {
            text = messageText
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }

        setButtonText(nextText)

        nextButton.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }
    }

    /**
     * Loads the message, bolds the bold string inside it if given, then inlines the icon scaled to
     * the text size; a null drawable skips the icon.
     */
    fun setMessageText(
        @StringRes message: Int,
        @StringRes bold: Int = 0,
        @AttrRes @DrawableRes icon: Int = 0,
        adjustIcon: Boolean = false
    ) {
        val context = context

        val messageString = context.getString(message)
        var messageText: CharSequence = messageString
        if (bold != 0) {
            messageText = StringHelper.insertBoldString(
                context,
                messageString,
                context.getString(bold)
            )
        }
        if (icon != 0) {
            val drawable = context.createDrawable(icon)

            if (drawable != null) {

                // With textSize 42 px and a 48x24 intrinsic drawable, adjustIcon gives 84x42;
                // without it the icon is squared to 42x42.
                val width =
                    (if (adjustIcon) {
                        textSize * drawable.intrinsicWidth / drawable.intrinsicHeight
                    } else {
                        textSize
                    }).roundToInt()

                val height =
                    textSize.roundToInt()

                messageText = StringHelper.insertDrawable(
                    messageText,
                    drawable,
                    width,
                    height
                )
            }
        }
        messageTextView.text = messageText
    }

    fun setMessageText(message: CharSequence) {
        messageTextView.text = message
    }

    private fun showGradient() {
        // A tail on top pairs with the bottom gradient and a tail below with the top one; no tail
        // uses the full gradient. The other two are hidden.
        val activeGradient = when (tailDirection) {
            POSITION_TOP -> gradientBottom
            POSITION_BOTTOM -> gradientTop
            else -> gradientAll
        }

        listOf(gradientTop, gradientBottom, gradientAll).forEach {
            if (it != activeGradient) {
                it.visibility = GONE
            }
        }

        activeGradient.visibility = VISIBLE
        activeGradient.background = gradientDrawable
    }

    fun setGradientBackground(
        @AttrRes top: Int,
        @AttrRes bottom: Int,
        @AttrRes status: Int
    ) {
        val activity = context as? Activity
        // Runs on every call, even when the gradient colors are unchanged.
        ScreenUtils.setStatusBarColor(activity, status)

        if (colorTop != top || colorBottom != bottom) {
            colorTop = top
            colorBottom = bottom
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(context.getAttrColor(colorTop), context.getAttrColor(colorBottom))
            ).also {
                gradientDrawable = it
            }
            showGradient()
        }
    }

    /**
     * Calling with no arguments hides both tails and clears the extra margins.
     */
    fun setTailPosition(direction: Int = POSITION_NONE, position: Float = POSITION_CENTER) {

        val directionChanged = direction != tailDirection
        tailDirection = direction

        when (tailDirection) {
            POSITION_TOP -> {
                topTail?.visibility = VISIBLE
                bottomTail?.visibility = GONE
                extraTailTopMargin = originalTailHeight
                extraTailBottomMargin = 0
                adjustTailHorizontalPosition(position)
            }
            POSITION_BOTTOM -> {
                topTail?.visibility = GONE
                bottomTail?.visibility = VISIBLE
                // INVISIBLE keeps the margin view's space in the layout, unlike GONE.
                bottomTailMargin?.visibility = INVISIBLE
                extraTailTopMargin = 0
                extraTailBottomMargin = originalTailHeight
                adjustTailHorizontalPosition(position)
            }
            else -> {
                topTail?.visibility = GONE
                bottomTail?.visibility = GONE
                extraTailTopMargin = 0
                extraTailBottomMargin = 0
            }
        }

        // The active gradient view depends on direction, so it is swapped only when direction
        // changes.
        if (directionChanged) {
            showGradient()
        }

        // Reapplies the stored gravity so the new extra margins reach the bubble.
        setBubbleGravity(bubbleGravity, bubblePadding)
    }

    /**
     * TOP pins the bubble to the parent top and adds padding to its top margin, BOTTOM pins it to
     * the bottom and pads there, anything else constrains both sides and ignores padding. Example:
     * baseline top 8, tail extra 14, padding 10 with TOP gives topMargin 32.
     */
    fun setBubbleGravity(gravity: Int, padding: Int = 0) {
        bubbleGravity = gravity
        bubblePadding = padding

        bubbleView.apply {
            layoutParams = (bubbleView.layoutParams as LayoutParams).apply {
                when (gravity) {
                    POSITION_TOP -> {
                        topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                        bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                        topMargin = originalTopMargin + extraTailTopMargin + padding
                        bottomMargin = originalBottomMargin + extraTailBottomMargin
                    }
                    POSITION_BOTTOM -> {
                        topToTop = ConstraintLayout.LayoutParams.UNSET
                        bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                        topMargin = originalTopMargin + extraTailTopMargin
                        bottomMargin = originalBottomMargin + extraTailBottomMargin + padding
                    }
                    else -> {
                        topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                        bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                        var updatedValue = originalTopMargin + extraTailTopMargin
                        topMargin = updatedValue
                        updatedValue = originalBottomMargin + extraTailBottomMargin
                        bottomMargin = updatedValue
                    }
                }
            }
        }
    }

    val bubbleWidth
        get() = bubbleView.width


    /**
     * Before the bubble is measured its width is 0, so the work is deferred to a layout listener
     * that removes itself after the first pass with a positive width; each call made while the
     * width is 0 adds another listener.
     */
    private fun adjustTailHorizontalPosition(position: Float) {
        val width = bubbleWidth

        // if width is 0 add a temporary listener, until the width gets calculated
        if (width == 0) {
            bubbleView.addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View?, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    if ((view?.width ?: 0) > 0) {
                        adjustTailHorizontalPosition(position)
                        bubbleView.removeOnLayoutChangeListener(this)
                    }
                }
            })
            return
        }

        // The tail is picked by the current direction; with no tail there is nothing to place.
        val tailView = when (tailDirection) {
            POSITION_TOP -> topTail
            POSITION_BOTTOM -> bottomTail
            else -> return
        }

        (tailView.layoutParams as? LayoutParams)?.apply {
            // half of the tail's own width plus the bubble's corner radius
            val cornerAndTailDpSum = resources.getDimension(R.dimen.corner_radius) + this.width / 2f
            // Position is a fraction of screen width, mapped into a span of this width centered on
            // screen, then clamped so the tail stays off the rounded corners. Example: bubble 600,
            // corner 16, tail width 20 give a margin of 26 and a span of 548; screen 1080 at 0.5
            // gives 540 - 266 = 274, so 300 / 600 = 0.5 bias.
            val paddingPlusCornerDpSum = width - 2 * cornerAndTailDpSum
            val screenWidthPixels = ScreenUtils.getScreenWidthPixels(context).toFloat()
            val paddingRelativeDps =
                screenWidthPixels * position - (screenWidthPixels - paddingPlusCornerDpSum) / 2f
            val coercedRelativeDps = paddingRelativeDps.coerceIn(0f, paddingPlusCornerDpSum)
            val finalDps = cornerAndTailDpSum + coercedRelativeDps
            horizontalBias = finalDps / width
        }.also {
            // Reassigning the params makes the tail pick up the new bias.
            tailView.layoutParams = it
        }
    }

    fun showNextButton(show: Boolean) {
        nextButton.visibility = if (show) VISIBLE else GONE
    }

    fun setButtonText(buttonText: String) {
        nextButton.text = buttonText
    }
    //endregion

    //region Companion
    companion object {
        // Tail direction
        const val POSITION_NONE = 0
        /**
         * Shared by tail direction and bubble gravity; 0 means neither side.
         */
        const val POSITION_TOP = 1
        const val POSITION_BOTTOM = 2

        // Tail position
        const val POSITION_CENTER = .5f

        /**
         * Preference key set by the close icon and read by getInstallBannerSeen.
         */
        const val INSTALL_BANNER_SHOWN = "INSTALL_BANNER_SHOWN"

        fun getInstallBannerSeen(): Boolean {
            return PrefUtils.getBoolean(INSTALL_BANNER_SHOWN)
        }

        fun setInstallBannerSeen() {
            PrefUtils.saveBooleanToPrefs(INSTALL_BANNER_SHOWN, true)
        }
    }
    //endregion

}
