/*
 * Loads remote images with Glide into icons, image views, recycler items and a rounded
 * ConstraintLayout background, and draws rows of full, half or empty circle and unit markers into
 * a LinearLayout. Most view loaders first clear the target, skip Activities that are finishing or
 * destroyed, and compare a caller-supplied key at delivery time so a recycled view keeps only the
 * image it currently expects. Results arrive through Glide callbacks, and getIconFromUrl turns
 * those callbacks into a suspending call bounded by a timeout.
 */
package com.brinetia.brinetia.imageutils

import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.brinetia.brinetia.R
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.ImageAware
import com.brinetia.brinetia.views.RoundCornerBitmapDrawable
import com.brinetia.brinetia.views.RoundCornerShrinkable

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import org.apache.commons.lang3.math.NumberUtils

object ImageLoader {
    /**
     * Milliseconds getIconFromUrl waits before giving up and returning null.
     */
    private const val IMAGE_LOAD_TIMEOUT = 1000L
    /**
     * Milliseconds loadBestFitRecyclerImage waits after a cancel callback before running onCancel.
     */
    private const val IMAGE_RETRY_WAIT = 200L
    /**
     * The three UNIT_COLOR keys are matched by string equality in setUnitCount, and any other
     * string falls back to the default icon set.
     */
    const val UNIT_COLOR_RED = "unit_color_red"
    const val UNIT_COLOR_GREY = "unit_color_grey"
    const val UNIT_COLOR_DEFAULT = "unit_color_default"

    /**
     * Icon and Icon.createWithBitmap exist only from API 23, so callers must check the version
     * first.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    suspend fun getIconFromUrl(context: Context, iconUrl: String): Icon? {
        // withTimeoutOrNull cancels the suspended wait after IMAGE_LOAD_TIMEOUT and returns null,
        // so a slow download yields null and not an exception.
        return withTimeoutOrNull(IMAGE_LOAD_TIMEOUT) {
            return@withTimeoutOrNull suspendCancellableCoroutine { sus ->
                Glide.with(context)
                    .load(iconUrl)
                    .into(object : CustomTarget<Drawable>() {
                        // Nothing to release, because the bitmap is handed to the Icon or dropped.
                        override fun onLoadCleared(placeholder: Drawable?) {}

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            sus.resume(null)
                        }

                        // Only a BitmapDrawable with a non-null bitmap becomes an Icon, and any
                        // other drawable type, such as an animated one, resumes with null.
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            (resource as? BitmapDrawable)?.let {
                                it.bitmap?.let {
                                    sus.resume(Icon.createWithBitmap(it))
                                    // Returns from onResourceReady so the coroutine is not resumed
                                    // a second time with null.
                                    return
                                }
                            }
                            sus.resume(null)
                        }

                    })
            }
        }
    }


    fun loadBestFitRecyclerImage(imageAware: RoundCornerShrinkable,
                                 urlList: List<String>,
                                 ratio : Float,
                                 fit: Int,
                                 preCheck: String,
                                 postCheck: () -> String,
                                 onComplete: (String)->Unit,
                                 onCancel: (() -> Unit)) {

        // Clears the previous image so a recycled view never shows a stale picture while the new
        // one loads.
        imageAware.setImageDrawable(null)
        ImageHelper.insertBestFit(imageAware, urlList, ratio, fit,
            { s, bitmap->
                if (preCheck == postCheck()) {
                    // onComplete gets the string only when it is non-null, but the bitmap is still
                    // applied when it is null.
                    s?.let { onComplete.invoke(it) }
                    imageAware.setImageBitmap(bitmap)
                }
            },
            {
                // Handler() posts to the calling thread's Looper, so this method must run on a
                // thread that has one, normally the main thread.
                Handler().postDelayed({ onCancel.invoke() }, IMAGE_RETRY_WAIT)
            })
    }


    /**
     * Loads straight into the ImageView with a circle crop, with no recycling check or lifecycle
     * guard.
     */
    fun loadCircularImage(url: String, imageView: ImageView) {
        Glide.with(imageView.context)
            .load(url)
            .apply(RequestOptions().circleCrop())
            .into(imageView)
    }

