/*
 * Small helpers used across the app: coroutine starters, logging, closing, and short string and
 * list operations. begin runs work on the main dispatcher and async runs it on the IO dispatcher.
 * Both use GlobalScope, so a job belongs to no screen and runs until it finishes or is cancelled.
 * end() adds a completion handler that reports failures through log. The library's async is
 * imported under another name because this file defines its own.
 */
package com.renvator.core.kotlin

import android.util.Log
import java.io.Closeable
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async as launchAsync

/**
 * Tag used when end() logs a failed job.
 */
private const val tag = "Core"

/**
 * Starts [block] at once on the main thread, so it may touch views and LiveData between its
 * suspending calls; inside it, `this` is the caller. A failure is kept in the returned job
 * instead of crashing the app; end() reports it.
 */
@OptIn(DelicateCoroutinesApi::class)
fun <T> begin(block: suspend () -> T): Deferred<T> =
    GlobalScope.launchAsync(Dispatchers.Main) { block() }

/**
 * Runs [block] on a background thread, for blocking work such as network or file access; the
 * caller awaits the result or ends the job.
 */
@OptIn(DelicateCoroutinesApi::class)
fun <T> async(block: suspend CoroutineScope.() -> T): Deferred<T> =
    GlobalScope.launchAsync(Dispatchers.IO, block = block)

/**
 * Marks a job started by begin or async as fire-and-forget: when it fails, the error is logged.
 * A cancelled job is not an error.
 */
fun Job.end() {
    // The handler receives null when the job succeeded, and the cause when it failed or was
    // cancelled.
    invokeOnCompletion { error ->
        if (error != null && error !is CancellationException) {
            log(tag, error, "Job failed")
        }
    }
}

/**
 * On the JVM the Job.end() extension already compiles to a static end(Job), so this overload needs
 * another name to compile; Java callers use endJob.
 */
@JvmName("endJob")
fun end(job: Job) = job.end()

fun log(tag: String, message: String) {
    Log.d(tag, message)
}

/**
 * Logged at error level together with the stack trace of error.
 */
fun log(tag: String, error: Throwable, message: String) {
    Log.e(tag, message, error)
}

/**
 * Closes [closeable], ignoring a null one and any error from closing.
 */
fun tryClose(closeable: Closeable?) {
    try {
        closeable?.close()
    } catch (ignored: IOException) {
    }
}

/**
 * Cuts this string to at most [length] characters.
 */
fun String.maxString(length: Int): String = if (this.length > length) substring(0, length) else this

/**
 * The first value that is neither null nor empty, else "".
 */
fun or(first: String?, second: String?): String = if (!first.isNullOrEmpty()) first else second ?: ""

fun append(first: Array<Any?>, second: Array<Any?>): Array<Any?> = arrayOf(*first, *second)

/**
 * A new list with [other] after the items of this one; neither list changes.
 */
infix fun <T> List<T>.append(other: List<T>): List<T> = this + other

/**
 * A new list without the first occurrence of [item]; this list does not change.
 */
infix fun <T> List<T>.remove(item: T): List<T> = this - item
