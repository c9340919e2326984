/*
 * Feeds an expandable list where each group row shows a patient's full name and each child row
 * shows a yes/no question with an optional explanation field. Recycled rows keep their holder in
 * the view tag, and the adapter assigns the holder's item before calling bind. Answers live in
 * UserAnswer objects inside sections and are changed in place by clicks and typing. The list rows
 * therefore act as the editor for that data.
 */
package com.renvator.evv.adapters

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.renvator.core.kotlin.inflate
import com.renvator.core.kotlin.presentation.TypedViewHolder
import com.renvator.core.kotlin.presentation.ViewHolder
import com.renvator.evv.R
import com.renvator.evv.models.ItemInSection
import com.renvator.evv.models.Patient
import com.renvator.evv.models.Section
import com.renvator.evv.models.UserAnswer

class QuestionAnswerAdapter : BaseExpandableListAdapter() {

    /**
     * Group positions index this list and child positions index each section's items.
     */
    var sections: List<Section> = listOf()

    /**
     * Assigning a context also rebuilds the inflater from it, and assigning null clears the
     * inflater.
     */
    var context: Context? = null
    set(value) {
        field = value
        inflater = value?.let { LayoutInflater.from(it) }
    }
    private var inflater: LayoutInflater? = null

    override fun getGroup(groupPosition: Int) = sections[groupPosition]

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = false

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {

        // A recycled view is expected to carry the holder tagged below; a view with any other tag
        // throws ClassCastException.
        val holder: ViewHolder? = convertView?.let {
            it.tag as ViewHolder
        }

        val vHolder = holder ?: run {
            SectionViewHolder(parent!!).also {
                it.view.tag = it
            }
        }

        vHolder.also {
            it.item = sections[groupPosition]
            it.bind(groupPosition)
        }

        return vHolder.view
    }

    override fun getChildrenCount(groupPosition: Int) = sections[groupPosition].items.size

    override fun getChild(groupPosition: Int, childPosition: Int) =
        sections[groupPosition].items[childPosition]

    /**
     * Ids come from the hash of the entity id, so two different ids with equal hashes get the same
     * row id.
     */
    override fun getGroupId(groupPosition: Int) = sections[groupPosition].entity.id.hashCode().toLong()

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val holder: ViewHolder? = convertView?.let { it.tag as ViewHolder }

        val vHolder = holder ?: run {
            ItemViewHolder(parent!!).also {
                it.view.tag = it
            }
        }

        vHolder.also {
            it.item = sections[groupPosition].items[childPosition]
            it.bind(childPosition)
        }

        return vHolder.view
    }

    override fun getChildId(groupPosition: Int, childPosition: Int) =
        sections[groupPosition].items[childPosition].let {
            it.item.id.hashCode().toLong()
        }

    override fun getGroupCount() = sections.size
    /**
     * Declaring stable ids depends on the hashed ids above staying distinct across data changes.
     */
    override fun hasStableIds() = true

    private class SectionViewHolder(parent: ViewGroup) :
        TypedViewHolder<Section>(parent.inflate(R.layout.item_section_title_text)) {
        private var groupPosition = 0
        private val textView: CheckedTextView = view.findViewById(R.id.tvText)

        init {
            // Removes every compound drawable from the title row.
            textView.setCompoundDrawables(null, null, null, null)
        }

        override fun bind(position: Int) {
            groupPosition = position
            // Every section entity is cast to Patient, and any other entity type throws here.
            val patient = item().entity as Patient
            textView.text = patient.fullName
        }

    }

    private class ItemViewHolder(parent: ViewGroup) :
        TypedViewHolder<ItemInSection>(parent.inflate(R.layout.item_question_answer)),
        TextWatcher {
        private var position = 0
        private val textView: TextView = view.findViewById(R.id.tvQuestion)
        private val choiceNo : CheckedTextView = view.findViewById(R.id.choiceNo)
        private val choiceYes : CheckedTextView = view.findViewById(R.id.choiceYes)
        private val llExplanation: ViewGroup = view.findViewById(R.id.llExplanation)
        private val tvPleaseExplain: TextView = view.findViewById(R.id.tvExplain)
        private val editNote : EditText = view.findViewById(R.id.etNote)
        private val context : Context = parent.context

        init {
            // The label text, button captions and listeners do not depend on the item, so they are
            // set once per holder rather than on every bind.
            tvPleaseExplain.text = "* ${context.resources.getString(R.string.text_please_explain)}"
            choiceNo.text = context.resources.getString(R.string.action_no)
            choiceYes.text = context.resources.getString(R.string.action_yes)
            llExplanation.visibility = View.GONE
            choiceNo.setOnClickListener {
                handleYesNo(choiceNo)
            }
            choiceYes.setOnClickListener {
                handleYesNo(choiceYes)
            }
            // The holder is its own watcher, so edits are written to whichever item is bound at
            // that moment.
            editNote.addTextChangedListener(this)
        }

        override fun bind(position: Int) {
            val answer = (item().item as UserAnswer)

            textView.text = answer.question.question
            // No is tied to the question's first template answer and Yes to its last, so a
            // question with a single template answer shows both checked.
            choiceNo.isChecked = answer.isTemplateAnswerSelected(answer.question.firstTemplateAnswer)
            choiceYes.isChecked = answer.isTemplateAnswerSelected(answer.question.lastTemplateAnswer)
            // With no selection the safe call yields null, which is not true, so the explanation
            // stays hidden.
            llExplanation.visibility =
                if (answer.selectedTemplateAnswer?.haveReflexiveQuestion == true) View.VISIBLE
                else View.GONE

            // Because the item is assigned before bind, the afterTextChanged call that setText
            // triggers writes back to this same answer. That write trims the text, so an explain
            // of " ok " is stored as "ok".
            editNote.setText(answer.explain)
            // Highlight the note field when a required explanation is still empty
            val backgroundDrawable:Int = if (answer.drawWaringBorder && TextUtils.isEmpty(answer.explain)) {
                R.drawable.edittext_background_warning_border
            } else {
                R.drawable.edittext_background
            }

            editNote.background = ContextCompat.getDrawable(context, backgroundDrawable)
            // Stored so that handleYesNo can rebind this same row.
            this.position = position
        }

        /**
         * Sets the choice and then rebinds, which updates both checks, the explanation visibility
         * and the border right away without notifying the adapter. Tapping the already-selected
         * choice keeps it selected.
         */
        private fun handleYesNo(sender: CheckedTextView) {
            val answer = (item().item as UserAnswer)

            if (sender == choiceNo) {
                answer.selectedTemplateAnswer = answer.question.firstTemplateAnswer
            } else {
                answer.selectedTemplateAnswer = answer.question.lastTemplateAnswer
            }
            bind(position)
        }

        private fun updateNote(note: String) {
            (item().item as UserAnswer).explain = note
        }

        /**
         * Every keystroke stores the trimmed text, while the field itself keeps its untrimmed text
         * until the next bind.
         */
        override fun afterTextChanged(s: Editable?) {
            val answer = (item().item as UserAnswer)
            answer.explain = s.toString().trim()

        }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}


    }
}
