/*
 * Adds a search keyword to the list adapter and holds back keyword changes while a fetch runs.
 * reset(keyword) either applies the keyword and restarts loading through the base reset(), or
 * queues the keyword. onCompleteFetch applies the newest queued keyword once the running fetch
 * ends.
 */
package com.renvator.core.kotlin.presentation

import android.content.Context
import android.text.TextUtils

abstract class BaseKeywordListAdapter<CollectionType> : BaseViewHolderListAdapter<CollectionType> {
    constructor() : super()
    constructor(context: Context, items: Array<CollectionType>) : super(context, items)
    constructor(context: Context, empty: CollectionType?, items: Array<CollectionType>) : super(context, empty, items)
    constructor(context: Context, items: Iterable<CollectionType>) : super(context, items)
    constructor(context: Context) : super(context)

    /**
     * The keyword in effect for the current load; it is protected, so subclasses can read it.
     */
    protected var keyword = ""
    private var pendingKeyword = ""
    /**
     * A separate flag marks a queued reset, so a queued empty keyword still runs.
     */
    private var hasPendingKeyword = false

    /**
     * Reload and query with keyword.
     * */
    override fun reset(keyword: String) {
        // A keyword that arrives mid-fetch is queued. Only the latest one is kept, and it is
        // applied when the fetch completes.
        if (this.isFetching) {
            // Typing "a", "ab" and "abc" during one fetch leaves only "abc" queued.
            this.pendingKeyword = keyword
            this.hasPendingKeyword = true
        } else {
            this.keyword = keyword
            super.reset()
        }
    }

    override fun onCompleteFetch() {
        // super runs first so the listener sees this completion before the queued reset starts a
        // new fetch.
        super.onCompleteFetch()

        if (hasPendingKeyword) {
            this.keyword = this.pendingKeyword
            this.pendingKeyword = ""
            this.hasPendingKeyword = false
            // The fetching flag is already cleared at this point, so this reset's fetch is not
            // skipped.
            reset()
        }
    }

    override fun hasKeyword(): Boolean {
        // A keyword made only of spaces counts as a keyword, since only emptiness is checked.
        return !TextUtils.isEmpty(this.keyword)
    }
}
