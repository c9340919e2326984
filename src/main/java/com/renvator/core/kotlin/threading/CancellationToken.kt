/*
 * A cancel flag that running work polls with throwIfRequested, and that runs registered callbacks
 * when it is set. The flag and the callback list change together under the list's lock. So each
 * callback is either queued before cancel takes the list or run directly by onCancel, and it runs
 * once.
 */
package com.renvator.core.kotlin.threading

import java.util.concurrent.CancellationException

/**
 * Lets one party cancel work that another runs. Callbacks registered with onCancel run once, on the
 * thread that calls cancel(), or at once when the token is already cancelled.
 */
class CancellationToken {
    private val callbacks = mutableListOf<() -> Unit>()

    /**
     * Volatile, so throwIfRequested sees a cancel made on another thread without taking the lock.
     */
    @Volatile
    private var cancelled = false

    fun cancel() {
        val toRun = synchronized(callbacks) {
            if (cancelled) return
            cancelled = true
            callbacks.toList().also { callbacks.clear() }
        }
        toRun.forEach { it() }
    }

    fun onCancel(callback: () -> Unit) {
        synchronized(callbacks) {
            if (!cancelled) {
                callbacks.add(callback)
                return
            }
        }
        callback()
    }

    fun throwIfRequested() {
        // On the JVM this is the exception kotlinx.coroutines treats as cancellation, so end()
        // does not log it.
        if (cancelled) throw CancellationException()
    }
}
