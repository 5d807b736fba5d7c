/*
 * Builds a dialog telling the user the service is unavailable. It shows either the supplied error
 * message or a default string, with two inline phrases turned into clickable links that open
 * external pages. The layout is inflated and wired while the properties initialize, before the
 * init block runs, so init can find the OK button in it and hand the view to dialogBuilder. A
 * stored preference flag makes the analytics event fire only while that flag is unset.
 */
package com.brinetia.brinetia.dialogs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.stringutils.StringHelper

class BrinetiaUnavailableDialog (context: Context, errorMessage: String?)
    : GenericDialog(context, "BRINETIA_UNAVAILABLE"){

    /**
     * Property initializers run before the init block below, so this view exists when init
     * searches it; initLayout is called with the constructor context as its receiver.
     */
    private val view: View = context.initLayout(errorMessage)
    private val shownPrefsKey = "brinetia_unavailable_dialog_shown"

    init{
        // Log the event only the first time the dialog is created
        if(!PrefUtils.getBoolean(shownPrefsKey)) {
            // The flag is written only after logging returns, so every later creation skips both
            // the event and the write.
            Analytics.logEvent("SKETCHY_COUNTRY_SIGNUP", context)
            PrefUtils.saveBooleanToPrefs(shownPrefsKey, true)
        }

        //Assigned listener to 'OK'. No additional action required, simply dismiss the dialog
        val positive: TextView = view.findViewById(R.id.positive)
        setPositiveClickListener(positive) {
            dismiss()
        }

        // The dialog's content is the view built by initLayout, including the clickable message.
        dialogBuilder.setView(view)
    }

    /**
     * The link texts and spans go to StringHelper as parallel lists, so the first phrase gets the
     * first span and the second gets the second. The layout is inflated with a null root and
     * returned unattached.
     */
    private fun Context.initLayout(errorMessage: String?): View {
        val facebookLinkClickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_url)))
                )
                // overridePendingTransition exists only on Activity, so a non-Activity context
                // opens the page without the slide animation.
                if (this@initLayout is Activity)
                    this@initLayout.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            }
            // No call to super is made, so this span applies neither the default link colour nor
            // the underline.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }

        // Same behaviour as the first span, but it opens the second URL resource.
        val twitterLinkClickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_url)))
                )
                if (this@initLayout is Activity)
                    this@initLayout.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            }
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }

        // A null or empty errorMessage falls back to the default resource, so passing "" shows the
        // standard text.
        val message = if(errorMessage.isNullOrEmpty()) getString(R.string.unavailable_dialog_message) else errorMessage
        val finalMessageString = StringHelper.insertColoredStrings(this,
            message,
            listOf(
                getString(R.string.bonus_units_social_facebook),
                getString(R.string.bonus_units_social_twitter)),
            listOf(
                facebookLinkClickable,
                twitterLinkClickable
            ),
            R.attr.colorAccent, false)

        // Setting view
        val view = View.inflate(this, R.layout.dialog_brinetia_unavailable, null)

        //This message itself is clickable; TextView requires this to be explicitly set
        val messageView = view.findViewById<TextView>(R.id.message)
        messageView.text = finalMessageString
        // LinkMovementMethod is what sends taps to the ClickableSpans; without it their onClick
        // would never run.
        messageView.movementMethod = LinkMovementMethod.getInstance()
        messageView.setLinksClickable(true)

        //Removes highlight for selected Url
        messageView.setHighlightColor(Color.TRANSPARENT)

        return view
    }
}
