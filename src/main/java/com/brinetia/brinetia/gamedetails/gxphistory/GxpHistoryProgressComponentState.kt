/*
 * Input for one progress render; every field defaults to zero.
 */
package com.brinetia.brinetia.gamedetails.gxphistory

data class GxpHistoryProgressComponentState (
        val currentGXP: Int = 0,
        val goalGXP: Int = 0,
        val level: Int = 0
)
