/*
 * Each observer is wrapped so that it runs only while the pending flag is set. setValue sets the
 * flag before dispatch, and the first wrapped observer to run clears it.
 */
package com.renvator.evv.viewmodels

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A LiveData for one-off actions (navigation, dialogs, messages): each value set is handed to an
 * observer once, so it is not replayed when a screen re-subscribes after a configuration change.
 * The last value stays readable through [getValue].
 */
class SingleLiveEvent<T>(private val callValue: T? = null) : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner) { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        }
    }

    @MainThread
    override fun setValue(value: T?) {
        pending.set(true)
        // postValue also arrives here, because LiveData applies posted values through setValue on
        // the main thread.
        super.setValue(value)
    }

    /**
     * Fires the event without a value of its own: Unit for events of type Unit (their observers
     * take a non-null Unit), else the value given to the constructor.
     */
    @Suppress("UNCHECKED_CAST")
    @MainThread
    fun call() {
        value = (callValue ?: Unit) as T
    }
}
