/*
 * Open base for paginated list items that carry an integer type code.
 */
package com.brinetia.brinetia.loyaltystatus

import com.brinetia.common.pagination.PaginatedItem

open class LoyaltyBenefitItem (val type: Int) : PaginatedItem() {
}
