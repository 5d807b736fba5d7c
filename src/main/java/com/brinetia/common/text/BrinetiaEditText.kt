/*
 * Edit text with a typeface picked by a textWeight attribute and slightly tightened letter
 * spacing, plus hooks for keyboard dismissal and enter or done actions. Each constructor reads the
 * attributes once through init. The dismissal hook runs from onKeyPreIme, before the input method
 * handles Back, and keyboardDismissPropagate decides whether the key continues on to normal
 * handling.
 */
package com.brinetia.common.text

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText
import com.brinetia.common.R

open class BrinetiaEditText : AppCompatEditText {

    private var textWeight = 0
    var keyboardDismissAction: (() -> Unit)? = null
    /**
     * When false, Back still runs keyboardDismissAction, but onKeyPreIme returns false instead of
     * passing the event to the superclass.
     */
    var keyboardDismissPropagate = true

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    /**
     * A missing attribute keeps textWeight at 0, which selects the standard typeface; the typed
     * array is recycled even if reading throws.
     */
    private fun init(context: Context, attrs: AttributeSet?=null) {
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.BrinetiaEditText, 0, 0)
        try {
            textWeight = attributes.getInt(R.styleable.BrinetiaEditText_textWeight, textWeight)
        } finally {
            attributes.recycle()
        }

        typeface = TypefaceManager.getTypeface(context, textWeight)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            letterSpacing = TypefaceManager.TEXT_SPACING_ADJUSTMENT
        }
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {

        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            this.keyboardDismissAction?.invoke()

            if(!keyboardDismissPropagate) return false
        }

        return super.onKeyPreIme(keyCode, event)
    }

    /**
     * Runs [callback] when the enter or done editor action fires.
     * @param callback - if true is returned, it consumes the action
     */
    fun setKeyboardAction(callback: () -> Boolean) {
        // IME_NULL is the action reported for an enter key; any other action returns false, so
        // default handling continues.
        setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE)
                callback()
            else false
        }
    }
}
