/*
 * Shows a paged list of user messages, fetched from Cloud2 under the current filter, and adds a
 * multi-select delete mode. A long press turns delete mode on. Rows then slide sideways by a fixed
 * pixel offset, and a tap toggles the row's message id in a selection set instead of opening
 * details. The listener runs the matching animation and swaps the navigation icon. The adapter
 * keeps request flags that its inner view holders read during binding. Each rebind after a mode
 * change animates, until the number of animated binds equals the number of rows that were visible
 * when the mode changed.
 */
package com.renvator.evv.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.renvator.core.kotlin.Utils
import com.renvator.core.kotlin.inflate
import com.renvator.core.kotlin.presentation.BaseRecyclerAdapter
import com.renvator.evv.R
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.MessageFilter
import com.renvator.evv.models.TranslatableLinearLayout
import com.renvator.evv.models.UserMessage
import java.util.Date
import com.renvator.evv.utils.Utils as EvvUtils

class MessageAdapter(private val listener: Listener): BaseRecyclerAdapter<UserMessage, MessageAdapter.MessageViewHolder>() {
    interface Listener {
        fun onViewMessageDetails(item: UserMessage)
        fun onMessageCheckedChange(isChecked: Boolean)
        fun getVisibleItemsOnScreen(): Int
        fun setupNavigationIcon(show: Boolean)

        fun onShowDeleteAnimation(from: Float, to: Float, duration: Long)
        fun onHideDeleteAnimation(from: Float, to: Float, duration: Long)
    }

    init {
        enableAutoLoad(true)
    }

    /**
     * The base adapter's page number is passed on minus one, so page 1 asks Cloud2 for page 0. The
     * `!!` throws if the adapter has no context yet.
     */
    override suspend fun realizeItems(page: Int): List<UserMessage>? {
        return Cloud2.getAllUserMessages(context!!, page - 1, filter)
    }

    /**
     * The base class appends the page first, then duplicates are dropped by id, keeping the first
     * copy. For example, loaded [a,b] plus a new page [b,c] becomes [a,b,c].
     */
    override fun addAll(data: Iterable<UserMessage>) {
        super.addAll(data)
        val uniqueItems = items.distinctBy { it.id }
        items = ArrayList(uniqueItems)
    }

    /**
     * Holds message ids rather than positions, so the checked state survives row recycling and is
     * restored in bind.
     */
    private val selectedItems = mutableSetOf<String>()

