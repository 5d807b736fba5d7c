package com.brinetia.brinetia.profile

/**
 * A screen showing another user that BlockUserDialog can block or unblock.
 */
interface Blockable {
    fun block()
    fun unblock()

    /**
     * Opens the block dialog; true offers to block, false to unblock.
     */
    fun forceBlockDialog(activateBlock: Boolean)
}
