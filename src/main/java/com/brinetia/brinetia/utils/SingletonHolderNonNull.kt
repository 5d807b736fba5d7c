/*
 * Lazily builds one instance of T from the first argument given, using double-checked locking on a
 * volatile field.
 */
package com.brinetia.brinetia.utils

/**
 * Implementation of a singleton that is created once from an argument
 */
open class SingletonHolderNonNull<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                // Later arguments are ignored; clearing creator afterwards releases the lambda and
                // what it captures.
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