    /**
     * JvmOverloads gives Java callers a version without onComplete.
     */
    @JvmOverloads
    fun loadImageInConstraintLayout(context: Context,
                                    shrinkable: ConstraintLayout,
                                    url: String,
                                    width: Int,
                                    height: Int,
                                    check: () -> Boolean,
                                    onComplete: (() -> Unit)? = null) {

        (context as? Activity)?.let {
            // Skips the load for an Activity that is going away, since Glide will not start
            // requests for a destroyed Activity.
            if (it.isFinishing || it.isDestroyed) {
                return
            }
        }

        Glide.with(context)
            .load(url)
            .into(object : CustomTarget<Drawable>() {
                // The bitmap stays as the layout background after the request is cleared, since
                // this callback does nothing.
                override fun onLoadCleared(placeholder: Drawable?) {}

                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    // check runs at delivery time; when it returns false, or the drawable is not a
                    // BitmapDrawable, nothing is applied and onComplete is not called.
                    if (check.invoke()) {
                        (resource as? BitmapDrawable)?.let {
                            it.bitmap?.let { bitmap->
                                val bitDrawable =
                                    RoundCornerBitmapDrawable(
                                        context,
                                        bitmap,
                                        10
                                    )
                                // The requested width and height go to the drawable, not the
                                // layout.
                                bitDrawable.setSizeCrop(width, height)
                                shrinkable.background = bitDrawable
                                // Runs only after the background is set; a failed load has no
                                // handler here, so onComplete never fires then.
                                onComplete?.invoke()
                            }
                        }
                    }
                }

            })
    }

    @JvmOverloads
    fun loadRecyclerImage(context: Context,
                            imageAware: ImageAware,
                            url: String,
                            urlCheck: (() -> String)? = null,
                            onComplete: (() -> Unit)? = null) {

        // Cleared before the lifecycle check, so even a skipped load leaves the view empty.
        imageAware.setImageDrawable(null)

        (context as? Activity)?.let {
            if (it.isFinishing || it.isDestroyed) {
                return
            }
        }
        Glide.with(context)
            .load(url)
            .into(object : CustomTarget<Drawable>() {
                override fun onLoadCleared(placeholder: Drawable?) {
                   // Drops the drawable when Glide reclaims it so the view never holds a recycled
                   // bitmap.
                   imageAware.setImageDrawable(null)
                }

                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    // A null urlCheck accepts every result; otherwise the view must still be bound
                    // to this url, e.g. a row rebound from url A to B ignores A's late result.
                    if(urlCheck==null || url == urlCheck()) {
                        // onComplete runs before the drawable is set and is skipped on failure or
                        // a url mismatch.
                        onComplete?.invoke()
                        imageAware.setImageDrawable(resource)
                    }
                }
            })
    }


    /**
     * Same flow as the ImageAware version, but urlCheck is required and there is no completion
     * callback.
     */
    fun loadRecyclerImage(imageView: ImageView,
                          url: String,
                          urlCheck: () -> String) {
        imageView.setImageDrawable(null)
        (imageView.context as? Activity)?.let {
            if (it.isFinishing || it.isDestroyed) {
                return
            }
        }
        Glide.with(imageView.context)
            .load(url)
            .into(object : CustomTarget<Drawable>() {
                override fun onLoadCleared(placeholder: Drawable?) {
                    imageView.setImageDrawable(null)
                }

                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    if (url == urlCheck()) {
                        imageView.setImageDrawable(resource)
                    }
                }
            })
    }

    fun setCircleCount(context: Context, linearLayout: LinearLayout, count: Double, total: Int, size: Float, spacing: Float) {
        linearLayout.removeAllViews()
        // At least four circles are drawn, or more if count or total is larger.
        val length = NumberUtils.max(count, total.toDouble(), 4.0)
        // Both sizes come from ScreenUtils.getPixels and are used as pixel values below.
        val imageSize = ScreenUtils.getPixels(context, size)
        val margin = ScreenUtils.getPixels(context, spacing)
        var i = 0
        // A fractional length adds one more (partially filled) circle
        while (i < length) {
            val imageView = ImageView(context)
            linearLayout.addView(imageView)
            // The cast holds because LinearLayout.addView gives the child
            // LinearLayout.LayoutParams, a MarginLayoutParams subclass.
            val param = imageView.layoutParams as ViewGroup.MarginLayoutParams
            param.height = imageSize
            // The gap is end padding inside a wider view, so in right-to-left layouts it sits on
            // the left.
            imageView.setPaddingRelative(0, 0, margin, 0)
            param.width = imageSize + margin
            imageView.layoutParams = param
            // With count 2.5 and total 3, length is 4: i = 0 and 1 are full, i = 2 is half because
            // 2.5 > 2 but < 3, and i = 3 is an outline. Any fraction, such as 2.1, also shows a
            // half circle.
            imageView.setImageResource(
                if (count >= i + 1)
                    R.drawable.circle_green
                else if (count > i)
                    R.drawable.circle_half_green_half_empty_green
                else
                    R.drawable.circle_outline_green
            )
            i++
        }
    }

    /**
     * color has a Kotlin default but no JvmOverloads, so Java callers must pass it.
     */
    fun setUnitCount(context: Context, linearLayout: LinearLayout,
                     count: Double,
                     total: Int,
                     size: Float,
                     spacing: Float,
                     color: String = UNIT_COLOR_DEFAULT ) {
        linearLayout.removeAllViews()
        // With count 5.5 and total 3, length is 5.5 and the loop runs for i = 0 to 5, six icons
        // with the last one half.
        val length = NumberUtils.max(count, total.toDouble(), 4.0)
        val imageSize = ScreenUtils.getPixels(context, size)
        val margin = ScreenUtils.getPixels(context, spacing)
        var i = 0
        // A fractional length adds one more (partially filled) unit
        while (i < length) {
            val imageView = ImageView(context)
            linearLayout.addView(imageView)
            val param = imageView.layoutParams as ViewGroup.MarginLayoutParams
            param.height = imageSize
            imageView.setPaddingRelative(0, 0, margin, 0)
            param.width = imageSize + margin
            imageView.layoutParams = param
            imageView.setImageResource(
                if(color == UNIT_COLOR_GREY){
                    if (count >= i + 1)
                        R.drawable.icon_units_grey
                    else if (count > i)
                        R.drawable.icon_units_half_grey
                    else
                        R.drawable.icon_units_empty_grey
                } else if(color == UNIT_COLOR_RED){
                    if (count >= i + 1)
                        R.drawable.icon_units_red
                    else if (count > i)
                        R.drawable.icon_units_half_red
                    else
                        R.drawable.icon_units_empty_red
                } else {
                    if (count >= i + 1)
                        R.drawable.icon_units
                    else if (count > i)
                        R.drawable.icon_units_half
                    else
                        R.drawable.icon_units_empty

                }
            )
            i++
        }
    }

    fun unloadImage(view: View) {
        view.context?.let {
            // A non-Activity context is never gone, so the clear still runs.
            if (!ImageHelper.isGone(it)) {
                // Cancels the Glide request attached to this view and frees its resource.
                Glide.with(it).clear(view);
            }
        }
    }
}
