package com.renvator.evv.models

import androidx.lifecycle.MutableLiveData
import java.util.LinkedList
import java.util.Queue

/**
 * Holds back values set while there are no active observers and replays them
 * in order once the data becomes active again.
 */
class ActiveMutableLiveData<T>: MutableLiveData<T>() {

    private var isActive: Boolean = false
    private val values: Queue<T> = LinkedList<T>()

    override fun onActive() {
        isActive = true
        while (!values.isEmpty()) {
            // isActive is already true here, so each replayed value reaches super instead of
            // re-queuing; a queued null is skipped.
            values.poll()?.let { setValue(it) }
        }
    }

    override fun onInactive() {
        isActive = false
    }

    override fun setValue(value: T) {
        if (isActive) {
            super.setValue(value)
        } else {
            values.add(value)
        }
    }

}
