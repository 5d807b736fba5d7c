/*
 * Builds the install dialog: it inflates a layout, fills its title, button labels and numbered
 * step list, and hands the view to the inherited dialog builder. The step text comes from a string
 * resource unless the "permissions_v2" feature supplies overrides. Clicks on either button run the
 * caller's listener and then dismiss the dialog.
 */
package com.brinetia.brinetia.gamedetails.dialogs

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.dialogs.GenericDialog
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.views.NumberedListTextView

class InstallDialog (
        context: Context,
        gameTitle: String,
        positiveClick: View.OnClickListener? = null,
        negativeClick: View.OnClickListener? = null,
        dismiss: DialogInterface.OnDismissListener? = null,
        cancel: DialogInterface.OnCancelListener? = null
) : GenericDialog(context, "INSTALL") {

    /**
     * Nullable, so every view lookup below uses safe calls; if inflation gives null, nothing is
     * filled or wired.
     */
    private val view: View? = View.inflate(context, R.layout.dialog_install, null)

    init {
        var title: TextView? = view?.findViewById<TextView>(R.id.title)
        val list: NumberedListTextView? = view?.findViewById<NumberedListTextView>(R.id.list)
        val positive: TextView? = view?.findViewById<TextView>(R.id.positive)
        val negative: TextView? = view?.findViewById<TextView>(R.id.negative)

        var message = context.getString(R.string.install_dialog_message)

        // texts may be overridden by the feature params
        var feature = FeatureManager.getFeature("permissions_v2")

        // Overrides apply only when the feature is enabled and its flag is on; each text is
        // replaced only when its param is non-empty, so empty params keep the layout's own text.
        if (feature.enabled && FeatureManager.getBooleanFromIntParam("permissions_v2", "how_it_works_update")) {
            if (feature.getStringParam("how_it_works_title").length > 0)
                title?.text = feature.getStringParam("how_it_works_title")
            if (feature.getStringParam("how_it_works_positive").length > 0)
                positive?.text = feature.getStringParam("how_it_works_positive")
            if (feature.getStringParam("how_it_works_negative").length > 0)
                negative?.text = feature.getStringParam("how_it_works_negative")

            if (feature.getStringParam("how_it_works_message").length > 0)
                message = StringHelper.insertString(feature.getStringParam("how_it_works_message"), gameTitle)
        }

        // split the message into its numbered steps
        val steps = message.split("\\s*[0-9]+\\. ".toRegex())

        // The message is split on markers such as "1. ", so "1. Open 2. Tap" gives ["", "Open",
        // "Tap"].
        list?.setText(steps)
        // The caller's listener may be null, but the dialog still dismisses.
        positive?.let { setPositiveClickListener(positive) { v ->
            positiveClick?.onClick(v)
            this@InstallDialog.dismiss()
        } }
        negative?.let { setNegativeClickListener(negative) { v ->
            negativeClick?.onClick(v)
            this@InstallDialog.dismiss()
        } }
        dismiss?.let { setDismissListener(dismiss) }
        cancel?.let { setCancelListener(cancel) }

        // add view to builder
        dialogBuilder.setView(view)
    }
}
