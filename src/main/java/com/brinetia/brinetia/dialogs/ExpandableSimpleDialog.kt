/*
 * Shows a dialog with a title, a message and an extra message that starts hidden, built into the
 * dialogBuilder inherited from GenericDialog. The negative button acts as a "show more" control:
 * on its first tap it reveals the extra text, then blanks its own label and removes its listener.
 * The positive button runs the optional caller listener and then dismisses the dialog.
 */
package com.brinetia.brinetia.dialogs

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.R

class ExpandableSimpleDialog @JvmOverloads constructor(
    context: Context,
    dialogType: String,
    title: String,
    message: String,
    extraMessage: String,
    showMore: String,
    positiveString: String,
    positiveListener: View.OnClickListener? = null,
    dismissListener: DialogInterface.OnDismissListener? = null,
    cancelListener: DialogInterface.OnCancelListener? = null
) : GenericDialog(context, dialogType) {
    /**
     * Inflated once at construction. Every lookup below is null-safe, so a missing view or id
     * leaves that part unset instead of throwing.
     */
    private val view: View? = View.inflate(context, R.layout.dialog_expandable, null)

    init {
        val extra = view?.findViewById<TextView>(R.id.extra)

        view?.findViewById<TextView>(R.id.title)?.text = title
        view?.findViewById<TextView>(R.id.message)?.text = message
        extra?.text = extraMessage
        view?.findViewById<TextView>(R.id.positive)?.run {
            text = positiveString
            // The caller's listener runs before dismiss(), so it still sees the dialog open.
            setPositiveClickListener(this) { v ->
                positiveListener?.onClick(v)
                dismiss()
            }
        }
        view?.findViewById<TextView>(R.id.negative)?.run {
            text = showMore
            // After the first tap the listener is cleared and the label emptied, so the extra text
            // cannot be hidden again from this button.
            setNegativeClickListener(this, View.OnClickListener {
                extra?.visibility = View.VISIBLE
                setOnClickListener(null)
                text = ""
            })
        }
        dismissListener?.run { setDismissListener(this) }
        cancelListener?.run { setCancelListener(this) }
        dialogBuilder.setView(view)
    }
}
