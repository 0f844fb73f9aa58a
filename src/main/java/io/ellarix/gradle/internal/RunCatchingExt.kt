/*
 * Wraps calls to APIs that may be absent in a Result, while letting fatal failures escape.
 */
package io.ellarix.gradle.internal

import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CancellationException

// Like runCatching, but fatal failures are rethrown instead of being wrapped.
internal inline fun <T> catchingOptionalGradleApi(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (error: Throwable) {
        // The check comes first, so VM, linkage, cancellation and interruption failures propagate
        // instead of being wrapped.
        throwIfFatalGradleFailure(error)
        Result.failure(error)
    }

@JvmName("throwIfFatal")
internal fun Throwable.throwIfFatalGradleFailure() = throwIfFatalGradleFailure(this)

@Suppress("TooGenericExceptionCaught")
internal fun throwIfFatalGradleFailure(error: Throwable) {
    // A fatal error raised inside a reflective call arrives wrapped in InvocationTargetException;
    // the unwrapped cause is what gets rethrown.
    when (val unwrapped = if (error is InvocationTargetException) error.targetException ?: error else error) {
        is VirtualMachineError,
        is LinkageError,
        is ThreadDeath,
        is CancellationException,
        -> throw unwrapped
        is InterruptedException -> {
            // Restores the thread's interrupt flag, which is cleared when InterruptedException is
            // thrown.
            Thread.currentThread().interrupt()
            throw unwrapped
        }
        else -> Unit
    }
}
