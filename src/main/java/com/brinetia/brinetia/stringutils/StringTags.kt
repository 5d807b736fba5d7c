package com.brinetia.brinetia.stringutils

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import androidx.annotation.AttrRes
import com.brinetia.brinetia.extensions.getAttrColor

class StringTags {

    companion object {

        /**
         * Takes string that has a clickable piece of text at any location
         * requires that clickable piece is formatted as follows:
         *      c[clickable_text]
         *
         * example:
         * String: "You know you want to c[click here]"
         *
         * Clickable text will be "click here"
         *
         * Supports any characters in clickable string
         * the only requirement is that there are no ] characters in the string
         *
         * clickable is ClickableSpan that the string will represent
         *
         * clickColor is the @attr of the clickable text color
         *
         */
        fun insertClickable(context: Context, s: String, clickable: ClickableSpan, @AttrRes clickColor: Int): SpannableString{
            val clickableStart = "c["
            val clickableEnd = "]"

            // Only the first c[ marker is handled, and any later markers stay as literal text.
            val clickStart = s.indexOf(clickableStart,0)

            // Without a marker the text is returned unchanged with no spans.
            if(clickStart <0) return SpannableString(s)

            // The search starts at the marker, so an earlier ']' is ignored and the first ']'
            // after it closes the text.
            val clickEnd = s.indexOf(clickableEnd,clickStart)

            if(clickEnd <0) return SpannableString(s)

            val front = s.substring(0, clickStart)
            val clickableText = s.subSequence(clickStart + clickableStart.length, clickEnd)
            val back = s.substring(clickEnd + 1)
            // Markers are dropped, so the span starts at clickStart in the new string. For
            // example, "go c[here]!" becomes "go here!" with a span over 3..7.
            val substitutedInsertedString = front + clickableText + back

            val clickableSpanned = SpannableString(substitutedInsertedString)
            clickableSpanned.setSpan(clickable,
                clickStart,clickStart+clickableText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            clickableSpanned.setSpan(ForegroundColorSpan(context.getAttrColor(clickColor)),
                clickStart,clickStart+clickableText.length,
                0)

            return clickableSpanned
        }
    }
}
