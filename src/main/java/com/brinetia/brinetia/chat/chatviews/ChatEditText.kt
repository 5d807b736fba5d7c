/*
 * A chat input bar built in code as a ConstraintLayout: a top divider, a rounded background, an
 * edit field with a hint overlaid on it, an emoji button, a send button and a gif preview laid
 * over the field. Ids are generated first so each setup step can constrain views to siblings that
 * are not yet added. A TextWatcher keeps the hint and the send button in step with the text.
 * Choosing a gif saves the typed text in mGifPreText and swaps in a single-space placeholder, and
 * removing the gif or a failed load puts that text back. getSendMessage turns the current state
 * into a gif or text ChatMessage for the local user.
 */
package com.brinetia.brinetia.chat.chatviews

import android.content.Context
import android.graphics.drawable.Animatable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.facebook.imagepipeline.image.ImageInfo
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.views.GifView
import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.chat.ChatMessage
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.sheets.EmojiSelectorSheet
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.EmojiUtils
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.ShrinkableConstraintLayout

/**
 * Only the two-argument constructor exists, so the view is built with an AttributeSet, as when
 * inflated from XML.
 */
open class ChatEditText(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    companion object {
        /**
         * The size constants are in dp and are turned into pixels with ScreenUtils.getPixels where
         * they are used.
         */
        const val PADDING = 10F
        const val TEXT_SIZE = 14F
        const val EMOJI_SIZE = 25F
        const val SEND_PADDING = 14f
        const val LINE_HEIGHT = 0.5F
        const val VERTICAL_MARGIN = 5f
        const val SEND_BUTTON_SIZE = 50f
        const val HORIZONTAL_MARGIN = 15f
        const val MAX_LINES = 5
        /**
         * Enforced by the LengthFilter in setUpEditText, which cuts longer input or pastes.
         */
        const val MAX_CHARACTERS = 5000
    }

    protected val mEmojiView = ShrinkableConstraintLayout(context, null)
    protected val mSend = ImageView(context)
    protected val mLine = View(context)
    protected val mBackground = View(context)
    protected val mTextView = BrinetiaTextView(context)
    protected val mGifView = BrinetiaGifView(context)
    protected val mEditView = GifEditText(context)

    /**
     * Set only in addGif, once the gif image has loaded, so it stays null while a gif is still
     * loading or after a load fails.
     */
    private var mGif: Media? = null
    /**
     * Text typed before a gif was chosen, put back by removeGif or onFailure and then cleared.
     */
    private var mGifPreText: Editable? = null
    /**
     * Checked only where the text watcher enables send; addGif enables send without it.
     */
    var isPrivateChatDevOrLevel5 = true

    /**
     * ViewGroup draws later children on top, so the edit field is drawn over its hint, and the
     * emoji and gif views are drawn over the edit field. disableSend runs last, so the button
     * starts grey and unclickable.
     */
    init {
        generateIds()
        setUpBackground()
        setUpLine()
        setUpSendButton()
        setUpHintText()
        setUpEditText()
        setUpEmojiView()
        setUpGifView()
        disableSend()
    }

    private fun generateIds() {
        mTextView.id = View.generateViewId()
        mGifView.id = View.generateViewId()
        mEmojiView.id = View.generateViewId()
        mEditView.id = View.generateViewId()
        mSend.id = View.generateViewId()
        mLine.id = View.generateViewId()
        mBackground.id = View.generateViewId()
    }

    /**
     * Width and height of 0 make the background fill its constraints: from under the line to the
     * parent bottom, and from the start margin to the send button.
     */
    private fun setUpBackground() {
        addView(mBackground)
        mBackground.background = context.createDrawable(R.attr.very_round_grey_background)
        val params = mBackground.layoutParams as LayoutParams
        params.apply {
            topToBottom = mLine.id
            bottomToBottom = ConstraintSet.PARENT_ID
            startToStart = ConstraintSet.PARENT_ID
            endToStart = mSend.id
            width = 0
            height = 0
            topMargin = ScreenUtils.getPixels(context, VERTICAL_MARGIN)
            bottomMargin = ScreenUtils.getPixels(context, VERTICAL_MARGIN)
            marginStart = ScreenUtils.getPixels(context, HORIZONTAL_MARGIN)
        }
        mBackground.layoutParams = params
    }

    private fun setUpEditText() {
        mEditView.apply {
            filters = arrayOf(InputFilter.LengthFilter(MAX_CHARACTERS))
            // text
            setTextColor(context.getAttrColor(R.attr.colorPrimaryText))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE)
            // edit
            maxLines = MAX_LINES
            background = null
            isVerticalScrollBarEnabled = true
            inputType =
                InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        // The field ends at the emoji view, so text never runs under the icon. WRAP_CONTENT lets
        // the bar grow up to MAX_LINES before the field scrolls.
        addView(mEditView)
        val padding = ScreenUtils.getPixels(context, PADDING)
        mEditView.setPaddingRelative(padding, padding, padding, padding)
        val params = mEditView.layoutParams as LayoutParams
        params.apply {
            topToBottom = mLine.id
            bottomToBottom = ConstraintSet.PARENT_ID
            startToStart = ConstraintSet.PARENT_ID
            endToStart = mEmojiView.id
            width = 0
            height = LayoutParams.WRAP_CONTENT
            topMargin = ScreenUtils.getPixels(context, VERTICAL_MARGIN)
            bottomMargin = ScreenUtils.getPixels(context, VERTICAL_MARGIN)
            marginStart = ScreenUtils.getPixels(context, HORIZONTAL_MARGIN)
        }
        mEditView.layoutParams = params
        // A null gif from the field's callback is ignored.
        mEditView.onGifSelected = {
            it?.let { gif -> gifSelected(gif) }
        }
        mEditView.apply {
            addTextChangedListener(object : TextWatcher {

                // Mirrors the send button state so enableSend and disableSend run only when
                // sendability changes.
                var sendable = false
                var current = ""

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // Saves the text before the change so onTextChanged can tell that the gif
                    // placeholder went from " " to empty.
                    current = s.toString()
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // while a gif is attached, clearing the placeholder removes the gif
                    mGif?.let {
                        // With a gif attached the text is " "; a backspace leaves "" while current
                        // is " ", so the gif is removed. The early return skips the hint and send
                        // updates, so send stays enabled while the gif is shown.
                        if (s?.isEmpty() == true && current.isNotEmpty() && mGif != null) removeGif()
                        return
                    }
                    if ((s?.length ?: 0) > 0) {
                        mTextView.visibility = GONE
                    } else {
                        mTextView.visibility = VISIBLE
                    }
                    // Typing "a" into an empty field enables send. Typing only spaces keeps it
                    // disabled, because getSendString trims them to "".
                    if (!sendable && checkSendable() && isPrivateChatDevOrLevel5) {
                        sendable = true
                        enableSend()
                    } else if (sendable && !checkSendable()) {
                        sendable = false
                        disableSend()
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                    // keep only the single-space placeholder while a gif is attached
                    mGif?.let {
                        // Any edit while a gif is attached is reverted to " ". The setText call
                        // runs this watcher again, and that pass sees " " and stops. The cursor is
                        // moved to the end after the update finishes.
                        if (s.toString() != " ") {
                            this@ChatEditText.setText(" ")
                            mEditView.post(object : Runnable {
                                override fun run() {
                                    mEditView.setSelection(mEditView.text?.length ?: 0)
                                }
                            })
                        }
                    }
                }
            })
        }
        // Added after the watcher above, so it is called after it on each change.
        mEditView.addTextChangedListener(EmojiUtils.getTextWatcher(mEditView))
    }

    private fun setUpEmojiView() {
        // A square icon, centred vertically on the background and inset PADDING from its end.
        val size = ScreenUtils.getPixels(context, EMOJI_SIZE)
        addView(mEmojiView)
        mEmojiView.apply {
            val params = layoutParams as LayoutParams
            params.bottomToBottom = mBackground.id
            params.topToTop = mBackground.id
            params.endToEnd = mBackground.id
            params.width = size
            params.height = size
            params.marginEnd = ScreenUtils.getPixels(context, PADDING)
            layoutParams = params
            val imageView = ImageView(context)
            this.addView(imageView)
            imageView.setImageDrawable(context.createDrawable(R.attr.icon_emoji))
            setOnClickListener(OneTimeClickListener {
                // The sheet opens only when hosted in a BrinetiaActivity. Otherwise the click does
                // nothing.
                val activity = context as? BrinetiaActivity
                activity?.let { a ->
                    val sheet = EmojiSelectorSheet().withEmojiClick { emoji ->
                        val end = mEditView.selectionEnd
                        val start = mEditView.selectionStart
                        val start1 = mEditView.text.toString().substring(0, start)
                        val end1 = mEditView.text.toString().substring(end)
                        setText("$start1$emoji$end1")
                        mEditView.post(object : Runnable {
                            override fun run() {
                                // emoji.length counts UTF-16 units, so the offset matches the
                                // inserted string.
                                mEditView.setSelection(start + emoji.length)
                            }
                        })
                    }.withGifClick { gif ->
                        gifSelected(gif)
                    }
                    sheet.show(a)
                }
            })
        }
    }

    /**
     * Covers the background from its start to the edit field's end, which leaves the emoji icon
     * clear. It is added after the edit field, so it is drawn on top of it.
     */
    private fun setUpGifView() {
        mGifView.apply {
            this@ChatEditText.addView(this@apply)
            val padding = ScreenUtils.getPixels(context, PADDING)
            this@apply.setPaddingRelative(padding, padding, padding, padding)
            this@apply.setCornerColor(context.getAttrColor(R.attr.colorRoundBackground))
            val params = this@apply.layoutParams as LayoutParams
            params.apply {
                bottomToBottom = mBackground.id
                topToTop = mBackground.id
                startToStart = mBackground.id
                endToEnd = mEditView.id
                width = 0
                height = LayoutParams.WRAP_CONTENT
            }
            this@apply.layoutParams = params
        }
    }

    /**
     * Returns null if there is no local user or nothing to send. A gif comes before text, so the "
     * " placeholder is never sent as text.
     */
    fun getSendMessage(): ChatMessage? {
        return UserManager.localUser()?.let {
            if (checkSendable()) {
                mGif?.let { gif ->
                    return ChatMessage.getGifMessage(
                        it.name,
                        System.currentTimeMillis(),
                        gif,
                        it.avatarUrl,
                        it.uid,
                        it.isDev,
                        System.currentTimeMillis()
                    )
                } ?: run {
                    return ChatMessage.getChatMessage(
                        it.name,
                        System.currentTimeMillis(),
                        getSendString(),
                        it.avatarUrl,
                        it.uid,
                        it.isDev,
                        null,
                        System.currentTimeMillis()
                    )
                }
            } else {
                null
            }
        }
    }

    /**
     * A gif counts as sendable even though its " " placeholder trims to "".
     */
    fun checkSendable() = getSendString() != "" || mGif != null

    fun setText(text: CharSequence) {
        // Goes through mEditView.setText, so both text watchers fire.
        mEditView.setText(SpannableStringBuilder(text))
    }

    fun getSendString(): String {
        // Leading and trailing whitespace is trimmed, and three or more newlines in a row become a
        // blank line, so "a\n\n\n\nb" becomes "a\n\nb". A null text gives "".
        val send = mEditView.text?.trim()?.trim() ?: ""
        return send.replace("\n{3,}".toRegex(), "\n\n")
    }

    /**
     * Returns the raw text, untrimmed and uncollapsed, unlike getSendString.
     */
    fun getText() = mEditView.text.toString()

    /**
     * The hint is pinned to all four sides of the edit field and has the same padding and text
     * size, so it lines up with the empty field. It is a single line, cut off with an ellipsis.
     */
    private fun setUpHintText() {
        mTextView.apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER_VERTICAL
            setTextColor(context.getAttrColor(R.attr.colorSemiLightText))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE)
            isVerticalScrollBarEnabled = false
        }
        addView(mTextView)
        val padding = ScreenUtils.getPixels(context, PADDING)
        mTextView.setPaddingRelative(padding, padding, padding, padding)
        val params = mTextView.layoutParams as LayoutParams
        params.apply {
            bottomToBottom = mEditView.id
            topToTop = mEditView.id
            startToStart = mEditView.id
            endToEnd = mEditView.id
            width = 0
            height = 0
        }
        mTextView.layoutParams = params
    }

    private fun setUpSendButton() {
        val padding = ScreenUtils.getPixels(context, SEND_PADDING)
        // Padding is only horizontal; the height of 0 makes the button span the background's
        // height.
        mSend.setPaddingRelative(padding, 0, padding, 0)
        mSend.setImageDrawable(context.createDrawable(R.attr.icon_send_button))
        addView(mSend)
        val params = mSend.layoutParams as LayoutParams
        params.apply {
            bottomToBottom = mBackground.id
            topToTop = mBackground.id
            // constraints
            endToEnd = ConstraintSet.PARENT_ID
            startToEnd = mBackground.id
            // sizes
            width = ScreenUtils.getPixels(context, SEND_BUTTON_SIZE)
            height = 0
        }
        mSend.layoutParams = params
    }

    /**
     * A divider LINE_HEIGHT dp thick along the top. The background and edit field hang below it.
     */
    private fun setUpLine() {
        addView(mLine)
        mLine.setBackgroundColor(context.getAttrColor(R.attr.drawableBackground))
        val params = mLine.layoutParams as LayoutParams
        params.apply {
            topToTop = ConstraintSet.PARENT_ID
            startToStart = ConstraintSet.PARENT_ID
            endToEnd = ConstraintSet.PARENT_ID
            width = 0
            height = ScreenUtils.getPixels(context, LINE_HEIGHT)
        }
        mLine.layoutParams = params
    }

    /**
     * Sets the text of the hint overlay, which the watcher shows only when the field is empty.
     */
    fun setBackgroundText(text: CharSequence) {
        mTextView.text = text
    }

    fun setSendClickListener(listener: (View) -> Unit) {
        // Clicks reach the listener only while enableSend has made the button enabled and
        // clickable.
        mSend.setOnClickListener { listener.invoke(it) }
    }

    private fun gifSelected(b: Media) {
        // The old gif is removed first, so its saved text is restored before the text is captured
        // again. The field is cleared and the hint hidden while the new gif loads.
        mGif?.let { removeGif() }
        mGifPreText = mEditView.text
        setText("")
        mTextView.visibility = GONE
        mGifView.setMedia(b)
        mGifView.setCallback(object : GifView.GifCallback {
            override fun onImageSet(
                imageInfo: ImageInfo?,
                anim: Animatable?,
                loopDurationMs: Long,
                loopCount: Int
            ) {
                // The gif is attached only once its image has loaded. On failure mGif stays null
                // and the typed text is restored.
                addGif(b, imageInfo)
            }

            override fun onFailure(throwable: Throwable?) {
                // mGif stays null, so the watcher treats the restored text as normal input and
                // updates the hint and send state.
                this@ChatEditText.setText(mGifPreText ?: "")
                mGifPreText = null
            }
        })
    }

    private fun addGif(gif: Media, imageInfo: ImageInfo?) {
        mGifView.addGif(imageInfo)
        // mGif is set before the placeholder, so the watcher's gif branch handles this setText and
        // returns early. The single space gives a backspace something to delete, which removes the
        // gif.
        mGif = gif
        mEditView.isCursorVisible = false
        mEditView.setText(" ")
        // Dropping the short-message and auto-capitalise flags leaves only multi-line while the
        // gif is shown. Together with the hidden cursor, the field stops acting as a text entry.
        mEditView.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE
        enableSend()
    }

    private fun removeGif() {
        mGifView.removeGif()
        // mGif is cleared before the saved text goes back, so the watcher handles the restore as
        // normal input and does not re-run the gif branch.
        mGif = null
        disableSend()
        mEditView.setText(mGifPreText)
        mGifPreText?.let {
            if (it.toString().isEmpty()) {
                mTextView.visibility = VISIBLE
            }
        }
        mGifPreText = null
        mEditView.isCursorVisible = true
        // Restores the same input flags that setUpEditText sets.
        mEditView.inputType =
            InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        mEditView.post(object : Runnable {
            override fun run() {
                mEditView.setSelection(mEditView.text?.length ?: 0)
            }
        })
    }

    private fun disableSend() {
        // The grey send icon, with the button disabled so the send listener gets no clicks.
        mSend.setImageDrawable(context.createDrawable(R.attr.icon_send_button))
        mSend.isClickable = false
        mSend.isEnabled = false
    }

    private fun enableSend() {
        // The green send icon, with the button clickable.
        mSend.setImageDrawable(context.createDrawable(R.attr.icon_send_button_green))
        mSend.isClickable = true
        mSend.isEnabled = true
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // On release of the back key, before the keyboard handles it, focus is cleared from this
        // bar and its fields; the default handling runs either way.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            this.clearFocus()
            return super.onKeyPreIme(keyCode, event)
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
