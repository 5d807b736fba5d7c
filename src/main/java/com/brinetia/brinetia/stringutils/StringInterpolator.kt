/*
 * Replaces "::key" placeholders for level terms in strings, taking each term from the "level_name"
 * feature's string params and falling back to a string resource. Results are cached in a shared
 * map until clear() is called, so changes to the feature are not seen before then. getString loads
 * a resource and interpolates it in one step.
 */
package com.brinetia.brinetia.stringutils

import android.content.Context
import com.brinetia.brinetia.R
import com.brinetia.brinetia.utils.FeatureManager
import java.util.Locale

object StringInterpolator {
    /**
     * Cache keyed by string key; an empty entry counts as a miss and is fetched again.
     */
    private val replacementStrings = mutableMapOf<String, String>()

    private val levelStringDefaults = mapOf(
        "level_word" to R.string.level,
        "level_exclamation" to R.string.level_up,
        "level_games_phrase" to R.string.level_up_games,
        "level_directions" to R.string.level_up
    )

    private const val LOWER_CASE = "_lower"
    private const val CAPITAL_CASE = "_cap"
    private const val UPPER_CASE = "_upper"

    fun interpolateString(context: Context, s: String): String {
        return interpolateLevelStrings(context, s)
    }

    private fun interpolateLevelStrings(context: Context, string: String): String {
        var interpolatedString = string
        levelStringDefaults.forEach {
            interpolatedString = replaceStrings(
                interpolatedString,
                "::${it.key}",
                getReplacementString(context, "level_name", it.key, it.value)
            )
        }
        return interpolatedString
    }

    private fun getReplacementString(
        context: Context,
        featureKey: String,
        stringKey: String,
        defaultStringRes: Int
    ): String {
        // An empty value means either nothing is cached or the feature had no value; both cases
        // query the feature again.
        var replacementString = replacementStrings[stringKey] ?: ""
        if (replacementString.isEmpty()) {
            replacementString = FeatureManager.getFeature(featureKey).getStringParam(stringKey)
            replacementStrings[stringKey] = replacementString
            // The feature value is stored first, and the resource fallback then overwrites it;
            // with resource id 0 the empty string is returned.
            if (replacementString.isEmpty() && defaultStringRes != 0) {
                replacementString = context.getString(defaultStringRes)
                replacementStrings[stringKey] = replacementString
            }
        }

        return replacementString
    }

    private fun replaceStrings(
        string: String,
        matchString: String,
        replacementString: String
    ): String {
        // Suffixed tokens are replaced before the bare token, otherwise "::level_word" would match
        // inside "::level_word_cap" and leave "_cap" behind. For example, "::level_word_cap" with
        // "level" becomes "Level".
        val lowerMatchString = matchString + LOWER_CASE
        val capMatchString = matchString + CAPITAL_CASE
        val upperMatchString = matchString + UPPER_CASE
        return string.replace(lowerMatchString, replacementString.lowercase(Locale.getDefault()))
            .replace(capMatchString, replacementString.capitalize())
            .replace(upperMatchString, replacementString.uppercase(Locale.getDefault()))
            .replace(matchString, replacementString)
    }

    fun getString(context: Context, id: Int): String {
        return interpolateString(context, context.getString(id))
    }

    fun clear() {
        replacementStrings.clear()
    }

}
