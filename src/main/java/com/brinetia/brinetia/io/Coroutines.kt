package com.brinetia.brinetia.io

import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * timeout is in milliseconds, as withTimeoutOrNull takes it. block must resume the continuation
 * exactly once, because suspendCoroutine throws on a second resume.
 */
suspend inline fun <T> suspendWithTimeout(timeout: Long, crossinline block: (Continuation<T>) -> Unit) : T? {
    return withTimeoutOrNull(timeout) {
        suspendCoroutine(block)
    }
}
