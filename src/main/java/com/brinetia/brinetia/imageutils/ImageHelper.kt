package com.brinetia.brinetia.imageutils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.LinearLayout
import com.brinetia.brinetia.R
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.ImageAware
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Loads remote images into views (through Glide) and draws the small rows of unit circles and
 * rating stars.
 */
object ImageHelper {
    private const val STAR_COUNT = 5
    private const val STAR_SIZE_DP = 12
    private const val STAR_SPACING_DP = 2

    /** True when the context is an Activity that is finishing or destroyed, which Glide.with rejects. */
    fun isGone(context: Context): Boolean {
        val activity = context as? Activity ?: return false
        return activity.isFinishing || activity.isDestroyed
    }

    /**
     * Shows the image at url in imageView. A null or empty url clears the view. onLoaded runs once
     * the image is shown.
     */
    @JvmStatic
    @JvmOverloads
    fun displayImageFromUrl(url: String?, imageView: ImageView, onLoaded: (() -> Unit)? = null) {
        if (url.isNullOrEmpty()) {
            if (!isGone(imageView.context)) Glide.with(imageView.context).clear(imageView)
            imageView.setImageDrawable(null)
            return
        }
        if (isGone(imageView.context)) {
            return
        }
        Glide.with(imageView.context)
            .load(url)
            .override(Target.SIZE_ORIGINAL)
            .into(object : CustomViewTarget<ImageView, Drawable>(imageView) {
                override fun onLoadFailed(errorDrawable: Drawable?) {}

                override fun onResourceCleared(placeholder: Drawable?) {
                    imageView.setImageDrawable(placeholder)
                }

                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    imageView.setImageDrawable(resource)
                    onLoaded?.invoke()
                }
            })
    }

    /**
     * Shows in imageView the image of urls whose width / height is closest to ratio, among the
     * first maxImages urls whose image is at least minWidth pixels wide.
     */
    fun insertBestFit(imageView: ImageView, urls: List<String>, ratio: Float, minWidth: Int, maxImages: Int = urls.size) {
        loadBestFit(imageView.context, urls.take(maxImages), ratio, minWidth) { _, bitmap ->
            imageView.setImageBitmap(bitmap)
        }
    }

    /**
     * As insertBestFit for an ImageView, but hands the chosen url and bitmap to onComplete, or
     * calls onCancel when no image could be loaded.
     */
    fun insertBestFit(imageAware: ImageAware, urls: List<String>, ratio: Float, minWidth: Int,
                      onComplete: (String?, Bitmap?) -> Unit, onCancel: () -> Unit) {
        val context = (imageAware as? android.view.View)?.context
        if (context == null) {
            onCancel()
            return
        }
        loadBestFit(context, urls, ratio, minWidth) { url, bitmap ->
            if (bitmap == null) onCancel() else onComplete(url, bitmap)
        }
    }

    private fun loadBestFit(context: Context, urls: List<String>, ratio: Float, minWidth: Int,
                            onDone: (String?, Bitmap?) -> Unit) {
        val candidates = urls.filter { it.isNotEmpty() }
        if (candidates.isEmpty() || isGone(context)) {
            onDone(null, null)
            return
        }
        val loaded = arrayOfNulls<Bitmap>(candidates.size)
        var remaining = candidates.size
        val finishOne = {
            remaining--
            if (remaining == 0) {
                var best = -1
                for (i in loaded.indices) {
                    val bitmap = loaded[i] ?: continue
                    if (bitmap.width < minWidth) continue
                    if (best < 0 || distance(bitmap, ratio) < distance(loaded[best]!!, ratio)) {
                        best = i
                    }
                }
                if (best < 0) onDone(null, null) else onDone(candidates[best], loaded[best])
            }
        }
        candidates.forEachIndexed { index, url ->
            Glide.with(context).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
                override fun onLoadCleared(placeholder: Drawable?) {}

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    finishOne()
                }

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    loaded[index] = resource
                    finishOne()
                }
            })
        }
    }

    private fun distance(bitmap: Bitmap, ratio: Float): Float =
        abs(bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1) - ratio)

    /**
     * Fills layout with a row of unit circles for count (halves shown half filled), at least
     * initialNumberOfCircled long. offState 0 draws the greyed row (a replaced value), any other
     * the normal one.
     */
    fun setCircles(context: Context, layout: LinearLayout, count: Double, initialNumberOfCircled: Int,
                   offState: Int, diameter: Float, internalSpace: Float) {
        ImageLoader.setUnitCount(context, layout, count, initialNumberOfCircled, diameter, internalSpace,
            if (offState == 0) ImageLoader.UNIT_COLOR_GREY else ImageLoader.UNIT_COLOR_DEFAULT)
    }

    /**
     * Fills layout with five stars, as many full as the rating rounds to.
     */
    fun setStars(context: Context, layout: LinearLayout, rating: Double) {
        layout.removeAllViews()
        val full = rating.roundToInt()
        val size = ScreenUtils.getPixels(context, STAR_SIZE_DP)
        val spacing = ScreenUtils.getPixels(context, STAR_SPACING_DP)
        for (i in 0 until STAR_COUNT) {
            val star = ImageView(context)
            layout.addView(star)
            val params = star.layoutParams as LinearLayout.LayoutParams
            params.width = size
            params.height = size
            params.marginEnd = spacing
            star.layoutParams = params
            star.setImageResource(if (i < full) R.drawable.icon_star_full_noface else R.drawable.icon_star_empty_noface)
        }
    }

    /**
     * Frees the bitmap of a drawable that is no longer shown.
     */
    fun recycleBitmap(drawable: BitmapDrawable?) {
        val bitmap = drawable?.bitmap ?: return
        if (!bitmap.isRecycled) {
            bitmap.recycle()
        }
    }
}
