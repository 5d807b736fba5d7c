package com.brinetia.common.pagination

/**
 * All items in a paginated list must be a class that extends this abstract class.
 * Loader items override [isLoader] to return true.
 */
abstract class PaginatedItem: BrinetiaModel() {
    /**
     * Defaults to false, so ordinary subclasses count as content rows.
     */
    open fun isLoader(): Boolean{
        return false
    }
}
