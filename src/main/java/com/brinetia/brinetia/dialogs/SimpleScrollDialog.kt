/*
 * Behaves as SimpleDialog and passes every constructor argument on unchanged. It only overrides
 * inflate() to return the scrollable layout with a title.
 */
package com.brinetia.brinetia.dialogs

import android.content.Context
import android.content.DialogInterface
import android.view.View
import com.brinetia.brinetia.R

class SimpleScrollDialog(
    context: Context,
    dialogType: String,
    title: CharSequence,
    message: CharSequence,
    positiveString: CharSequence,
    negativeString: CharSequence = "",
    positiveClick: View.OnClickListener? = null,
    negativeClick: View.OnClickListener? = null,
    dismiss: DialogInterface.OnDismissListener? = null,
    cancel: DialogInterface.OnCancelListener? = null,
    titleImageId: Int = 0,
    dismissOnPositive: Boolean = true)
    : SimpleDialog(context, dialogType, title, message, positiveString, negativeString, positiveClick,
        negativeClick, dismiss, cancel, titleImageId, dismissOnPositive) {

    /**
     * Inflated with a null root, and a new view is created on every call.
     */
    override fun inflate(): View? = View.inflate(context, R.layout.dialog_scrollable_with_title, null)

}
