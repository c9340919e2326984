/*
 * Builds ListView rows from ViewHolder objects on top of BaseListAdapter. getView makes a holder
 * through onCreateViewHolder when no view is recycled; otherwise it takes the holder from the
 * recycled view's tag. It then sets the row's item and calls bind. After binding, the load mode
 * decides whether reaching a row near the bottom or top calls fetch, so scrolling drives paging.
 */
package com.renvator.core.kotlin.presentation

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * Abstract generic list adapter which binds data to view through [ViewHolder], making list adapters easier.
 *
 * With method [onCreateViewHolder] we just create the view holder; binding is done by the holder.
 * Base adapter simplify complex of code we need to attention.
 *
 * @see BaseListAdapter
 *
 * @param CollectionType Type of collection item, not specific composite data get from server
 * */
abstract class BaseViewHolderListAdapter<CollectionType> : BaseListAdapter<CollectionType> {
    constructor(context: Context) : super(context)
    constructor(context: Context, items: Array<CollectionType>) : super(context, items)
    constructor(context: Context, empty: CollectionType?, items: Array<CollectionType>) : super(context, empty, items)
    constructor(context: Context, items: Iterable<CollectionType>) : super(context, items)
    constructor() : super()

    /**
     * Bottom fetches when a row near the end is shown, and Top fetches when a row near the start
     * is shown.
     */
    enum class LoadMode {
        None,
        Bottom,
        Top
    }

    /**
     * With None, getView never triggers a fetch.
     */
    private var loadMode: LoadMode = LoadMode.None

    /**
     * Set if we allow recall to fetch method in list view scrolling over remaining item start to load.
     * */
    protected fun setLoadMode(loadMode: LoadMode) {
        // Subclasses call this to turn on scroll loading; until then the mode is None.
        this.loadMode = loadMode
    }

    /**
     * Use for check when fetch in scroll.
     * */
    protected var itemRemainingToLoad = 1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // An empty list reaches getView only with the empty row enabled, because getCount is
        // otherwise 0.
        if (empty) return getEmptyRow(convertView, parent)

        var holder: ViewHolder
        // convertView is null when the list has no recycled row to reuse.
        if (convertView == null) {
            // The position's view type is passed so a subclass can build a different holder for
            // each kind of row.
            holder = onCreateViewHolder(parent, getItemViewType(position))
            // Runs only for newly created holders, not for recycled ones.
            onFirstBindViewHolder(holder, position)
        } else {
            // This class never sets the tag, so the holder's view must carry its ViewHolder in
            // tag. Otherwise recycling throws.
            holder = convertView.tag as? ViewHolder ?: throw IllegalStateException("View holder is null in tag")
        }

        // Bind data to view.
        onBindViewHolder(holder, position)

        if (this.loadMode == LoadMode.Bottom) {
            // For example, with 20 items and itemRemainingToLoad 1, binding position 19 starts the
            // next fetch. fetch ignores repeat calls while one is running.
            if (position == size() - itemRemainingToLoad) {
                fetch()
            }
        } else if (this.loadMode == LoadMode.Top) {
            // Keep item fetching
            if (position == (0 + itemRemainingToLoad)) {
                // With itemRemainingToLoad 1, showing position 1 calls fetch.
                fetch()
            }
        }
        // This view comes back as convertView for later positions, which is why it must carry its
        // holder in tag.
        return holder.view
    }

    /**
     * getView() 호출 시 각 포지션에 대해 호출됩니다. 이 메소드에서
     * 뷰 홀더에 해당 포지션의 아이템을 설정하고 데이터를 바인딩합니다.
     *
     * @param viewHolder onCreateViewHolder()로 생성된 ViewHolder
     * */
    fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The item is set before bind so that bind sees this position's item and not a recycled
        // one.
        viewHolder.item = getItem(position)
        viewHolder.bind(position)
    }

    /**
     * 리스트 아이템의 뷰 홀더를 생성하는 메소드 입니다. 이 메소드는 getView() 시 재활용할 뷰가 없을 때
     * getItemViewType메소드로 반환된 뷰 타입으로 호출 됩니다.
     *
     * 이 메소드에서 주로 뷰 홀더를 생성 합니다.
     *
     * @param parent 생성된 뷰 홀더가 추가될 부모를 가리킵니다.
     * @param viewType 아이템 뷰 타입을 가리킵니다.
     *
     * @return 생성된 뷰 홀더를 리턴합니다.
     * */
    abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder

    /**
     * 새 뷰 홀더가 생성된 직후, onBindViewHolder() 전에 한 번 호출됩니다.
     *
     * @param viewHolder 새로 생성된 ViewHolder
     * */
    protected fun onFirstBindViewHolder(viewHolder: ViewHolder, position: Int) {}
}
