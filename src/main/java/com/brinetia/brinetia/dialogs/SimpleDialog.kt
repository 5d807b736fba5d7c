/*
 * Builds a dialog on a custom view with an optional title and image, a message, and positive and
 * negative buttons, then passes the view to the inherited dialogBuilder. The view is inflated
 * lazily through an overridable inflate, so a subclass can supply another layout that reuses the
 * same ids, and null-safe lookups skip any id that is absent. Each button handler runs the
 * caller's listener first and then dismisses the dialog; dismissal after the positive button is
 * optional. Fluent helpers adjust message links and the title image after construction.
 */
package com.brinetia.brinetia.dialogs

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes

import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.ShrinkableBrinetiaButton

@Suppress("unused")
open class SimpleDialog @JvmOverloads constructor(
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
   dismissOnPositive: Boolean = true
) : GenericDialog(context, dialogType) {

   /**
    * This is lazy, so the first access in init calls inflate. A null result makes every later view
    * step a no-op.
    */
   private val view: View? by lazy { inflate() }
   private val messageView: TextView? by lazy { view?.findViewById<TextView>(R.id.message) }
   
   /**
    * This resource-id variant resolves each string with context.getString and delegates, so the
    * negative label defaults to R.string.empty_string.
    */
   @JvmOverloads
   constructor(
      context: Context,
      dialogType: String,
      @StringRes title: Int,
      @StringRes message: Int,
      @StringRes positiveString: Int,
      @StringRes negativeString: Int = R.string.empty_string,
      positiveClick: View.OnClickListener? = null,
      negativeClick: View.OnClickListener? = null,
      dismiss: DialogInterface.OnDismissListener? = null,
      cancel: DialogInterface.OnCancelListener? = null,
      titleImageId: Int = 0,
      dismissOnPositive: Boolean = true
   ) : this(context, dialogType, context.getString(title), context.getString(message),
      context.getString(positiveString), context.getString(negativeString),
      positiveClick, negativeClick, dismiss, cancel, titleImageId, dismissOnPositive)

   protected open fun inflate(): View? = View.inflate(context, R.layout.dialog_generic_with_title, null)

   init {
      // An empty title hides the title text, separator line and image together, so titleImageId is
      // ignored in that case.
      if (title.isEmpty()) {
         view?.findViewById<TextView>(R.id.title)?.visibility = View.GONE
         view?.findViewById<View>(R.id.title_line)?.visibility = View.GONE
         view?.findViewById<ImageView>(R.id.title_image)?.visibility = View.GONE
      } else {
         view?.findViewById<TextView>(R.id.title)?.text = title
         view?.findViewById<ImageView>(R.id.title_image)?.apply {
            // Zero means no image, which matches the parameter's default.
            if (titleImageId != 0) {
               visibility = View.VISIBLE
               setImageDrawable(context.createDrawable(titleImageId))
            } else {
               visibility = View.GONE
            }
         }
      }

      messageView?.text = message

      view?.findViewById<ShrinkableBrinetiaButton>(R.id.positive)?.apply {
            text = positiveString
            mainString = positiveString.toString()
            setSpinnerSize(24)
            setSpinnerColor(R.attr.colorAccent)
            val pixels = ScreenUtils.getPixels(context, 15)
            setSpinnerMargins(pixels, pixels)
         addPositiveClickListener(positiveClick, dismissOnPositive)
      }

      view?.findViewById<ShrinkableBrinetiaButton>(R.id.negative)?.apply {
         text = negativeString
         mainString = negativeString.toString()
         // The caller's negative listener is optional, and the dialog is dismissed after it runs
         // either way.
         setNegativeClickListener(this, View.OnClickListener {
            negativeClick?.onClick(it)
            this@SimpleDialog.dismiss()
         })
      }

      dismiss?.let { setDismissListener(it) }
      cancel?.let { setCancelListener(it) }
      dialogBuilder.setView(view)
   }

   /**
    * This is public so callers can install a different positive handler later; dismiss chooses
    * whether the dialog closes after the listener runs.
    */
   fun addPositiveClickListener(listener: View.OnClickListener?, dismiss: Boolean) {
      view?.findViewById<ShrinkableBrinetiaButton>(R.id.positive)?.let {
         setPositiveClickListener(it, View.OnClickListener {
            listener?.onClick(it)
            if(dismiss) {this@SimpleDialog.dismiss()}
         })
      }
   }

   fun allowMessageLinks(
      noHighlight: Boolean = false
   ) = apply {
      // LinkMovementMethod lets link spans in the message respond to taps, and noHighlight clears
      // the highlight shown on a pressed link.
      messageView?.movementMethod = LinkMovementMethod.getInstance()
      messageView?.linksClickable = true
      if(noHighlight) messageView?.highlightColor = Color.TRANSPARENT
   }

   fun setLargeTitleImage() = apply {
      view?.findViewById<ImageView>(R.id.title_image)?.apply {
         (layoutParams as ViewGroup.MarginLayoutParams).also {
            it.width = ScreenUtils.getPixels(this@SimpleDialog.context, LARGE_IMAGE_SIZE)
            it.height = ScreenUtils.getPixels(this@SimpleDialog.context, LARGE_IMAGE_SIZE)
            it.marginEnd = ScreenUtils.getPixels(this@SimpleDialog.context, LARGE_MARGIN_END)
            // Assigning the params back makes the view apply the new size and margin.
            layoutParams = it
         }
      }
   }

   companion object {
      private const val LARGE_IMAGE_SIZE = 24
      private const val LARGE_MARGIN_END = 12
   }
}
