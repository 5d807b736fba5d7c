package com.brinetia.brinetia.mars

import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils

/**
 * Once the server has the root-check result, remembers it and when it was taken, so the next
 * check reports again only on a change or after a day.
 */
class RootResultCallback(private val result: Int, private val time: Long) : BrinetiaHttpResponseHandler() {
    override fun onSuccess(response: BrinetiaServerResponse?) {
        super.onSuccess(response)
        PrefUtils.saveToPrefs(MarsRoverManager.ROOT_CHECK_RESULT, result.toString())
        PrefUtils.saveToPrefs(MarsRoverManager.LAST_ROOT_CHECK_TIME, time.toString())
    }
}
