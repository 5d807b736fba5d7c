/*
 * Base ledger row with an integer type: amount rows use 0 and loaders use 1.
 */
package com.brinetia.brinetia.ledger

import com.brinetia.common.pagination.PaginatedItem

open class GemsLedgerItem(val type: Int) : PaginatedItem()
