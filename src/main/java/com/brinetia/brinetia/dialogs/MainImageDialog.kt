/*
 * Shows a title, body text, one button and an optional image from the dialog_main_image layout.
 * The button logs a positive click and then dismisses.
 */
package com.brinetia.brinetia.dialogs

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable

class MainImageDialog(
    context: Context,
    titleString: String,
    bodyString: String,
    buttonString: String,
    @DrawableRes imageId: Int? = null,
    dialogId: String) : GenericDialog(context, dialogId) {

    private val view = View.inflate(context, R.layout.dialog_main_image, null)
    private val title: BrinetiaTextView = view.findViewById(R.id.title)
    private val body: BrinetiaTextView = view.findViewById(R.id.message)
    private val button: BrinetiaTextView = view.findViewById(R.id.positive)

    /**
     * Public, so callers can change the image after construction.
     */
    val mainImage: ImageView = view.findViewById(R.id.mainImage)

    init {

        // With a null imageId, whatever image the layout declares is left in place.
        imageId?.let {
            mainImage.setImageDrawable(context.createDrawable(it))
        }
        title.text = titleString
        body.text = bodyString
        button.text = buttonString
        dialogBuilder.setView(view)
        setPositiveClickListener(button) { dismiss() }
    }
}
