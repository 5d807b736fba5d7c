package com.brinetia.brinetia.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * A ScrollView that scrolls smoothly to any requested position.
 */
class SmoothScrollView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    init {
        isSmoothScrollingEnabled = true
    }
}
