/*
 * Gives view models shared UI signals (a progress text, one-shot messages and a pop event) plus
 * helpers that build messages tagged with a severity type.
 */
package com.renvator.evv.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {
    companion object {
        fun message(message: String?, title: String? = null) =
            TitleMessage(message, title)

        fun messageWarning(message: String?, title: String? = null) =
            TitleMessage(message, title, "WARNING")

        fun messageError(message: String?, title: String? = null) =
            TitleMessage(message, title, "ERROR")
    }

    val showProgress = MutableLiveData<String>()
    val showMessage = SingleLiveEvent<TitleMessage>()
    val popAction = SingleLiveEvent<Unit>()

    /**
     * type stays null for plain messages, or is "WARNING" or "ERROR" when built by the helpers
     * above.
     */
    data class TitleMessage(val message: String?, val title: String? = null, val type: String? = null)
}
