/*
 * Extends RequestParams so its string parameters can be read back as a map sorted by key; with
 * duplicate names, the last value wins.
 */
package com.brinetia.brinetia.io

import com.loopj.android.http.RequestParams
import java.util.TreeMap

class BrinetiaParams : RequestParams() {

    fun getSortedParams() : TreeMap<String, String> {
        val map = paramsList.associate { it.name to it.value }
        return TreeMap(map)
    }
}
