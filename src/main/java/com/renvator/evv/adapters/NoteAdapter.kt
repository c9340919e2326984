/*
 * Shows a recipient's notes as a list in which each day's notes sit under one date header row,
 * with swipe actions to edit or delete a note. Each row is an Item that holds either a note or a
 * date, and the row type follows from which one is set. Loaded pages and single inserts go through
 * add or addNote, which place a header wherever the day changes, and deleteNote drops a header
 * once it has no notes left under it. After each change the listener's finishedLoading gets the
 * current empty state, so the screen can switch to its empty view.
 */
package com.renvator.evv.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.daimajia.swipe.SwipeLayout
import com.renvator.core.kotlin.inflate
import com.renvator.core.kotlin.presentation.BaseRecyclerAdapter
import com.renvator.evv.R
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.Note
import com.renvator.evv.utils.Utils.formatDateWithWeekday
import com.renvator.evv.utils.Utils.formatTimeWithoutSeconds
import com.renvator.evv.utils.Utils.isSameDay
import com.renvator.evv.utils.Utils.isToday

import java.util.Date

class NoteAdapter(private val listener: Listener) : BaseRecyclerAdapter<NoteAdapter.Item, RecyclerView.ViewHolder>() {
    companion object {
        const val TYPE_DATE = 0
        const val TYPE_NOTE = 1
    }
    
    interface Listener {
        fun finishedLoading(notesAreEmpty: Boolean)
        fun onEditItem(item: Note, position: Int)
        fun onRemoveItem(item: Note, position: Int)
    }
    
    /**
     * A row holds a date for a header or a note for an entry, and getItemViewType checks date
     * first to pick the type.
     */
    class Item(var note: Note? = null, var date: Date? = null)
    
    /**
     * Recipient whose notes are loaded; set it before the first page is fetched.
     */
    var recipientId = ""
    private var swipeEnabled = true

    init {
        enableAutoLoad(true)
    }

    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    /**
     * Passes page - 1 to the repository, so page 1 asks for index 0, and wraps each note in an
     * Item.
     */
    override suspend fun realizeItems(page: Int): List<Item> {
        return Cloud2.VisitRepository
            .getNotes(context!!, recipientId, page - 1)
            .map {
                Item(it)
            }
            .also {
                listener.finishedLoading(empty)
            }
    }

    /**
     * Puts a date header before the item when the list is empty or the last row's timestamp falls
     * on another day; for example, a Tuesday note after a Monday note gets a Tuesday header first.
     */
    override fun add(item: Item) {
        val lastItem = if (empty) null else get(size() - 1)
        if (lastItem == null || !isSameDay(lastItem.note?.createdTimestamp, item.note?.createdTimestamp)) {
            super.add(Item(date = item.note!!.createdTimestamp))
        }
        super.add(item)
        listener.finishedLoading(empty)
    }

    /**
     * Puts a new note at the top and expects row 0 to be a date header.
     */
    fun addNote(item: Item) {
        if (empty) {
            add(item)
        } else {
            val top = get(0)
            // When today's header is already first, the note goes just below it at index 1, above
            // older notes of today.
            if (isToday(top.date!!)) {
                add(1, item)
            } else {
                // The note is added first and the header second, so the header ends at index 0
                // with the note below it.
                addFirst(item)
                addFirst(Item(date = item.note?.createdTimestamp))
            }
        }
        listener.finishedLoading(empty)
    }

    fun deleteNote(item: Item, position: Int) {
        // the date header goes too when this was the only note under it
        val dateBefore = get(position - 1).date != null
        val nextEntry = if (position + 1 == size()) null else get(position + 1)
        // No note follows the deleted one under its header when the next row is the end of the
        // list or another header.
        val removeDateBefore = dateBefore && (nextEntry == null || nextEntry.date != null)
        // Matches by identity and removes every row that holds this same Note instance.
        removeIf { it.note === item.note }
        notifyItemRemoved(position)
        if (removeDateBefore) {
            val idx = position - 1
            // Once the note is gone, its header is still at position - 1; for [H, N1, H, N2],
            // deleting N2 at 3 removes the header at 2.
            remove(idx)
            notifyItemRemoved(idx)
        }
        listener.finishedLoading(empty)
    }
    
