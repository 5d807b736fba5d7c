package com.brinetia.brinetia.loyaltystatus

import android.content.Context

/**
 * Row item carrying a Context and a LoyaltyStatus for the status header.
 */
class LoyaltyHeaderItem(val context: Context, val status: LoyaltyStatus) : LoyaltyBenefitItem(0)
