/*
 * Lifecycle and scroll hooks for main screens; only onCreate lacks a default.
 */
package com.brinetia.brinetia.main

interface MainView {
    fun onCreate()
    fun setUseScrollState(state: Boolean) {}
    fun scrollToTop() {}
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() {}
}
