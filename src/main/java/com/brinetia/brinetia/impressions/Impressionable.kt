/*
 * Contract for list items whose on-screen impressions can be checked and tracked.
 */
package com.brinetia.brinetia.impressions

interface Impressionable {
    fun getPackageNumber(): String?
    fun getImpressionListData(): ImpressionListData
    fun isOnScreen(): Boolean
    fun trackImpression()
}
