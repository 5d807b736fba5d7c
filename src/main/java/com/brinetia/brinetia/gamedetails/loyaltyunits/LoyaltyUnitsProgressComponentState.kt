package com.brinetia.brinetia.gamedetails.loyaltyunits

import androidx.annotation.DrawableRes

/**
 * Immutable render input; imageDrawable holds a drawable resource id.
 */
data class LoyaltyUnitsProgressComponentState(
        val currentLoyaltyUnits: String = "",
        val progressText: String = "",
        @DrawableRes val imageDrawable: Int = 0
)
