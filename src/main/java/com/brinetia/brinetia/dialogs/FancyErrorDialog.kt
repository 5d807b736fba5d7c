/*
 * Builds an error dialog from a FancyErrorDialogViewModel, with a title, a body whose links can be
 * tapped, a fixed acknowledge button and a copy area holding the error code. The layout is
 * inflated and its views are looked up in property initializers. The init block then fills them
 * and hands the view to the base builder, so it is in place before show() creates the AlertDialog.
 * Copy behaviour is delegated to CopyTextImpl.
 */
package com.brinetia.brinetia.dialogs

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.R

open class FancyErrorDialog(context: Context, viewModel: FancyErrorDialogViewModel, dialogType: String) : GenericDialog(context, dialogType), CopyText {

    private val copyTextImpl = CopyTextImpl
    /**
     * Returned by the shouldPreventCancel override, so show() turns off back-press and
     * outside-touch cancelling, and the positive button is the way the dialog closes itself.
     */
    private val preventCancel = true

    private val buttonPositive = context.getString(R.string.got_it_caps)
    private val copyTextTitleText = context.getString(R.string.fancy_error_dialog_copy_error)

    private val errorLabel = context.getString(R.string.fancy_error_dialog_copy_error_label)
    private val errorMessage = context.getString(R.string.fancy_error_dialog_copy_error_message)

    /**
     * Kotlin runs property initializers in declaration order, so this inflate must stay above the
     * findViewById fields that read from view.
     */
    private val view = View.inflate(context, R.layout.dialog_fancy_error, null)

    private val title: BrinetiaTextView = view.findViewById(R.id.fancyErrorTitle)
    private val body: BrinetiaTextView = view.findViewById(R.id.fancyErrorDialogBody)
    private val button: BrinetiaTextView = view.findViewById(R.id.fancyErrorPositive)

    private val copyComponent: ConstraintLayout = view.findViewById(R.id.fancyErrorCopyComponent)
    private val copyTextTitle: BrinetiaTextView = view.findViewById(R.id.fancyErrorCopyTitle)
    private val copyTextCode: BrinetiaTextView = view.findViewById(R.id.copyCode)

    init {
        title.text = viewModel.title
        body.text = viewModel.body
        // Without LinkMovementMethod, clickable spans in the SpannableString body would show but
        // ignore taps.
        body.movementMethod = LinkMovementMethod.getInstance()
        button.text = buttonPositive

        copyTextTitle.text = copyTextTitleText

        // Must happen before show(), because show() builds the dialog from this builder.
        dialogBuilder.setView(view)

        setPositiveClickListener(button, {
            dismiss()
        })

        // The view model's errorCode is the value handed over for copying, and errorLabel and
        // errorMessage go in as the label and toast-message arguments.
        setUpCopyText(context, copyTextCode, copyComponent, errorLabel, viewModel.errorCode, errorMessage)
    }

    override fun shouldPreventCancel(): Boolean {
        return preventCancel
    }

    override fun setUpCopyText(context: Context, copyTextView: BrinetiaTextView, copyComponent: ConstraintLayout, label: String, valueToCopy: String, toastMessage: String) = copyTextImpl.setUpCopyText(context, copyTextView, copyComponent, label, valueToCopy, toastMessage)

}
