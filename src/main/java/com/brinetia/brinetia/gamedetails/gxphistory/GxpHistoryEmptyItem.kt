/*
 * Item for the empty-history row, passing 3 to GxpHistoryItem.
 */
package com.brinetia.brinetia.gamedetails.gxphistory

class GxpHistoryEmptyItem : GxpHistoryItem(
    3
)
