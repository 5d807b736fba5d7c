/*
 * Fills "::n" markers in templates with plain or span-styled text, lays drawables into text as
 * image spans, and shortens game titles and email addresses. The styled methods copy the template
 * into a SpannableStringBuilder, get a span list from styles, and hand it to styleAt. styleAt
 * finds the marker through indexOfMarker, swaps in the value and covers it with the spans.
 * Drawables take a separate path through placeImage or the loops in insertDrawable and
 * insertCenteredDrawables, which replace a marker or placeholder with a single image character.
 * The object keeps no state between calls beyond its constants.
 */
package com.brinetia.brinetia.stringutils

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.StringRes
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.more.WebActivity

/**
 * Fills string templates. A template marks its insertion points "::1", "::2", ... (the digit is
 * the marker); the styled forms colour, embolden or resize what they insert. A drawable goes at
 * "::1" when the text still has it, else at the end after a space.
 */
object StringHelper {
    private const val MARKER = "::"
    /**
     * The one character each ImageSpan covers, so every image span spans exactly one index.
     */
    private const val IMAGE_CHAR = "\uFFFC"
    /**
     * Each character in this set ends the title in chopTitle, wherever it first appears after
     * index 0.
     */
    private const val TITLE_SEPARATORS = ":–—|("

    /**
     * Where "::<n>" starts in the text (not counting "::12" as "::1"), or -1.
     */
    private fun indexOfMarker(text: CharSequence, marker: String): Int {
        // Example for marker "1" in "a ::12 b ::1": the tag is found at 2, but text[5] is '2', so
        // the search resumes at 5. It then finds the tag at 9, where end 12 equals the length, and
        // returns 9.
        val tag = MARKER + marker
        var from = 0
        while (true) {
            val index = text.indexOf(tag, from)
            if (index < 0) return -1
            val end = index + tag.length
            // A marker at the very end of the text has no next character to check, so end >=
            // length accepts it.
            if (end >= text.length || !text[end].isDigit()) return index
            from = end
        }
    }

    /**
     * A null template gives "", a template with no marker comes back unchanged, and a null value
     * just deletes the marker. Only the first matching marker is filled.
     */
    @JvmStatic
    @JvmOverloads
    fun insertString(template: String?, value: String?, marker: Char = '1'): String {
        if (template == null) return ""
        val index = indexOfMarker(template, marker.toString())
        if (index < 0) return template
        // MARKER.length + 1 skips "::" plus the single marker character.
        return template.substring(0, index) + (value ?: "") + template.substring(index + MARKER.length + 1)
    }

    @JvmStatic
    fun insertString(context: Context, @StringRes template: Int, value: String?): String =
        insertString(context.getString(template), value)

    /**
     * values[0] goes at "::1", values[1] at "::2", and so on.
     */
    @JvmStatic
    fun insertStrings(template: String?, values: List<String?>): String {
        var text = template ?: return ""
        values.forEachIndexed { i, value ->
            val index = indexOfMarker(text, (i + 1).toString())
            if (index >= 0) {
                // The cut length follows the marker's digit count: for i = 9 the marker is "::10",
                // so four characters are removed.
                text = text.substring(0, index) + (value ?: "") + text.substring(index + MARKER.length + (i + 1).toString().length)
            }
        }
        return text
    }

    /**
     * Only "::1" is looked for; a template holding just "::2" gives false.
     */
    @JvmStatic
    fun canInsertString(template: String?): Boolean = template != null && indexOfMarker(template, "1") >= 0

