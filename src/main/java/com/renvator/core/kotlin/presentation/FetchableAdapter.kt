/*
 * Contract for adapters that page their data, so a screen can drive loading and listen to it
 * without knowing the adapter type. In BaseRecyclerAdapter, a FetchingListener hears onBeginFetch,
 * then hasException for a failed page, then onCompleteFetch.
 */
package com.renvator.core.kotlin.presentation

import android.content.Context

/**
 * An adapter that loads its items in pages, one fetch at a time, and reports each fetch to a
 * FetchingListener.
 */
interface FetchableAdapter {
    var context: Context?
    val empty: Boolean
    val isFetching: Boolean

    fun reset()
    fun reset(keyword: String)
    fun refresh(): Boolean
    fun fetch()
    fun setFetchingListener(listener: FetchingListener)

    interface FetchingListener {
        fun onBeginFetch()
        fun hasException(ex: Exception)
        fun onCompleteFetch()
    }
}
