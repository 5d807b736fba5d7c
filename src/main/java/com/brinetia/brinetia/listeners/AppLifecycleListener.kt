/*
 * Relays lifecycle events to registered lambdas: ON_START runs every foreground callback and
 * ON_STOP runs every background callback, each in the order they were added. Both lists live in
 * the companion, so all instances share them, and the only companion functions add entries.
 */
package com.brinetia.brinetia.listeners

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class AppLifecycleListener : LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onBackground() {
        for (callback in onBackgroundCallbacks) {
            callback()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForeground() {
        for (callback in onForegroundCallbacks) {
            callback()
        }
    }

    companion object {
        private val onForegroundCallbacks = ArrayList<() -> Unit>()
        private val onBackgroundCallbacks = ArrayList<() -> Unit>()

        fun addOnBackgroundCallback(onBackground: () -> Unit) {
            onBackgroundCallbacks.add(onBackground)
        }

        fun addOnForegroundCallback(onForeground: () -> Unit) {
            onForegroundCallbacks.add(onForeground)
        }
    }
}