    /**
     * Read by every page fetch; it can only change through resetWithNewFilter.
     */
    var filter = MessageFilter.UNREAD
        private set

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        return MessageViewHolder(this, parent)
    }

    override fun onBindViewHolder(viewHolder: MessageViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        viewHolder.bind(get(position))
    }

    /**
     * Delete mode is cleared before reset, so rows from the new filter never bind in the shifted,
     * selectable state.
     */
    fun resetWithNewFilter(newFilter: MessageFilter) {
        filter = newFilter
        if (isDeleteAnimationShowing) {
            resetDeleteAnimation()
        }
        reset()
    }

    /*************************************************** delete items ***************************************************/

    override fun clear() {
        // The selection is also dropped, so ids from the old list can't count toward the selected
        // total.
        super.clear()
        selectedItems.clear()
    }

    fun clearSelectedStatus() {
        selectedItems.clear()
    }

    fun removeSelectedItem(id: String) {
        selectedItems.remove(id)
    }

    fun setSelectedItem(id: String, selected: Boolean) {
        if (selected) {
            selectedItems.add(id)
        } else {
            selectedItems.remove(id)
        }
    }

    fun getSelectedCount(): Int {
        return selectedItems.size
    }

    fun getSelectedItemIds(): List<String> {
        return selectedItems.toList()
    }

    /**
     * Adds the id of each item the adapter currently iterates, so it covers loaded pages only.
     */
    fun markAllSelectedStatus() {
        forEach { selectedItems.add(it.id) }
    }

    /**
     * Compares counts only, so it is correct only while every selected id is still in the list.
     * For example, 5 loaded and 5 selected gives true.
     */
    fun areAllMessagesSelected(): Boolean {
        return selectedItems.size == this.size()
    }

    companion object {
        const val ANIMATION_WITH_DURATION = 300L
        const val ANIMATION_WITHOUT_DURATION = 0L
        /**
         * Converted to pixels lazily, on first use, because the conversion needs the context.
         */
        const val TRANSLATE_X_IN_DP = 48
    }

    private val translateXInPixels by lazy {
        Utils.dpToPx(context!!, TRANSLATE_X_IN_DP)
    }
    fun getTranslateX(): Int {
        return translateXInPixels
    }

    var isDeleteAnimationShowing = false
        private set
    /**
     * At most one of these request flags is set at a time. While one is set, binds animate instead
     * of jumping to the final offset.
     */
    private var isShowDeleteAnimationRequested = false
    private var isHideDeleteAnimationRequested = false

    /**
     * This is a snapshot from the listener, taken at each mode change. The rebound counter counts
     * animated binds against it.
     */
    private var numberOfVisibleItemsOnScreen = 0
    private var numberOfVisibleItemsRebound = 0

    /**
     * Animates the list back over 300 ms, then sets the hide request. The selection is cleared
     * only after the last visible row has rebound.
     */
    fun hideDeleteAnimation() {
        listener.onHideDeleteAnimation(translateXInPixels.toFloat(), 0f, ANIMATION_WITH_DURATION)
        toggleDeleteAnimation(false)
    }

    /**
     * Unlike hideDeleteAnimation, this runs with zero duration and clears the selection at once.
     */
    fun resetDeleteAnimation() {
        listener.onHideDeleteAnimation(translateXInPixels.toFloat(), 0f, ANIMATION_WITHOUT_DURATION)
        isDeleteAnimationShowing = false
        isShowDeleteAnimationRequested = false
        isHideDeleteAnimationRequested = false
        numberOfVisibleItemsOnScreen = listener.getVisibleItemsOnScreen()
        numberOfVisibleItemsRebound = 0
        clearSelectedStatus()
        notifyDataSetChanged()
    }

    private fun toggleDeleteAnimation(isShowed: Boolean) {
        isDeleteAnimationShowing = isShowed
        isShowDeleteAnimationRequested = isShowed
        isHideDeleteAnimationRequested = !isShowed
        numberOfVisibleItemsOnScreen = listener.getVisibleItemsOnScreen()
        numberOfVisibleItemsRebound = 0
        // Rebinds the visible rows, and each of those binds advances the rebound counter.
        notifyDataSetChanged()
        listener.setupNavigationIcon(isShowed)
    }

    inner class MessageViewHolder(prototype: MessageAdapter, parent: ViewGroup) : RecyclerView.ViewHolder(
        parent.inflate(R.layout.item_message)
    ) {
        private val textFrom: TextView = itemView.findViewById(R.id.textFrom)
        private val textDate: TextView = itemView.findViewById(R.id.text_date)
        private val checkboxDelete: CheckBox = itemView.findViewById(R.id.checkbox_delete)
        private val textContent: TextView = itemView.findViewById(R.id.text_content)
        private val readIndicator: View = itemView.findViewById(R.id.read_indicator)
        private val rootView: TranslatableLinearLayout = itemView.findViewById(R.id.root_view)

        private lateinit var item: UserMessage

        init {
            val listener = prototype.listener

            // Outside delete mode a tap opens details. Inside it, the tap flips the checkbox,
            // which also fires the checkbox listener and reports the change.
            rootView.setOnClickListener {
                if (!isDeleteAnimationShowing) {
                    listener.onViewMessageDetails(item)
                } else {
                    val isChecked = !selectedItems.contains(item.id)
                    checkboxDelete.isChecked = isChecked
                    setSelectedItem(item.id, isChecked)
                }
            }

            // Returns true to consume the press. Long-pressing while already in delete mode only
            // selects this row.
            rootView.setOnLongClickListener {
                checkboxDelete.isChecked = true
                setSelectedItem(item.id, true)
                if (!isDeleteAnimationShowing) {
                    listener.onShowDeleteAnimation(0f, translateXInPixels.toFloat(), ANIMATION_WITH_DURATION)
                    toggleDeleteAnimation(true)
                }
                true
            }

            // Setting isChecked in bind or in the click handler also lands here whenever the value
            // actually changes.
            checkboxDelete.setOnCheckedChangeListener { _, isChecked ->
                setSelectedItem(item.id, isChecked)
                listener.onMessageCheckedChange(isChecked)
            }
        }

        fun bind(item: UserMessage) {
            this.item = item

            // Read messages get a white background, and unread ones get the
            // message_read_background colour.
            val backgroundColor = if (item.hasRead()) R.color.white else R.color.message_read_background
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, backgroundColor))

            checkboxDelete.isChecked = selectedItems.contains(item.id)

            textFrom.text = item.fromUser?.fullName
            textDate.text = formatTime(item.sentDate)
            textContent.text = item.content

            if (item.hasRead()) {
                readIndicator.visibility = View.GONE
            } else {
                readIndicator.visibility = View.VISIBLE
            }

            // Only binds caused by a mode change animate. Rows bound later by scrolling snap
            // straight to their offset.
            val animationDuration = if (isShowDeleteAnimationRequested ||
                                        isHideDeleteAnimationRequested) ANIMATION_WITH_DURATION
                                    else ANIMATION_WITHOUT_DURATION

            if (isDeleteAnimationShowing) {
                rootView.performTranslationX(0f, translateXInPixels.toFloat(), animationDuration)
            } else {
                rootView.performTranslationX(translateXInPixels.toFloat(), 0F, animationDuration)
            }

            // For example, if 6 rows were visible at the toggle, the 6th animated bind resets the
            // counter and clears the request. For a hide, it also empties the selection at that
            // point.
            if (isShowDeleteAnimationRequested || isHideDeleteAnimationRequested) {
                numberOfVisibleItemsRebound++
                if (numberOfVisibleItemsRebound == numberOfVisibleItemsOnScreen) {
                    numberOfVisibleItemsRebound = 0
                    if (isShowDeleteAnimationRequested) {
                        isShowDeleteAnimationRequested = false
                    } else if (isHideDeleteAnimationRequested) {
                        clearSelectedStatus()
                        isHideDeleteAnimationRequested = false
                    }
                }
            }

            // Uses the full weekday and date pattern, and "SYSTEM" when there is no sender. The
            // read and unread cases differ only in their string resource.
            rootView.contentDescription = if (item.hasRead()) {
                String.format(context!!.resources.getString(R.string.accessibility_message_item_format),
                              item.fromUser?.fullName ?: "SYSTEM",
                              EvvUtils.formatDate("EEEE MMM dd, yyyy 'at' h:mm a", item.sentDate),
                              item.content)
            } else {
                String.format(context!!.resources.getString(R.string.accessibility_message_unread_item_format),
                              item.fromUser?.fullName ?: "SYSTEM",
                              EvvUtils.formatDate("EEEE MMM dd, yyyy 'at' h:mm a", item.sentDate),
                              item.content)
            }
        }

        /**
         * Picks the shortest form that is still clear: the time for today, the weekday within this
         * week, a short date within this year, and the full date otherwise.
         */
        private fun formatTime(date: Date): String {
            return when {
                EvvUtils.isToday(date) -> EvvUtils.formatTimeWithoutSeconds(date)
                EvvUtils.isFromThisWeek(date) -> EvvUtils.formatDateOnlyWeekday(date)
                EvvUtils.isSameYear(date) -> EvvUtils.newFormatSimpleDate(date)
                else -> EvvUtils.formatDate(date)
            }
        }
    }
}
