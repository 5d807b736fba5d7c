/*
 * Pairs a bubble's tail bias with its styled message text.
 */
package com.brinetia.brinetia.tutorial

import android.text.SpannableStringBuilder

data class TopBarBubbleParams(
    val tailPosition: Float,
    val message: SpannableStringBuilder
)
