/*
 * Base list item carrying the adapter view-type code it was built with.
 */
package com.brinetia.brinetia.gamedetails.gxphistory

import com.brinetia.common.pagination.PaginatedItem

open class GxpHistoryItem(val type: Int): PaginatedItem()
