/*
 * True only for a non-null list with one or more items.
 */
package com.brinetia.brinetia.extensions

fun <T> List<T>?.hasContents(): Boolean {
    return this != null && this.isNotEmpty()
}
