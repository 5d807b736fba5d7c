package com.brinetia.brinetia.views.databindings

import android.widget.ImageView
import androidx.databinding.BindingAdapter
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.views.LoaderView

/**
 * Binds the xml attribute "imageUrl" with a function that
 * will display an image inside the view.<br>
 * Add to xml:
 *
 * ```
 *  <ImageView
 *      ...
 *      app:imageUrl="@{myURL}"
 *      .../>
 * ```
 *
 * @param imageView - The view for our data to be bound to
 * @param imageUrl - The url of the icon we will display
 */
@BindingAdapter("imageUrl")
fun imageUrl(imageView: ImageView, imageUrl: String?){
    // A null url (no view model bound yet) clears the image.
    ImageHelper.displayImageFromUrl(imageUrl, imageView)
}

/**
 * Binds the xml attribute "show" with a function that
 * will show the loading view. This binding will
 * utilize the LoaderView view in the views package. Add to xml:
 *
 * ```
 *  <LoaderView
 *      ...
 *      app:show="@{myLoadingBoolean}"
 *      .../>
 * ```
 *
 * @param loaderView - Our loader view that already exists in the xml
 * @param show (Boolean) - If the boolean is `true` we show the loading view
 * If the boolean is `false` we hide/cancel the loading view
 */
@BindingAdapter("show")
fun show(loaderView: LoaderView, show: Boolean){
    // Data binding reruns this adapter whenever the bound boolean changes, so false must cancel to
    // undo an earlier show.
    if(show)
        loaderView.show()
    else
        loaderView.cancel()
}