    override fun getItemViewType(position: Int): Int {
        val entry = get(position)
        if (entry.date != null) {
            return TYPE_DATE
        } else {
            return TYPE_NOTE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_DATE) {
            return DateVH(parent)
        } else {
            return NoteVH(this, parent, swipeEnabled)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        val entry = get(position)
        when(viewHolder) {
            is NoteVH -> viewHolder.bind(entry.note!!, context = context)
            is DateVH -> viewHolder.bind(entry.date!!)
        }
    }
    
    class DateVH(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(R.layout.item_note_date)) {
        private val context = parent.context
        private val text1: TextView = itemView.findViewById(android.R.id.text1)
        
        fun bind(date: Date) {
            text1.text = date.getDisplayDate()
        }
        
        private fun Date.getDisplayDate(): String {
            return when {
                isToday(this) -> context.getString(R.string.text_today)
                else -> formatDateWithWeekday(this)
            }
        }
    }
    
    /**
     * The swipe state is fixed when the holder is created, so a change to setSwipeEnabled only
     * reaches holders made after it.
     */
    class NoteVH(adapter: NoteAdapter, parent: ViewGroup, swipeEnabled: Boolean) : RecyclerView.ViewHolder(parent.inflate(R.layout.item_note)) {
        private val textContent: TextView = itemView.findViewById(R.id.textContent)
        private val textNoteAuthor: TextView = itemView.findViewById(R.id.textNoteAuthor)
        private val textDescription: TextView = itemView.findViewById(R.id.textDescription)
        private val imageFlag : ImageView = itemView.findViewById(R.id.image_alert_to_admin)
        private lateinit var item: Note
        private val listener = adapter.listener
        private val rootView: LinearLayout = itemView.findViewById(R.id.root_item_note)
        
        init {
            (itemView as SwipeLayout).isSwipeEnabled = swipeEnabled
            itemView.findViewById<View>(R.id.buttonEdit).setOnClickListener {
                // adapterPosition is read at click time, so it follows any shift in rows since
                // bind.
                listener.onEditItem(item, adapterPosition)
            }
            itemView.findViewById<View>(R.id.buttonDelete).setOnClickListener {
                listener.onRemoveItem(item, adapterPosition)
            }
            itemView.findViewById<View>(R.id.layout_edit_action).setOnClickListener {
                listener.onEditItem(item, adapterPosition)
            }
            itemView.findViewById<View>(R.id.layout_delete_action).setOnClickListener {
                listener.onRemoveItem(item, adapterPosition)
            }

        }
        
        fun bind(item: Note, context : Context?) {
            this.item = item
            textContent.text = item.content
            textNoteAuthor.text = item.userFullName
            textDescription.text = formatTimeWithoutSeconds(item.createdTimestamp)
            // Only notes of type "Alert" show the flag icon and get the extra spoken sentence.
            imageFlag.visibility = if(item.type == "Alert") View.VISIBLE else View.GONE

            // With no context both strings fall back to empty, and the spoken description is then
            // built from an empty format.
            val noteItemDescriptionFormatString = context?.resources?.getString(R.string.voiceover_note_item_format_label)?: ""
            val visitAlertedToAdministratorValue = context?.resources?.getString(R.string.voiceover_note_administrator_was_alerted_value)?: ""
            var contentDescription = String.format(noteItemDescriptionFormatString, item.userFullName, formatTimeWithoutSeconds(item.createdTimestamp), item.content)
            if(item.type == "Alert") contentDescription += ". $visitAlertedToAdministratorValue"
            rootView.contentDescription = contentDescription
        }
    }
    
}
