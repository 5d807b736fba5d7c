/*
 * Supplies the title, body and error code for AutoClickerDialog from string resources. The title
 * and error code are fixed at construction. The body is rebuilt on every read by inserting the
 * terms-of-use and support phrases as accent-colored clickable spans from ClickableSpanFactory.
 */
package com.brinetia.brinetia.dialogs

import android.content.Context
import android.text.SpannableString

import com.brinetia.brinetia.R
import com.brinetia.brinetia.factories.ClickableSpanFactory
import com.brinetia.brinetia.stringutils.StringHelper

class AutoClickerDialogViewModel(val context: Context) : FancyErrorDialogViewModel {
    override val title: String = context.getString(R.string.autoclicker_dialog_title)
    override val body: SpannableString
        get() {
            val message = context.getString(R.string.autoclicker_dialog_body)
            // The phrases and spans are listed in the same order: terms, then support.
            val tags = listOf(context.getString(R.string.terms_of_use), context.getString(R.string.support))
            return StringHelper.insertColoredStrings(
                context,
                message,
                tags,
                listOf(
                    ClickableSpanFactory.terms(context),
                    ClickableSpanFactory.support(context)
                ),
                R.attr.colorAccent,
                false
            )
        }
    override val errorCode: String = "1480–658584"

}
