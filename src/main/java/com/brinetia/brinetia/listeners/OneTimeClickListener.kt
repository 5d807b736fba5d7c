/*
 * Runs a click action once per Activity class: the first click marks the context class's simple
 * name, which blocks every OneTimeClickListener in that class until reset clears the flag.
 */
package com.brinetia.brinetia.listeners

import android.app.Activity
import android.view.View

class OneTimeClickListener(val onOneTimeClick: (view: View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        val key = v.context::class.java.simpleName
        if (clicked[key] != true) {
            clicked[key] = true
            onOneTimeClick(v)
        }
    }

    companion object {
        private var clicked: MutableMap<String, Boolean> = mutableMapOf()

        @JvmStatic
        fun reset(activity: Activity) {
            val key = activity::class.java.simpleName
            clicked[key] = false
        }
    }
}
