/*
 * Shows a dialog whose title, body, button label and optional image come from constructor strings.
 * The title and body pass through a helper that swaps the placeholder tokens for the units icon,
 * at a large size in the title and the normal size in the body. All views are looked up once from
 * the inflated layout as properties and then filled in init. Showing the dialog first clears the
 * pending record held by NotificationDialogManager.
 */
package com.brinetia.brinetia.dialogs

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.ImageView
import android.widget.Space
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.stringutils.StringHelper

class NotificationDialog(context: Context,
                         private val titleString: String,
                         private val bodyString: String,
                         private val buttonString: String,
                         private val imageUrl: String
) : GenericDialog(context, "NOTIFICATION_TRIGGERED") {

    /**
     * This must stay above the findViewById properties, since they are initialized in order and
     * all read this view.
     */
    private val view: View = View.inflate(context, R.layout.dialog_notification_triggered, /* root = */ null)
    private val title: BrinetiaTextView = view.findViewById(R.id.title)
    private val titleExtraSpace: Space = view.findViewById(R.id.title_extra_space)
    private val body: BrinetiaTextView = view.findViewById(R.id.message)
    private val button: BrinetiaTextView = view.findViewById(R.id.positive)
    private val image: ImageView = view.findViewById(R.id.mainImage)
    private val imageBackground: ImageView = view.findViewById(R.id.mainImageBackground)
    private val imageHolder: ConstraintLayout = view.findViewById(R.id.mainImageHolder)

    /**
     * Placeholders, drawables and the size lists are matched by index, so each token is replaced
     * by the drawable and size at the same position. Both entries use the same icon.
     */
    private val placeholders = listOf("::1", "::2")
    private val drawables: List<Drawable?> = listOf(
            ContextCompat.getDrawable(context, R.drawable.icon_units),
            ContextCompat.getDrawable(context, R.drawable.icon_units))
    /**
     * Built from drawables.indices, so each size list always has one entry per drawable. For
     * example, two drawables give two equal widths.
     */
    private val unitWidths = drawables.indices.map {context.resources.getDimensionPixelSize(R.dimen.unit_icon_width)}
    private val unitHeights = drawables.indices.map {context.resources.getDimensionPixelSize(R.dimen.unit_icon_height)}
    private val unitWidthsLarge = drawables.indices.map {context.resources.getDimensionPixelSize(R.dimen.unit_icon_width_large)}
    private val unitHeightsLarge = drawables.indices.map {context.resources.getDimensionPixelSize(R.dimen.unit_icon_height_large)}

    init {
        // Views are filled before dialogBuilder.setView, so the dialog is built with its final content.
        setUpTextViews(context)
        setUpImage(context)
        setUpButtons(context)
        dialogBuilder.setView(view)
    }

    /**
     * The title flag only chooses between the large and normal size lists; the placeholders and
     * drawables are the same for both.
     */
    private fun insertSeveralUnitDrawables(original: String, title: Boolean = false): SpannableStringBuilder{
        return StringHelper.insertCenteredDrawables(original,
                drawables,
                if(title) unitWidthsLarge else unitWidths,
                if(title) unitHeightsLarge else unitHeights,
                placeholders)
    }

    private fun setUpButtons(context: Context){
        setPositiveClickListener(button) {
            dismiss()
        }
    }

    private fun setUpImage(context: Context){
        // An empty URL leaves the holder and spacer as the layout defines them. A non-empty URL
        // shows the holder, hides the spacer and loads the image.
        if(imageUrl.isNotEmpty()){
            imageHolder.visibility = View.VISIBLE
            titleExtraSpace.visibility = View.GONE
            ImageHelper.displayImageFromUrl(imageUrl, image)
        }
    }

    private fun setUpTextViews(context: Context) {
        title.text = insertSeveralUnitDrawables(titleString, true)
        body.text = insertSeveralUnitDrawables(bodyString)
        // The button label is set as plain text, with no icon replacement.
        button.text = buttonString
    }

    override fun show() : Boolean{
        // The pending record is cleared before super.show, so it is removed even when super.show
        // returns false.
        NotificationDialogManager.removePendingDialog()
        return super.show()
    }
}
