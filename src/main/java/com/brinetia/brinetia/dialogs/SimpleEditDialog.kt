/*
 * Shows a dialog with one text field and positive and negative buttons, built on GenericDialog.
 * The layout comes from the open layoutId getter and is inflated lazily when init first reads
 * view, so a subclass's layout is the one used. The positive button passes the field's text to
 * onSubmit, then dismisses unless dismissOnPositive is false. The negative button and a cancel
 * both call onCancel.
 */
package com.brinetia.brinetia.dialogs

import android.content.Context
import android.content.DialogInterface
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import com.brinetia.brinetia.R

open class SimpleEditDialog @JvmOverloads constructor(
    context: Context,
    dialogType: String,
    title: String,
    @StringRes hint: Int = R.string.empty_string,
    @StringRes positiveString: Int,
    @StringRes negativeString: Int = R.string.empty_string,
    protected open val onSubmit: ((String) -> Unit)? = null,
    protected open val onCancel: (() -> Unit)? = null) : GenericDialog(context, dialogType)
{
    companion object {
        /**
         * Enforced by an InputFilter.LengthFilter, so any text past 1000 characters is cut off,
         * whether typed, pasted or set from code.
         */
        const val MAX_CHARACTERS = 1000
    }

    protected open val layoutId: Int get() = R.layout.dialog_generic_edit
    protected open var editText: EditText? = null
    val view: View? by lazy { View.inflate(context, layoutId, null) }
    protected val positiveText: TextView? by lazy { view?.findViewById(R.id.positive) }
    private val negativeText: TextView? by lazy { view?.findViewById(R.id.negative) }
    protected open val dismissOnPositive = true

    init {
        editText = view?.findViewById<EditText>(R.id.edit)?.also { editText ->
            editText.setHint(hint)
            // here is MAX_CHARACTERS being set as a filter
            editText.filters = arrayOf(InputFilter.LengthFilter(MAX_CHARACTERS))
        }
        view?.findViewById<TextView>(R.id.title)?.setText(title)
        view?.findViewById<TextView>(R.id.message)?.setText(title)
        positiveText?.let {
            it.setText(positiveString)
            setPositiveClickListener(it, {
                // Read at click time through the open editText property, so a subclass's field is
                // used. A missing field gives an empty string, never null.
                val full = editText?.text?.toString() ?: ""
                onSubmit?.invoke(full)
                if (dismissOnPositive) {
                    dismiss()
                }
            })
        }
        view?.findViewById<TextView>(R.id.negative)?.let {
            it.setText(negativeString)
            setNegativeClickListener(it, {
                onCancel?.invoke()
                dismiss()
            })
        }
        setCancelListener(DialogInterface.OnCancelListener{ onCancel?.invoke() })
        dialogBuilder.setView(view)
    }

    /**
     * Puts the rejected value back in the field next to the error and returns the dialog for
     * chaining.
     */
    fun setError(code: String, error: String) = apply {
        editText?.setText(code)
        editText?.error = error
    }

}
