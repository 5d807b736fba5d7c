/*
 * Tracks paged-fetch state: a clear fetch resets everything and stamps mLastFetch,
 * onFetchSuccess(true) then stamps mLastResponse, and only after that can non-clear page requests
 * start, one at a time, until setPagingComplete stops them.
 */
package com.brinetia.brinetia.pagination

import android.content.Context

abstract class PaginatedManager {
    private var mPageRequesting = false
    private var mLastFetch: Long = 0
    private var mLastResponse: Long = 0
    private var mPaginationComplete = false

    /**
     * True only for a start time after both the last clear fetch and its response, e.g. start 300
     * with fetch 100 and response 200.
     */
    fun canCompletePagination(paginationStart: Long) =
        (paginationStart > mLastFetch) && (mLastResponse > 0) &&
            (paginationStart > mLastResponse) && !mPaginationComplete

    fun canStartPagination() = (mLastResponse > 0) && !mPaginationComplete && !mPageRequesting

    open fun fetchItems(context: Context, clear: Boolean = false,
            onPageSuccess: (() -> Unit)? = null,
            onPageFailure: ((String, String, Int) -> Unit)? = null): Boolean {
        if(clear) {
            mLastFetch = System.currentTimeMillis()
            mLastResponse = 0
            mPaginationComplete = false
            mPageRequesting = false
        } else {
            if(!canStartPagination()) return false
            mPageRequesting = true
        }
        return true
    }

    fun onFetchSuccess(clear: Boolean) {
        if(!clear) mPageRequesting = false
        else mLastResponse = System.currentTimeMillis()
    }

    fun setPagingComplete() {
        mPaginationComplete = true
    }

}
