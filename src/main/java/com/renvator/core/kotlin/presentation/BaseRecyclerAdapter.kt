/*
 * Holds RecyclerView items and loads them page by page through realizeItems, which subclasses
 * override as a suspending call. fetch advances page and starts the load with begin, so the result
 * is added and notifyDataSetChanged is called on the main thread. reset, refresh and clear move
 * paging back to the start. generation ties each load to the reset it started under, so a load
 * that ends after a newer reset is dropped.
 */
package com.renvator.core.kotlin.presentation

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.renvator.core.kotlin.begin

/**
 * RecyclerView adapter with paged loading through realizeItems, pages counted from 1. One fetch
 * runs at a time, and paging stops after a failed or empty page. With auto load, binding the last
 * row fetches the next page.
 */
abstract class BaseRecyclerAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>(),
    Iterable<T>, FetchableAdapter {

    protected var items = arrayListOf<T>()

    override var context: Context? = null

    /**
     * The context property's setter already compiles to setContext on the JVM, so this function
     * needs another name.
     */
    @JvmName("attachContext")
    fun setContext(context: Context?) {
        this.context = context
    }

    var currentException: Exception? = null
        private set
    var canNext = true
        private set
    protected var keyword = ""

    private var page = 0
    private var fetching = false
    private var generation = 0
    private var autoLoad = false
    /**
     * Set by refresh, so the old items stay until page 1 arrives and are cleared only then.
     */
    private var pendingCleared = false
    private var fetchingListener: FetchableAdapter.FetchingListener? = null

    protected fun enableAutoLoad(enabled: Boolean) {
        autoLoad = enabled
    }

    override fun onBindViewHolder(viewHolder: VH, position: Int) {
        // With 20 items, binding position 19 calls fetch. fetch ignores the call while a load runs
        // or after paging has stopped.
        if (autoLoad && position == items.size - 1) fetch()
    }

    override fun getItemCount(): Int = items.size

    fun get(position: Int): T = items[position]

    fun size(): Int = items.size

    override val empty: Boolean
        get() = items.isEmpty()

    override val isFetching: Boolean
        get() = fetching

    override fun iterator(): Iterator<T> = items.iterator()

    /**
     * These item changes do not notify RecyclerView; the caller must call a notify method.
     */
    open fun add(item: T) {
        items.add(item)
    }

    fun add(position: Int, item: T) {
        items.add(position, item)
    }

    fun addFirst(item: T) {
        items.add(0, item)
    }

    open fun addAll(data: Iterable<T>) {
        for (item in data) add(item)
    }

    fun replace(position: Int, item: T) {
        items[position] = item
    }

    fun remove(position: Int): T = items.removeAt(position)

    fun removeIf(predicate: (T) -> Boolean): Boolean = items.removeAll(predicate)

    /**
     * Paging starts over as well, so the next fetch requests page 1.
     */
    open fun clear() {
        canNext = true
        page = 0
        items.clear()
    }

    override fun reset() {
        // Any load still running now finishes under an old generation and is dropped.
        generation++
        fetching = false
        clear()
        notifyDataSetChanged()
        fetch()
    }

    override fun reset(keyword: String) {
        this.keyword = keyword
        reset()
    }

    /**
     * Loads page 1 again while the current items stay visible; they are replaced once it arrives.
     * Returns false when a fetch is already running.
     */
    override fun refresh(): Boolean {
        if (isFetching) return false
        canNext = true
        page = 0
        pendingCleared = true
        fetch()
        return true
    }

    override fun fetch() {
        if (!canNext || isFetching) return
        fetching = true
        fetchingListener?.onBeginFetch()
        val gen = generation
        val nextPage = ++page

        begin {
            var ex: Exception? = null
            val result = try {
                realizeItems(nextPage) ?: listOf()
            } catch (e: Exception) {
                // The error is kept rather than thrown, so the job started by begin still
                // completes normally.
                ex = e
                listOf()
            }
            if (gen != generation) return@begin
            fetching = false
            val hasNewItems = if (ex != null) {
                currentException = ex
                onHasException(ex)
                false
            } else {
                if (pendingCleared) {
                    clear()
                    // clear sets page to 0, but page 1 has just loaded, so page is set back to 1
                    // and the next fetch asks for page 2.
                    page = 1
                }
                currentException = null
                if (result.isNotEmpty()) addAll(result)
                result.isNotEmpty()
            }
            // Once false, canNext stays false: an empty or failed page stops paging until clear or
            // refresh sets it again.
            canNext = canNext && hasNewItems
            pendingCleared = false
            notifyDataSetChanged()
            onCompleteFetch()
        }
    }

    /**
     * The default returns no items, so the first fetch ends paging.
     */
    protected open suspend fun realizeItems(page: Int): List<T>? = listOf()

    protected open fun onHasException(ex: Exception) {
        fetchingListener?.hasException(ex)
    }

    protected open fun onCompleteFetch() {
        fetchingListener?.onCompleteFetch()
    }

    override fun setFetchingListener(listener: FetchableAdapter.FetchingListener) {
        fetchingListener = listener
    }
}
