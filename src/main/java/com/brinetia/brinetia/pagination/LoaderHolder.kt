/*
 * A RecyclerView holder for a loading row: it paints the row background from a theme attribute,
 * spins the loader image with a constant-speed rotation on bind, and shows or hides that image on
 * request.
 */
package com.brinetia.brinetia.pagination

import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.annotation.AttrRes
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.getAttrColor

open class LoaderHolder(private val view: View, @AttrRes color: Int): RecyclerView.ViewHolder(view) {

    protected val spinView: ImageView = view.findViewById(R.id.load)

    init {
        view.setBackgroundColor(view.context.getAttrColor(color))
    }

    open fun onBind() {
        spinView.startAnimation(AnimationUtils.loadAnimation(view.context, R.anim.rotate).apply {
            interpolator = LinearInterpolator()
        })
    }

    open fun switchOn(on: Boolean) {
        // GONE rather than INVISIBLE, so a hidden spinner takes no layout space.
        spinView.visibility = if(on) View.VISIBLE else View.GONE
    }

}
