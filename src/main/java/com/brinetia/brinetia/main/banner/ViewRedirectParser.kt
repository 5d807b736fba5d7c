package com.brinetia.brinetia.main.banner

import android.text.SpannableString
import android.text.style.ClickableSpan
import android.view.View
import com.brinetia.brinetia.R
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.stringutils.StringHelper

/**
 * This will parse a string with <0>, <1> tags and apply the following:
 * - Remove the tags
 * - Apply a ClickableSpan to the text wrapped with the tags: <0>This text will be applied<0>
 * - Apply an int to pass on the onClick(), so we know which page to go to
 * - Apply the styling as [StringHelper.insertColoredStrings] does
 */
object ViewRedirectParser {

    private const val REDIRECT_TAG_START = "<"
    private const val REDIRECT_TAG_END = ">"
    private const val REDIRECT_PLACEHOLDER = "::"

    private const val MAX_ITERATIONS = 8

    fun getStringSections(str: CharSequence, location: Int): Pair<CharSequence, List<String>> {
        val strCopy = StringBuilder()
        val pageText: MutableList<String> = ArrayList()
        // Splitting on this location's tag leaves the wrapped text at odd indexes.
        val strings = str.split("%s$location%s".format(REDIRECT_TAG_START, REDIRECT_TAG_END))
        // An even count means a tag has no partner, so the string comes back untouched with no
        // sections.
        if (strings.size % 2 == 0) return Pair(str, listOf())

        // Numbering starts at the first ::n not already present (1 to 10), so placeholders left by
        // earlier passes are kept.
        var stringNumber = 1
        while (stringNumber < 10) {
            if (!str.contains(REDIRECT_PLACEHOLDER + stringNumber)) break
            ++stringNumber
        }
        strings.forEachIndexed { index, it ->
            if (it.isNotEmpty()) {
                if (index % 2 == 0) {
                    strCopy.append(it)
                } else {
                    pageText += it
                    // E.g. "a<0>b<0>c<0>d<0>" with no placeholders yet gives "a::1c::2" and ["b",
                    // "d"]; empty sections add nothing.
                    strCopy.append(REDIRECT_PLACEHOLDER + (stringNumber + (index / 2)))
                }
            }
        }
        return Pair(strCopy.toString(), pageText)
    }

    fun getStringWithRedirects(context: MainActivity?, str: String): SpannableString {
        val arrayOfStrings: MutableList<CharSequence> = mutableListOf()
        val arrayOfSpans: MutableList<ClickableSpan> = mutableListOf()

        var finalStr: CharSequence = str

        // Each pass numbers after the previous ones, so the strings and spans lists stay in
        // placeholder order. A span opens page i and does nothing when context is null.
        for (i in 0 until MAX_ITERATIONS) {
            val (parsedString, strings) = getStringSections(finalStr, i)
            finalStr = parsedString
            arrayOfStrings += strings

            arrayOfSpans += strings.map {
                object : ClickableSpan() {
                    override fun onClick(textView: View) {
                        context?.goToPage(i)
                    }
                }
            }
        }
        return StringHelper.insertColoredStrings(context, finalStr, arrayOfStrings, arrayOfSpans, R.attr.textOnDark, false)
    }
}
