/*
 * Carries what one top-bar button shows: an icon drawable, a colour attribute, two counts and a
 * drop-down layout, all defaulting to zero.
 */
package com.brinetia.brinetia.main

import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes

data class TopBarButtonParams(
    @DrawableRes val imageId: Int = 0,
    @AttrRes val textColor: Int = 0,
    val primaryNumber: Int = 0,
    val slashNumber: Int = 0,
    @LayoutRes val layoutId: Int = 0
)
