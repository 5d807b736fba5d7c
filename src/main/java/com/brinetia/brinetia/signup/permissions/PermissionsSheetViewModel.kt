/*
 * Computes the display state of a two-step permissions sheet from two flags read once when the
 * instance is created: step one is overlay permission and step two is usage access. Each getter
 * turns those flags into a theme attribute id, visibility, alpha or clickability, so step two
 * stays locked until overlay is granted. The install button is enabled only when both are granted.
 * getToggleExplanation builds the text under the toggles, which is either a success line naming
 * the game or a prompt with a clickable terms link.
 */
package com.brinetia.brinetia.signup.permissions

import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.more.WebActivity
import com.brinetia.brinetia.stringutils.StringHelper

class PermissionsSheetViewModel(context: Context) {

    /**
     * Both flags are read only here and the getters never query again, so a new instance is needed
     * to see permissions granted later.
     */
    private val overlayAllowed = PermissionsManager.isOverlayAllowed(context)
    private val usageAccessAllowed = PermissionsManager.isUsageAccessAllowed(context)

    val overlayToggleDrawableId get() = if (overlayAllowed) {
        R.attr.toggle_active
    } else {
        R.attr.toggle_inactive_dot
    }

    /**
     * Step two has three states: granted shows active, unlocked (overlay granted) shows the
     * inactive dot, and locked shows plain inactive.
     */
    val usageAccessToggleDrawableId get() = if (usageAccessAllowed) {
        R.attr.toggle_active
    } else if (overlayAllowed) {
        R.attr.toggle_inactive_dot
    } else {
        R.attr.toggle_inactive
    }

    val overlayCircleDrawableId get() = if (overlayAllowed) {
        R.attr.icon_check_redeem_green
    } else {
        R.attr.circle_green
    }

    /**
     * Empty once granted, because the circle then shows a check icon instead of the step number.
     */
    val overlayCircleString get() = if (overlayAllowed) {
        ""
    } else {
        "1"
    }

    val usageAccessCircleDrawableId get() = if (usageAccessAllowed) {
        R.attr.icon_check_redeem_green
    } else if (overlayAllowed) {
        R.attr.circle_green
    } else {
        R.attr.circle_gray
    }

    val usageAccessCircleString get() = if (usageAccessAllowed) {
        ""
    } else {
        "2"
    }

    /**
     * Accent once either step is granted; for example, overlay granted without usage access still
     * gives accent.
     */
    val connectorColorId get() = if (usageAccessAllowed || overlayAllowed) {
        R.attr.colorAccent
    } else {
        R.attr.colorControlNormal
    }

    fun shouldEnableInstallButton() = overlayAllowed && usageAccessAllowed

    val overlayToggleClickable get() = !overlayAllowed

    /**
     * Usage access can be toggled only after overlay is granted and while usage access is still
     * missing.
     */
    val usageAccessToggleClickable get() = overlayAllowed && !usageAccessAllowed

    val overlayExplanationVisibility get() = if (overlayAllowed) {
        View.GONE
    } else {
        View.VISIBLE
    }

    val usageAccessExplanationVisibility get() = if (overlayAllowed && !usageAccessAllowed) {
        View.VISIBLE
    } else {
        View.GONE
    }

    /**
     * Dims the finished overlay row while step two is pending; with both granted, both rows are
     * back at full opacity.
     */
    val overlayAlpha get() = if (overlayAllowed && !usageAccessAllowed) {
        0.5f
    } else {
        1f
    }

    val usageAccessAlpha get() = if (!overlayAllowed) {
        0.5f
    } else {
        1f
    }

    fun getToggleExplanation(context: Context, game: Game): SpannableStringBuilder {
        val success = overlayAllowed && usageAccessAllowed
        val explanationString = context.getString(
            if (success) R.string.permissions_toggle_success
            else R.string.permissions_toggle_explanation
        )

        // The bold phrase is the install label on success; otherwise it names the first missing
        // permission, checking overlay before usage access.
        val explanationPhrase = context.getString(
                if (success) {
                    R.string.install_game_caps
                } else if(!overlayAllowed) {
                    R.string.permissions_overlay_word
                } else {
                    R.string.permissions_usage_word
                })

        return if (success) {
            // The last argument is the character '2', the first character of USAGE_STEP as text.
            val substitutedString = StringHelper.insertString(
                    explanationString,
                    game.choppedTitle,
                    USAGE_STEP.toString()[0]
                )

            SpannableStringBuilder(StringHelper.insertBoldString(context, substitutedString, explanationPhrase))
        } else {
            val bolded = StringHelper.insertBoldString(
                context,
                explanationString,
                explanationPhrase)
            // Logs an analytics event and opens the terms URL in WebActivity; removing the
            // underline makes the link show only as coloured text.
            val span = object : ClickableSpan() {
                override fun onClick(textView: View) {
                    Analytics.logEvent("PERMISSIONS_SHEET_TERMS")
                    context.startActivity(Intent(context, WebActivity::class.java)
                        .putExtra("com.brinetia.brinetia.MoreFragment.EXTRA_MESSAGE", context.getString(R.string.terms_url)))
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                }
            }

            // Two passes: this one inserts the secondary-coloured lead-in with no click handler at
            // '2', then the next inserts the accent-coloured clickable terms text at '3' from
            // (USAGE_STEP + 1).
            val termsSpannable = StringHelper.insertColoredStringIntoSpannableString(
                context,
                SpannableStringBuilder(bolded),
                context.getString(R.string.learn_more_in_our),
                null,
                R.attr.colorSecondaryText,
                false,
                USAGE_STEP.toString()[0]
            )
            StringHelper.insertColoredStringIntoSpannableString(
                context,
                termsSpannable,
                context.getString(R.string.terms_of_use),
                span,
                R.attr.colorAccent,
                false,
                (USAGE_STEP + 1).toString()[0]
            )
        }
    }

    companion object {
        private const val OVERLAY_STEP = 1
        private const val USAGE_STEP = 2
    }
}
