/*
 * Text view that replaces the typeface chosen by its parent's textWeight attribute with the shared
 * bold typeface; this init block runs after the parent constructor, so bold wins.
 */
package com.brinetia.common.text

import android.content.Context
import android.util.AttributeSet

open class BrinetiaBoldTextView : BrinetiaTextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    init {
        typeface = TypefaceManager.getBoldTypeface(getContext())
    }
}
