/*
 * Creates a BoundDelegate that notifies this observable, for use with Kotlin's by.
 */
package com.brinetia.brinetia.extensions

import androidx.databinding.BaseObservable

fun <T> BaseObservable.bindData(initialValue: T, onSetValue: ((T, T) -> Unit)? = null): BoundDelegate<T> {
    return BoundDelegate(
        this,
        initialValue,
        onSetValue
    )
}
