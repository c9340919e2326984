package com.renvator.core.kotlin.presentation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.renvator.core.kotlin.begin
import java.security.InvalidParameterException

/**
 * List adapter with an optional empty row and paged loading through realizeItems. One fetch runs
 * at a time, and paging stops after a failed or empty page.
 */
abstract class BaseListAdapter<CollectionType> :
    BaseAdapter, Iterable<CollectionType>, FetchableAdapter {

    constructor(
        context: Context?,
        empty: CollectionType?,
        items: Iterable<CollectionType>?
    ) : super() {
        this.context = context
        // The empty placeholder is stored as an ordinary first item, so it counts toward size and
        // empty is false.
        if (empty != null) {
            this.items.add(empty)
        }
        if (items != null) {
            // Initial items are kept only until the first successful fetch, which clears them,
            // along with any placeholder, before adding page 1.
            this.pendingCleared = true
            for (item in items) {
                this.items.add(item)
            }
        }
    }

    constructor(context: Context?, items: Iterable<CollectionType>) : this(context, null, items)

    constructor(context: Context?) : this(context, null, null)

    constructor(
        context: Context?,
        empty: CollectionType?,
        items: Array<CollectionType>
    ) : this(context, empty, items.asIterable())

    constructor(context: Context?, items: Array<CollectionType>) : this(context, items.asIterable())

    constructor() : this(null, null, null)

    private val items = arrayListOf<CollectionType>()
    override var context: Context? = null
        set(value) {
            field = value
            // getInflater() needs a non-null context, because the inflater is rebuilt only here.
            this@BaseListAdapter.layoutInflater =
                value?.let { LayoutInflater.from(it) }
        }
    var currentException: Exception? = null
        private set

    private var emptyText: CharSequence? = null
    private var loadingText: CharSequence? = null
    private var emptyLayoutId = 0
    /**
     * Starts at 2 to cover VIEW_TYPE_ITEM and VIEW_TYPE_EMPTY. registerViewType hands out 2, 3 and
     * so on.
     */
    private var viewTypeCount = 2
    private var isEnableEmptyRow = false
    private var page = 0
    var canNext = true
        private set
    private var fetching = false
    private var fetchingListener: FetchableAdapter.FetchingListener? = null
    private var layoutInflater: LayoutInflater? = null
    private var pendingCleared = false
    private var fetchGeneration = 0

    override fun getItemViewType(position: Int): Int {
        // Only the two built-in types come from here, never a type from registerViewType.
        return if (isEnableEmptyRow && empty) VIEW_TYPE_EMPTY else VIEW_TYPE_ITEM
    }

    override fun getViewTypeCount() = viewTypeCount

    override fun getItemId(position: Int) = position.toLong()

    override fun getItem(position: Int) = items[position]

    /**
     * 요소를 지정된 컬렉션에 있는 모든 요소와 함께 현재 컬렉션의 끝에 추가합니다.
     *
     * @param data 현재 컬렉션의 끝에 추가된 요소
     * */
    fun addAll(data: Array<CollectionType>) {
        for (entity in data) {
            add(entity)
        }
    }

    /**
     * 요소를 지정된 컬렉션에 있는 모든 요소와 함께 현재 컬렉션의 끝에 추가합니다.
     *
     * @param data 현재 컬렉션의 끝에 추가된 요소
     * */
    fun addAll(data: Iterable<CollectionType>) {
        for (entity in data) {
            add(entity)
        }
    }

    /**
     * 요소를 현재 컬렉션의 끝에 추가합니다.
     *
     * @param item 현재 컬렉션의 끝에 추가된 요소
     * */
    open fun add(item: CollectionType) {
        if (item == null) throw InvalidParameterException("item is added to collection cannot be null")
        items.add(item)
    }

    /**
     * 컬렉션에 있는 모든 요소를 제거합니다.
     * */
    open fun clear() {
        // Paging state is reset as well, so the next fetch requests page 1.
        canNext = true
        page = 0
        items.clear()
    }

    /**
     * Adds [item] at [position] in this list.
     * */
    fun add(position: Int, item: CollectionType) {
        items.add(position, item)
    }

    protected fun insertAfter(item: CollectionType, newItem: CollectionType) {
        // If item is absent, indexOf returns -1, so newItem goes to index 0.
        items.add(items.indexOf(item) + 1, newItem)
    }

    fun insertFirst(item: CollectionType) {
        items.add(0, item)
    }

    /**
     * If current list is empty then add empty row.
     * */
    protected fun enableEmptyRow(layoutResId: Int, loadingText: CharSequence, emptyText: CharSequence): Int {
        // Once enabled, an empty list reports a count of 1, so the placeholder row is shown.
        this.isEnableEmptyRow = true
        this.emptyText = emptyText
        this.loadingText = loadingText
        this.emptyLayoutId = layoutResId
        return VIEW_TYPE_EMPTY
    }

    /**
     * @param position 해당 아이템이 뷰가 될 포지션 값
     * @param convertView 해당 포지션에 재활용 할 뷰 객체
     * @param parent 해당 뷰가 추가될 부모
     *
     * @return 해당 포지션에 보여질 아이템의 뷰 객체
     * */
    abstract override fun getView(position: Int, convertView: View?, parent: ViewGroup): View

    /**
     * 목록이 비어있을 때 표시할 뷰를 반환합니다. 재활용할 뷰가 없으면 enableEmptyRow()에서
     * 등록된 레이아웃을 inflate 합니다.
     * */
    protected fun getEmptyRow(convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = getInflater().inflate(emptyLayoutId, parent, false)
        }
        return view!!
    }

    /**
     * Reload list.
     * */
    override fun reset() {
        // The list is cleared and redrawn before loading, so it shows empty until page 1 arrives.
        // A fetch still running is superseded and its result is dropped.
        clear()
        fetchGeneration++
        fetching = false
        notifyDataSetChanged()
        fetch()
    }

    /**
     * Reload and query with keyword. Not supported by this adapter.
     * */
    override fun reset(keyword: String) {
        throw UnsupportedOperationException()
    }

    /**
     * If this fetching is executing then we will return false, else return true, this mean that we will start
     * new batch of fetching.
     * */
    override fun refresh(): Boolean {
        // Current items stay visible. The success path of fetch clears them once the first page
        // arrives, and a failure keeps them.
        if (isFetching) return false
        canNext = true
        page = 0
        pendingCleared = true
        fetch()
        return true
    }

    override fun fetch() {
        // Ignored while a fetch is running, or after a page failed or came back empty.
        if (!canNext || isFetching) return
        fetching = true
        fetchingListener?.onBeginFetch()
        val generation = fetchGeneration
        // page advances before the load. A failure leaves it advanced, but canNext also becomes
        // false.
        val nextPage = ++page

        begin {
            var ex: Exception? = null
            val result = try {
                realizeItems(page = nextPage)
            } catch (e: Exception) {
                ex = e
                listOf<CollectionType>()
            }
            if (generation != fetchGeneration) return@begin
            // Captured before the flag is cleared. The notification and onCompleteFetch run only
            // if it was still set.
            val isFetching = isFetching
            fetching = false
            val hasNewItems =
                if (ex != null) {
                    currentException = ex
                    onHasException(ex)
                    false
                } else {
                    // clear() resets page to 0, but the result just added is page 1.
                    if (pendingCleared) {
                        clear()
                        page = 1
                    }
                    currentException = null
                    val hasItem = !result.isEmpty()
                    if (hasItem) addAll(result)
                    hasItem
                }
            // After an error or an empty page, fetching stays off until refresh, reset or clear
            // sets canNext again.
            this@BaseListAdapter.canNext = canNext && hasNewItems
            // Dropped on failure too, so a failed refresh does not clear items on a later fetch.
            pendingCleared = false

            // Keep this in method end
            if (isFetching) {
                // This runs last so that onCompleteFetch overrides, which may start a new reset,
                // see the final state.
                notifyDataSetChanged()
                onCompleteFetch()
            }
        }
    }

    protected open suspend fun realizeItems(page: Int): List<CollectionType> {
        // This default returns nothing, so the first fetch turns canNext off.
        return listOf()
    }

    protected open fun onHasException(ex: Exception) {
        fetchingListener?.hasException(ex)
    }

    protected open fun onCompleteFetch() {
        fetchingListener?.onCompleteFetch()
    }

    override fun getCount(): Int {
        return if (isEnableEmptyRow && empty) 1 else items.size
    }

    override val empty: Boolean
        get() = items.size == 0

    protected fun registerViewType(): Int {
        // Returns the current count and then increments it, so the first call gives 2. ListView
        // reads the count when the adapter is attached.
        return viewTypeCount++
    }

    override fun iterator() = items.iterator()

    fun remove(position: Int) =
        items.removeAt(position)

    fun remove(item: CollectionType) = items.remove(item)

    open fun hasKeyword(): Boolean {
        return false
    }

    override val isFetching: Boolean
        get() = fetching

    override fun setFetchingListener(listener: FetchableAdapter.FetchingListener) {
        this.fetchingListener = listener
    }

    fun getItemIndex(item: CollectionType): Int {
        val it = iterator()
        var index = 0
        while (it.hasNext()) {
            // Matches by equals and returns the first match, or -1 if there is none.
            if (it.next() == item) {
                return index
            }
            index++
        }
        return -1
    }

    fun replace(element: CollectionType, position: Int) {
        items[position] = element
    }

    protected fun getInflater(): LayoutInflater = this.layoutInflater!!

    protected fun getItems(): ArrayList<CollectionType> {
        // This is the backing list itself. Changes made through it bypass add()'s null check and
        // need notifyDataSetChanged.
        return this.items
    }

    /**
     * Copies this collection into [destination] and returns it.
     */
    fun toArray(destination: Array<CollectionType>): Array<CollectionType> {
        // destination needs at least size() slots, or an ArrayIndexOutOfBoundsException is thrown.
        // Extra slots are left untouched.
        var index = 0
        for (item in items) {
            destination[index] = item
            index++
        }
        return destination
    }

    /**
     * Returns this collection as an List.
     */
    fun toList(): List<CollectionType> {
        // This is a copy, so later adapter changes do not affect it.
        return items.toList()
    }

    fun size(): Int {
        return items.size
    }

    fun removeIf(predicate: (CollectionType) -> Boolean): Boolean =
        items.removeAll(predicate)

    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_EMPTY = 1
    }
}