    /**
     * Puts the value at the marker with the given spans; with no marker, the spans go on the
     * value where the text already holds it.
     */
    private fun styleAt(text: SpannableStringBuilder, marker: String, value: CharSequence?, spans: List<Any>) {
        val insertion = value ?: ""
        var start = indexOfMarker(text, marker)
        if (start >= 0) {
            // The marker is replaced in place, so start now points at the first character of the
            // inserted value.
            text.replace(start, start + MARKER.length + marker.length, insertion)
        } else {
            // Without a marker, the spans go on the first occurrence of the value. Template "Win 5
            // coins" with value "5" gets spans on index 4 to 5. An empty value matches nothing and
            // returns.
            start = if (insertion.isEmpty()) -1 else text.indexOf(insertion.toString())
            if (start < 0) return
        }
        val end = start + insertion.length
        // An empty insertion gives a zero-length range, which gets no spans.
        if (end > start) {
            spans.forEach { text.setSpan(it, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }
    }

    /**
     * Spans come in the order click, colour, bold. A colorAttr of 0 or a null context adds no
     * colour span.
     */
    private fun styles(context: Context?, @AttrRes colorAttr: Int, bold: Boolean, click: ClickableSpan? = null): List<Any> {
        val spans = ArrayList<Any>()
        click?.let { spans.add(it) }
        if (colorAttr != 0 && context != null) spans.add(ForegroundColorSpan(context.getAttrColor(colorAttr)))
        if (bold) spans.add(StyleSpan(Typeface.BOLD))
        return spans
    }

    @JvmStatic
    fun insertBoldString(context: Context, template: String?, bold: String?): SpannableString {
        val text = SpannableStringBuilder(template ?: "")
        styleAt(text, "1", bold, listOf(StyleSpan(Typeface.BOLD)))
        return SpannableString(text)
    }

    @JvmStatic
    fun insertBoldString(context: Context, @StringRes template: Int, bold: String?): SpannableString =
        insertBoldString(context, context.getString(template), bold)

    /**
     * colorAttr 0 leaves the theme's text colour.
     */
    @JvmStatic
    fun insertColoredString(context: Context, template: String?, colored: String?, @AttrRes colorAttr: Int, bold: Boolean): SpannableString {
        val text = SpannableStringBuilder(template ?: "")
        styleAt(text, "1", colored, styles(context, colorAttr, bold))
        return SpannableString(text)
    }

    /**
     * values[i] goes at "::<i+1>", clickable through clicks[i] when given.
     */
    @JvmStatic
    fun insertColoredStrings(
        context: Context?, template: CharSequence?, values: List<CharSequence?>, clicks: List<ClickableSpan?>?,
        @AttrRes colorAttr: Int, bold: Boolean
    ): SpannableString = insertColoredStrings(
        context, template, values, clicks, values.map { colorAttr }, values.map { bold }, null, '1'
    )

    /**
     * Each value with its own colour and weight (and relative size when given), from the marker
     * firstMarker on.
     */
    @JvmStatic
    fun insertColoredStrings(
        context: Context?, template: CharSequence?, values: List<CharSequence?>, clicks: List<ClickableSpan?>?,
        colorAttrs: List<Int>, bolds: List<Boolean>, sizes: List<Float>?, firstMarker: Char
    ): SpannableString {
        val text = SpannableStringBuilder(template ?: "")
        values.forEachIndexed { i, value ->
            val spans = styles(context, colorAttrs.getOrElse(i) { 0 }, bolds.getOrElse(i) { false }, clicks?.getOrNull(i))
            val withSize = sizes?.getOrNull(i)?.let { spans + RelativeSizeSpan(it) } ?: spans
            // The marker number is the firstMarker digit plus i: firstMarker '2' with three values
            // fills "::2", "::3" and "::4". digitToInt throws on a non-digit firstMarker.
            styleAt(text, (firstMarker.digitToInt() + i).toString(), value, withSize)
        }
        return SpannableString(text)
    }

    @JvmStatic
    fun insertColoredStringIntoSpannableString(
        context: Context, template: CharSequence, value: String?, click: ClickableSpan?,
        @AttrRes colorAttr: Int, bold: Boolean, marker: Char
    ): SpannableStringBuilder {
        val text = SpannableStringBuilder(template)
        styleAt(text, marker.toString(), value, styles(context, colorAttr, bold, click))
        return text
    }

    /**
     * The insertion at "::1" in the given colour and weight, sized textSizeSp (0 keeps the size)
     * and then scaled by sizeProportion (0 keeps it).
     */
    @JvmStatic
    fun insertFormattedString(
        context: Context, template: String?, insertion: String?, @AttrRes colorAttr: Int, bold: Boolean,
        textSizeSp: Int, sizeProportion: Float
    ): SpannableStringBuilder {
        val text = SpannableStringBuilder(template ?: "")
        val spans = styles(context, colorAttr, bold).toMutableList()
        // The true flag reads textSizeSp as device-independent pixels. The relative span added
        // next scales that size again.
        if (textSizeSp > 0) spans.add(AbsoluteSizeSpan(textSizeSp, true))
        if (sizeProportion > 0f) spans.add(RelativeSizeSpan(sizeProportion))
        styleAt(text, "1", insertion, spans)
        return text
    }

    @JvmStatic
    fun insertResizedString(context: Context, template: String?, insertion: String?, textSizeSp: Int): SpannableStringBuilder =
        insertFormattedString(context, template, insertion, 0, false, textSizeSp, 0f)

    private fun placeImage(text: CharSequence, drawable: Drawable?, width: Int, height: Int, align: Int): SpannableStringBuilder {
        val builder = SpannableStringBuilder(text)
        if (drawable == null) return builder
        // ImageSpan draws the drawable at its bounds, so the size is fixed here before the span is
        // made.
        drawable.setBounds(0, 0, width, height)
        var start = indexOfMarker(builder, "1")
        if (start >= 0) {
            // The three-character "::1" becomes one image character, and start is left on it.
            builder.replace(start, start + MARKER.length + 1, IMAGE_CHAR)
        } else {
            // With no marker, a space and then the image character are added: "Hi" becomes "Hi "
            // plus the image, with start 3.
            builder.append(' ')
            start = builder.length
            builder.append(IMAGE_CHAR)
        }
        builder.setSpan(ImageSpan(drawable, align), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /**
     * The drawable over the character at index (appended when the text is shorter), at its own
     * size.
     */
    @JvmStatic
    fun insertDrawable(text: CharSequence, drawable: Drawable?, index: Int): SpannableStringBuilder {
        val builder = SpannableStringBuilder(text)
        if (drawable == null) return builder
        // This overload uses the drawable's own intrinsic size rather than a caller's width and
        // height.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        // An index at or past the end appends an image character. coerceIn then moves it onto a
        // valid index: for "abc" with index 5 the span lands on the appended character at 3, and a
        // negative index becomes 0. An index inside the text puts the image over that existing
        // character.
        if (index >= builder.length) builder.append(IMAGE_CHAR)
        val at = index.coerceIn(0, builder.length - 1)
        builder.setSpan(ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), at, at + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    @JvmStatic
    fun insertDrawable(text: CharSequence, drawable: Drawable?, width: Int, height: Int): SpannableStringBuilder =
        placeImage(text, drawable, width, height, DynamicDrawableSpan.ALIGN_BASELINE)

    /**
     * Like insertDrawable, with the drawable centred on the line.
     */
    @JvmStatic
    fun insertCenteredDrawable(text: CharSequence, drawable: Drawable?, width: Int, height: Int): SpannableStringBuilder =
        placeImage(text, drawable, width, height, DynamicDrawableSpan.ALIGN_CENTER)

    /**
     * Each placeholders[i] (every occurrence) becomes drawables[i] at widths[i] x heights[i].
     */
    @JvmStatic
    fun insertCenteredDrawables(
        text: CharSequence, drawables: List<Drawable?>, widths: List<Int>, heights: List<Int>, placeholders: List<String>
    ): SpannableStringBuilder {
        val builder = SpannableStringBuilder(text)
        placeholders.forEachIndexed { i, placeholder ->
            val drawable = drawables.getOrNull(i) ?: return@forEachIndexed
            var start = builder.indexOf(placeholder)
            // An empty placeholder is skipped, since indexOf("") would match at every position and
            // the loop would never end.
            while (start >= 0 && placeholder.isNotEmpty()) {
                // Each occurrence gets its own mutated copy when the drawable has a constant
                // state, so setting bounds on one does not resize the others. Without a constant
                // state, the one shared drawable is used for every occurrence.
                val image = drawable.constantState?.newDrawable()?.mutate() ?: drawable
                image.setBounds(0, 0, widths.getOrElse(i) { image.intrinsicWidth }, heights.getOrElse(i) { image.intrinsicHeight })
                builder.replace(start, start + placeholder.length, IMAGE_CHAR)
                builder.setSpan(ImageSpan(image, DynamicDrawableSpan.ALIGN_CENTER), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The search resumes after the image character just placed, so the replacement
                // itself is never matched again.
                start = builder.indexOf(placeholder, start + 1)
            }
        }
        return builder
    }

    /**
     * A game title without its subtitle: "Game: The Sequel" and "Game (Beta)" give "Game".
     */
    @JvmStatic
    fun chopTitle(title: String?): String {
        if (title == null) return ""
        // A separator at index 0 is ignored and the whole title is kept. For example, "(Beta)
        // Game" keeps its full length, even if more separators follow.
        val cut = title.indexOfFirst { it in TITLE_SEPARATORS }.let { if (it > 0) it else title.length }
        // Only a hyphen with a space on each side cuts, so "Half-Life" stays whole. The earlier of
        // the two cut points wins.
        val dash = title.indexOf(" - ").let { if (it > 0) it else title.length }
        return title.substring(0, minOf(cut, dash)).trim()
    }

    /**
     * The chopped title, cut to maxLength characters with an ellipsis when longer.
     */
    @JvmStatic
    fun getShortTitle(title: String?, maxLength: Int): String {
        val chopped = chopTitle(title)
        // Example with maxLength 4: "Galaxy" becomes "Gala…". trimEnd drops spaces left before the
        // ellipsis.
        return if (chopped.length <= maxLength) chopped else chopped.substring(0, maxLength).trimEnd() + "…"
    }

    /**
     * An email address shown as a name: the part before "@".
     */
    @JvmStatic
    fun chopEmail(email: String?): String {
        if (email == null) return ""
        val at = email.indexOf('@')
        // An "@" at index 0 or no "@" at all returns the address unchanged.
        return if (at > 0) email.substring(0, at) else email
    }

    /**
     * The template (terms at "::1", privacy at "::2") with both as links to their pages.
     */
    @JvmStatic
    fun typesetTermsAndPrivacy(context: Context, textView: TextView, @StringRes template: Int, @AttrRes colorAttr: Int) {
        // Each span opens WebActivity with the URL from the given string resource under the extra
        // key.
        fun link(@StringRes url: Int) = object : ClickableSpan() {
            override fun onClick(widget: View) {
                context.startActivity(
                    Intent(context, WebActivity::class.java)
                        .putExtra("com.brinetia.brinetia.MoreFragment.EXTRA_MESSAGE", context.getString(url))
                )
            }
        }
        textView.text = insertColoredStrings(
            context, context.getString(template),
            listOf(context.getString(R.string.terms_of_use), context.getString(R.string.privacy_policy)),
            listOf(link(R.string.terms_url), link(R.string.privacy_url)), colorAttr, true
        )
        // A TextView only passes taps to ClickableSpans when it has a LinkMovementMethod, so the
        // links would not respond without this.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    @JvmStatic
    fun isAscii(text: String): Boolean = text.all { it.code < 128 }
}
