package com.brinetia.brinetia.gamedetails.loyaltyunits

/**
 * The row shown when nothing was earned in the game yet.
 */
class LoyaltyUnitsEmptyItem(val useGems: Boolean) : LoyaltyUnitsItem(LoyaltyUnitsRecyclerAdapter.EMPTY_TYPE)
