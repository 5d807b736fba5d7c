/*
 * Paginated list item base that records which view type renders it.
 */
package com.brinetia.brinetia.gamedetails.loyaltyunits

import com.brinetia.common.pagination.PaginatedItem

open class LoyaltyUnitsItem(viewType: Int) : PaginatedItem() {
    val type = viewType
}
