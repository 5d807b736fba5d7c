/*
 * Declares the contract for an ad that responds to a click inside a view container.
 */
package com.brinetia.brinetia.advertising

import android.content.Context
import android.view.ViewGroup

interface Ad {
    fun click(context: Context, container: ViewGroup)
}
