package com.brinetia.brinetia.loyaltystatus

import androidx.annotation.StringRes
import com.brinetia.brinetia.R

/**
 * The loyalty tiers, lowest first, with their display names.
 */
enum class LoyaltyStatusLevel(@StringRes val resId: Int) {
    BRONZE(R.string.loyalty_status_bronze),
    SILVER(R.string.loyalty_status_silver),
    GOLD(R.string.loyalty_status_gold),
    PLATINUM(R.string.loyalty_status_platinum)
}
