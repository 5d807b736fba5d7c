/*
 * Extends the edit dialog with a message line, an optional extra message and a loading spinner
 * that takes the positive button's place. It supplies its own layout, where the input is an
 * EmailEditText, and reuses the parent's click wiring, which reads editText when a button is
 * clicked. addLoad and removeLoad work as a pair: the first hides the button and starts the
 * spinner rotating, and the second shows the button again and cancels the animation.
 */
package com.brinetia.brinetia.dialogs

import android.content.Context
import android.text.InputFilter
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import com.brinetia.brinetia.R
import com.brinetia.brinetia.fontviews.EmailEditText
import com.brinetia.brinetia.imageutils.getLoadSpinner

open class SimpleEditDialogWithMessage(
    context: Context,
    dialogType: String,
    title: String,
    @StringRes message: Int,
    @StringRes messageExtra: Int = 0,
    @StringRes hint: Int = R.string.empty_string,
    @StringRes positiveString: Int,
    @StringRes negativeString: Int = R.string.empty_string,
    onSubmit: ((String) -> Unit)? = null,
    onCancel: (() -> Unit)? = null): SimpleEditDialog(context, dialogType, title, hint, positiveString, negativeString, onSubmit, onCancel)
{

    /**
     * This initializer runs after the parent's init and resets the field to null, so the init
     * below has to look the input up again.
     */
    override var editText: EditText? = null

    val messageText: TextView? by lazy { view?.findViewById<TextView>(R.id.message)}
    val messageExtraText: TextView? by lazy { view?.findViewById<TextView>(R.id.message_extra)}
    private var loadAnimation: Animation? = null
    override val layoutId: Int get() = R.layout.dialog_enter_text

    init {
        editText = view?.findViewById<EmailEditText>(R.id.input)?.also { editText ->
            editText.setHint(hint)
            editText.filters = arrayOf(InputFilter.LengthFilter(MAX_CHARACTERS))
        }
        // Runs after the parent's init, so the message resource replaces the title that the parent
        // wrote into the same view.
        messageText?.setText(message)
        messageExtraText?.let{
            // 0 means there is no extra message, and the view is then taken out of the layout.
            if (messageExtra == 0) it.visibility = View.GONE
            else {
                it.setText(messageExtra)
                it.visibility = View.VISIBLE
            }
        }
    }

    fun addLoad(){
        val anim = AnimationUtils.loadAnimation(context, R.anim.rotate)
        anim.duration = 1000
        anim.interpolator = LinearInterpolator()
        loadAnimation = anim
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift while
        // loading.
        view?.findViewById<TextView>(R.id.positive)?.visibility = View.INVISIBLE
        view?.findViewById<ImageView>(R.id.loader)?.apply {
            visibility = View.VISIBLE
            setImageDrawable(getLoadSpinner(context, R.attr.colorAccent, 15))
            scaleType = ImageView.ScaleType.CENTER_CROP
            loadAnimation?.let { startAnimation(it) }
        }
    }

    fun removeLoad(){
        view?.findViewById<TextView>(R.id.positive)?.visibility = View.VISIBLE
        view?.findViewById<ImageView>(R.id.loader)?.apply {
            setImageDrawable(null)
            visibility = View.GONE
        }
        loadAnimation?.cancel()
    }

}
