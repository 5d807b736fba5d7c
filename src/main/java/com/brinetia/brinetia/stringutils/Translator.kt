/*
 * Formats numbers for the device locale and maps the device language to one of the supported
 * language codes. formatNumberInString finds digit runs and rewrites each one through
 * getFormattedNumber. getFormattedNumber creates one NumberFormat on its first call and reuses it
 * after that.
 */
package com.brinetia.brinetia.stringutils

import java.text.NumberFormat
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

object Translator {

    const val FRENCH = "fr"
    const val GERMAN = "de"
    const val ENGLISH = "en"
    const val JAPANESE = "ja"
    const val KOREAN = "ko"
    const val KOREAN_COUNTRY_CODE = "KR"

    val FEATURED_LANGUAGES = listOf (
        ENGLISH,
        GERMAN,
        KOREAN,
        FRENCH
    )

    /**
     * Stays null until the first getFormattedNumber call, then holds the formatter used for every
     * later call.
     */
    private var numberFormat: NumberFormat? = null

    @JvmStatic fun formatNumberInString(string: String): String {
        // Only standalone runs of three or more digits match, so "1500 coins" has its number
        // reformatted, while two-digit numbers and digits joined to letters stay unchanged.
        val pattern = Pattern.compile("\\b[0-9]{3,}\\b")
        val matcher = pattern.matcher(string)
        val buffer = StringBuffer()
        while (matcher.find()) {
            val numberString = matcher.group()
            // A digit run above Long.MAX_VALUE makes toLong() throw NumberFormatException.
            // quoteReplacement stops '$' or '\' in the formatted text from being read as group
            // references.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(getFormattedNumber(numberString.toLong())))
        }
        matcher.appendTail(buffer)

        return buffer.toString()
    }

    @JvmStatic fun getFormattedNumber(number: Number) : String {
        val numberFormat = numberFormat ?: NumberFormat.getInstance()
        this.numberFormat = numberFormat
        return numberFormat.format(number)
    }

    /**
     * Returns Korean, French or German when the default locale's language matches one of them, and
     * English otherwise; JAPANESE is never returned here.
     */
    @JvmStatic fun getLanguage(): String {
            val language = Locale.getDefault().language
            return when (language) {
                Locale(KOREAN).language -> KOREAN
                Locale(FRENCH).language -> FRENCH
                Locale(GERMAN).language -> GERMAN
                else -> ENGLISH
            }
        }
}
