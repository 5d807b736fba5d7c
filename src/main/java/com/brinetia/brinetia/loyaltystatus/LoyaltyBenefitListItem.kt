/*
 * A list item that wraps one LoyaltyBenefit and a Context, with type code 1.
 */
package com.brinetia.brinetia.loyaltystatus

import android.content.Context

class LoyaltyBenefitListItem(
    val context: Context,
    val benefit: LoyaltyBenefit
) : LoyaltyBenefitItem(1)
