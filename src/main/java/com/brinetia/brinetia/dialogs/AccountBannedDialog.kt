/*
 * Builds the dialog shown when the account is on hold. Its message carries two accent-colored
 * clickable phrases: one opens the terms page inside the app and the other opens the appeal page
 * externally. The USER_BANNED event is logged only the first time, tracked by a preference flag.
 * The OK button simply dismisses the dialog.
 */
package com.brinetia.brinetia.dialogs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.more.WebActivity
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.FeatureManager

class AccountBannedDialog(context: Context) : GenericDialog(context, "ACCOUNT_ON_HOLD") {

    private val view : View
    private val shownPrefsKey: String

    init {
        // initLayout runs before shownPrefsKey is assigned, and it does not use that key.
        view = initLayout(context)
        shownPrefsKey = "account_on_hold_dialog_shown"

        // track the user being banned if it hasn't happened before
        if (!PrefUtils.getBoolean(shownPrefsKey)) {
            Analytics.logEvent("USER_BANNED", context)
            PrefUtils.saveBooleanToPrefs(shownPrefsKey, true)
        }

        setPositiveClickListener(view.findViewById<TextView>(R.id.positive), View.OnClickListener { dismiss() })
        // The inflated view becomes the content of the builder inherited from GenericDialog.
        dialogBuilder.setView(view)
    }

    private fun initLayout(context: Context): View {
        val termsClickable = object : ClickableSpan() {

            override fun onClick(textView: View) {

                val termsActivityIntent = Intent(context, WebActivity::class.java)
                // The terms URL is passed to WebActivity under the extra key that WebActivity
                // reads.
                termsActivityIntent.putExtra("com.brinetia.brinetia.MoreFragment.EXTRA_MESSAGE", context.getString(R.string.terms_url))
                context.startActivity(termsActivityIntent)
            }

            override fun updateDrawState(ds: TextPaint) {
                // This drops the underline a ClickableSpan draws by default.
                ds.isUnderlineText = false
            }
        }
        val appealsClickable = object : ClickableSpan() {
            override fun onClick(textView: View) {
                Analytics.logEvent("SELECT_APPEAL_TEXT", context)
                // The support page opens in whatever app handles ACTION_VIEW; the slide transition
                // is applied only when the context is an Activity.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.banned_support_page))))
                (context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }

        // The base text comes from the "banned_ux" feature for the message resource, and the
        // phrases and spans are passed in the same order: terms, then appeal.
        val message = StringHelper.insertColoredStrings(
            context,
            FeatureManager.getFeature(
                "banned_ux"
            ).getStringById(context, R.string.banned_dialog_message),
            listOf(
                context.getString(R.string.terms_of_use),
                context.getString(R.string.submit_an_appeal)
            ),
            listOf(termsClickable, appealsClickable),
            R.attr.colorAccent,
            false)


        return View.inflate(context, R.layout.dialog_generic_with_title, null).apply {
             findViewById<TextView>(R.id.title).setText(R.string.banned_dialog_title)
            findViewById<TextView>(R.id.positive).setText(R.string.ok_button)

            findViewById<TextView>(R.id.message).apply {
                setText(message)
                // A LinkMovementMethod is needed for taps on the spans to reach their onClick.
                movementMethod = LinkMovementMethod.getInstance()
                setLinksClickable(true)
                // This color has zero alpha, so tapping a link draws no visible highlight.
                highlightColor = 0x000000
            }
        }
    }

}
