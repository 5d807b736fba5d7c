/*
 * A text field with a remaining-character counter, laid out in code as an edit text above a
 * smaller, end-aligned count label. Attributes give the hint, the maximum count and the line
 * limit. A length filter caps input at that maximum. A text watcher sets the counter to the
 * maximum minus the current length and then calls textChangeListener. The text property reads and
 * writes the edit text, so setting it also updates the counter.
 */
package com.brinetia.brinetia.fontviews

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinetia.common.text.BrinetiaEditText
import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.getAttrColor

class BrinetiaEditCountText : ConstraintLayout {

    companion object {
        /**
         * Both sizes are in dp and are applied with COMPLEX_UNIT_DIP.
         */
        private const val EDIT_SIZE_DP = 14F
        private const val COUNT_SIZE_DP = 12F
    }

    private val mEditText: BrinetiaEditText
    private val mCountText: BrinetiaTextView
    /**
     * Read from maxCount with a default of 0. It is used for the length filter, the initial
     * counter text and every counter update.
     */
    private var mMaxCharacters: Int = 0

    constructor(context: Context, attrs: AttributeSet?):super(context, attrs) {
        mEditText = BrinetiaEditText(context)
        mCountText = BrinetiaTextView(context)
        // Adding the views first gives them ConstraintLayout layout params, which the as? casts
        // below depend on. Otherwise those params would be null.
        addView(mEditText)
        addView(mCountText)

        context.theme.obtainStyledAttributes(attrs,
            R.styleable
                .EditCountText,
            0,
            0
        ).apply {
            try {
                val placeholder = getString(
                        R.styleable
                            .EditCountText_text) ?: ""
                mMaxCharacters = getInt(
                        R.styleable
                            .EditCountText_maxCount, 0)
                val maxLines = getInt(
                        R.styleable
                            .EditCountText_maxLines, 1)

                mEditText.apply {
                    // Generated ids are needed because the constraints below refer to the views by
                    // id.
                    id = View.generateViewId()
                    hint = placeholder
                    setTextColor(context.getAttrColor(R.attr.colorPrimaryText))
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, EDIT_SIZE_DP)
                    filters = arrayOf<InputFilter>(InputFilter.LengthFilter(mMaxCharacters))
                    this.maxLines = maxLines
                    inputType = InputType.TYPE_CLASS_TEXT
                }

                mCountText.apply {
                    id = View.generateViewId()
                    // The counter uses the edit text's hint colour, so it looks like secondary
                    // text.
                    setTextColor(mEditText.currentHintTextColor)
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, COUNT_SIZE_DP)
                    // The counter starts at the full maximum because the field is empty.
                    text = mMaxCharacters.toString()
                    this.maxLines = 1
                }

                // The edit text's bottom is tied to the counter's top, and the counter's top is
                // tied to the edit text's bottom. This forms a vertical chain between the parent's
                // top and bottom. CHAIN_PACKED keeps the two views together, centred vertically.
                // The edit text fills the width between start and end.
                val editTextParams = (mEditText.layoutParams as? LayoutParams)?.apply {
                    topToTop = LayoutParams.PARENT_ID
                    endToEnd = LayoutParams.PARENT_ID
                    startToStart = LayoutParams.PARENT_ID
                    bottomToTop = mCountText.id
                    height = LayoutParams.WRAP_CONTENT
                    width = LayoutParams.MATCH_CONSTRAINT

                    // Center both views within the bounds of the layout
                    verticalChainStyle = LayoutParams.CHAIN_PACKED
                }

                val countTextParams = (mCountText.layoutParams as? LayoutParams)?.apply {
                    topToBottom = mEditText.id
                    endToEnd = LayoutParams.PARENT_ID
                    bottomToBottom = LayoutParams.PARENT_ID
                    height = LayoutParams.WRAP_CONTENT
                    width = LayoutParams.WRAP_CONTENT

                    // Center both views within the bounds of the layout
                    verticalChainStyle = LayoutParams.CHAIN_PACKED
                }

                mEditText.layoutParams = editTextParams
                mCountText.layoutParams = countTextParams

                // Attach count text listener
                attachCountListener()
            } finally {
                recycle()
            }
        }
    }

    private fun attachCountListener() {
        mEditText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // With maxCount 50 and 12 characters entered, this shows "38". It runs on every
                // change, including setText.
                mCountText.text = (mMaxCharacters - s.length).toString()
                textChangeListener?.invoke()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
        })
    }

    /**
     * Called on each text change, after the counter has been updated.
     */
    var textChangeListener: (()->Unit)? = null
        set(value) {
            field = value
        }

    /**
     * Returns an empty string when the editable is null. Setting this property goes through the
     * watcher like typed input does.
     */
    var text: String
        get() { return mEditText.text?.toString() ?: "" }
        set(text: String) { mEditText.setText(text) }
}
