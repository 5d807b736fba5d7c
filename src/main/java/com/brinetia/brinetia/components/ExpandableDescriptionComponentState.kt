/*
 * Holds the texts for ExpandableDescriptionComponent; render resets initExpand after using it
 * once.
 */
package com.brinetia.brinetia.components

data class ExpandableDescriptionComponentState(
    val title: CharSequence = "",
    val initialDesc: CharSequence = "",
    val extraDesc: CharSequence = "",
    var initExpand: Boolean = false
)
