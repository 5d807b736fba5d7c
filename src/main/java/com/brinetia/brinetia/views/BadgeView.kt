package com.brinetia.brinetia.views

/**
 * The tap lock of the game's badge rows: while a badge's details or its collect dialog are open,
 * further badge taps wait. Leaving them (back on the details tab, or the dialog dismissed)
 * releases the lock.
 */
class BadgeView {
    companion object {
        /** Set while a badge tap is being handled. */
        @Volatile
        var clickFlag = false
            private set

        @JvmStatic
        fun resetClickFlag() {
            clickFlag = false
        }
    }
}
