/*
 * Stand-in for Giphy UI SDK's GPHSettings (see Giphy): the GIF picker's grid, theme, rating and
 * content types. Kotlin, because the app builds it with named arguments.
 */
package com.giphy.sdk.ui

import com.giphy.sdk.core.models.enums.RatingType
import com.giphy.sdk.ui.themes.GPHTheme
import com.giphy.sdk.ui.themes.GridType

class GPHSettings(
    val gridType: GridType = GridType.waterfall,
    val theme: GPHTheme = GPHTheme.Light,
    val ratingType: RatingType = RatingType.pg13,
    val mediaTypeConfig: Array<GPHContentType> = arrayOf(GPHContentType.gif, GPHContentType.sticker)
)
