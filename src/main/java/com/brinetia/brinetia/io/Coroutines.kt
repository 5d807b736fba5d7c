package com.brinetia.brinetia.io

import kotlin.coroutines.Continuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * timeout is in milliseconds, as withTimeoutOrNull takes it. block must resume the continuation
 * exactly once, because the continuation throws on a second resume.
 */
suspend inline fun <T> suspendWithTimeout(timeout: Long, crossinline block: (Continuation<T>) -> Unit) : T? {
    return withTimeoutOrNull(timeout) {
        suspendCancellableCoroutine<T> { cont -> block(cont) }
    }
}
