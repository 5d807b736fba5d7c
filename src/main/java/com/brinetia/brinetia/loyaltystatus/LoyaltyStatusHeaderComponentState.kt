/*
 * Immutable input for the header's render, with blank strings and a hidden divider by default.
 */
package com.brinetia.brinetia.loyaltystatus

data class LoyaltyStatusHeaderComponentState(
    val statusLevel: String = "bronze",
    val unitMultiplier: String = "",
    val endOfBenefits: String = "",
    val showDivider: Boolean = false
)
