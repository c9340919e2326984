package com.renvator.evv.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

//javascript-like debounce operator
fun <T> debounce(waitMs: Long = 300L, coroutineScope:CoroutineScope, destinationFunction:(T)->Unit): (T)->Unit
{
    // The job lives in the closure, so every call of the returned function shares it; each
    // debounce(...) call gets its own.
    var debounceJob:Job? = null
    return { param:T ->
        debounceJob?.cancel()
        // Each call cancels the pending job, so only the last call within waitMs runs. With calls
        // at 0, 100 and 200 ms and waitMs 300, one call runs at 500 ms with the third param.
        debounceJob = coroutineScope.launch{
            delay(waitMs)
            destinationFunction(param)
        }
    }
}

//when the function got an event, it ignores all subsequent events in a given period of time
fun <T> throttleFirst(skipMs: Long = 300L, coroutineScope:CoroutineScope, destinationFunction:(T)->Unit): (T)->Unit {
    var throttleJob:Job? = null
    return {param:T ->
        if (throttleJob?.isCompleted != false) {
            // The destination runs at once and the job stays active for skipMs after it returns.
            // Calls in that window are dropped. A null job counts as done, so the first call
            // always fires.
            throttleJob = coroutineScope.launch {
                destinationFunction(param)
                delay(skipMs)
            }
        }
    }
}

//when the function got an event, ignores all subsequent events in a given delay (300ms by default)
//meanwhile remembers the last event and executes it after window is closed
fun <T> throttleLatest(intervalMs: Long = 300L, coroutineScope:CoroutineScope, destinationFunction:(T)->Unit): (T)->Unit {
    var throttleJob:Job? = null
    var latestParam:T? = null
    return {param:T ->
        latestParam = param
        if (throttleJob?.isCompleted != false) {
            // The delay comes before the read, so the param used is the last one received during
            // the window, not the one that started it.
            throttleJob = coroutineScope.launch {
                delay(intervalMs)
                // latestParam is assigned before any job starts, so the cast holds even when T is
                // nullable.
                @Suppress("UNCHECKED_CAST")
                destinationFunction(latestParam as T)
            }
        }
    }
}
