/*
 * Supplies the root-detected dialog's content: a fixed title and error code, and a body in which
 * the terms-of-use and support phrases are colored with the accent attribute. Those phrases are
 * paired by position with spans from ClickableSpanFactory.
 */
package com.brinetia.brinetia.dialogs

import android.content.Context
import android.text.SpannableString

import com.brinetia.brinetia.R
import com.brinetia.brinetia.factories.ClickableSpanFactory
import com.brinetia.brinetia.stringutils.StringHelper

internal class RootDetectedDialogViewModel(val context: Context) : FancyErrorDialogViewModel {
    override val title = context.getString(R.string.root_dialog_title)
    override val body: SpannableString
        get() {
            val bodyText =
                context.getString(R.string.root_dialog_body)
            val highlightedList = listOf(
                context.getString(R.string.terms_of_use),
                context.getString(R.string.support)
            )
            return StringHelper.insertColoredStrings(
                context,
                bodyText,
                highlightedList,
                listOf(
                    ClickableSpanFactory.terms(context),
                    ClickableSpanFactory.support(context)
                ),
                R.attr.colorAccent,
                false
            )
        }
    override val errorCode = "1462-827984"
}
