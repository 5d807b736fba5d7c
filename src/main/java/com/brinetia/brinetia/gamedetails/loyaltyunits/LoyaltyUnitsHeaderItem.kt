/*
 * Header row data for the loyalty units list, always view type 1.
 */
package com.brinetia.brinetia.gamedetails.loyaltyunits

class LoyaltyUnitsHeaderItem(
    val multiplier: Double,
    val current: Int,
    val max: Int,
    val gameName: String,
    val useGems: Boolean
) : LoyaltyUnitsItem(1)
