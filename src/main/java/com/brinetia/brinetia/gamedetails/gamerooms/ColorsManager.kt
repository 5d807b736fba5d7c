package com.brinetia.brinetia.gamedetails.gamerooms

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import com.brinetia.brinetia.R

/**
 * The colours a room may take. Each one has a swatch in the create and edit screens, and a holder
 * under the swatch that the check mark centres on. The colours do not follow the theme: the
 * chosen value is sent to the server and compared again later.
 */
object ColorsManager {

    class RoomColor(@IdRes val layoutId: Int, @IdRes val holderId: Int, @ColorRes private val colorId: Int) {
        @ColorInt
        fun getColor(context: Context): Int = ContextCompat.getColor(context, colorId)
    }

    private val colors = listOf(
        RoomColor(R.id.room_color_1, R.id.room_color_1_holder, R.color.room_color_1),
        RoomColor(R.id.room_color_2, R.id.room_color_2_holder, R.color.room_color_2),
        RoomColor(R.id.room_color_3, R.id.room_color_3_holder, R.color.room_color_3),
        RoomColor(R.id.room_color_4, R.id.room_color_4_holder, R.color.room_color_4),
        RoomColor(R.id.room_color_5, R.id.room_color_5_holder, R.color.room_color_5),
        RoomColor(R.id.room_color_6, R.id.room_color_6_holder, R.color.room_color_6)
    )

    val totalColors: Int get() = colors.size

    fun getColorByLocation(i: Int): RoomColor? = colors.getOrNull(i)

    /** The holder of the swatch showing this colour, or null when no swatch does. */
    fun getViewFromColor(@ColorInt color: Int, activity: Activity): View? {
        val roomColor = colors.find { it.getColor(activity) == color } ?: return null
        return activity.findViewById(roomColor.holderId)
    }
}
