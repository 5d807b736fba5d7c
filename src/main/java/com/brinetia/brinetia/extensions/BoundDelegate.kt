/*
 * Property delegate for BaseObservable fields: reads return the stored value, and each write
 * stores the new value, notifies data binding, then passes old and new values to the optional
 * callback.
 */
package com.brinetia.brinetia.extensions

import androidx.databinding.BaseObservable
import com.brinetia.brinetia.BR
import kotlin.reflect.KProperty

class BoundDelegate<T>(
    private val observer: BaseObservable,
    private var initialValue: T,
    private val onSetValue: ((T, T) -> Unit)? = null
) {
    private var bindingTarget = -1

    operator fun getValue(thisRef: Any?, p: KProperty<*>): T {
        return initialValue
    }

    operator fun setValue(thisRef: Any?, p: KProperty<*>, v: T) {
        val currentValue = initialValue
        initialValue = v

        // Look up the BR id whose field name matches the property, once
        if (this.bindingTarget == -1) {
            // The property's name must match a BR field; if none does, indexing the empty list
            // throws.
            this.bindingTarget = BR::class.java.fields.filter { it.name == p.name }[0].getInt(null)
        }

        observer.notifyPropertyChanged(this.bindingTarget)
        onSetValue?.invoke(currentValue, initialValue)
    }
}
