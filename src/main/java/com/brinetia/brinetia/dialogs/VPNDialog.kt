/*
 * Shows a fixed notice about a detected VPN, with a message that holds a support link opening a
 * web page. initLayout builds the layout while the view property initializes, before the init
 * block wires the single positive button and hands the view to the builder. The first construction
 * ever also logs an analytics event and stores a flag, so later constructions skip it.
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
import com.brinetia.brinetia.utils.FeatureManager

class VPNDialog(
    context: Context
) : GenericDialog(context, "VPN_DETECTED") {

    /**
     * Must stay declared above the init block, because properties and init blocks run in source
     * order and init reads this view.
     */
    private val view: View = initLayout(context)
    private val shownPrefsKey = "vpn_detected_dialog_shown"

    init {
        // The flag is kept in preferences, so the event is logged once across launches, not once
        // per dialog.
        if (!PrefUtils.getBoolean(shownPrefsKey)) {
            Analytics.logEvent("VPN_SIGNUP", context)
            PrefUtils.saveBooleanToPrefs(shownPrefsKey, true)
        }

        setPositiveClickListener(view.findViewById(R.id.positive)) {
            dismiss()
        }
        dialogBuilder.setView(view)
    }

    private fun initLayout(context: Context): View {
        val clickable: ClickableSpan = object: ClickableSpan() {
            override fun onClick(textView: View) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.vpn_support_page))))
                (context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            }

            override fun updateDrawState(ds: TextPaint) {
                // Removes the default underline, so the link is marked only by colour.
                ds.isUnderlineText = false
            }
        }

        val messageString = FeatureManager.getFeature("geolocation_ux").getStringById(context, R.string.vpn_dialog_message)
        val buildMessage = StringHelper.insertColoredStrings(
            context,
            messageString,
            listOf(context.getString(R.string.dialog_support_link_text)),
            listOf(clickable),
            R.attr.colorAccent,
            false)

        val view = View.inflate(context, R.layout.dialog_generic_with_title, null)
        view.findViewById<TextView>(R.id.title).setText(R.string.vpn_dialog_title)
        view.findViewById<TextView>(R.id.positive).setText(R.string.got_it_caps)
        view.findViewById<TextView>(R.id.message).apply {
            text = buildMessage
            // Without LinkMovementMethod the span would not receive taps. The transparent
            // highlight hides the flash when the link is tapped.
            movementMethod = LinkMovementMethod.getInstance()
            linksClickable = true
            highlightColor = Color.TRANSPARENT
        }
        return view;
    }
}
