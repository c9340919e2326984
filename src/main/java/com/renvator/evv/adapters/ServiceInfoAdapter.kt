/*
 * Presents services as expandable groups whose children are their tasks, so the user can tick
 * services and tasks for a new visit. The context must be assigned before the list asks for any
 * view, because both holders read it with a non-null assertion. Group and child rows are recycled
 * through the view tag, given their item and then bound. Clicks change the shared checked and
 * enabled flags on the models and call selectSection to enable or disable services that share a
 * procedure code. They then refresh the list and tell Listener whether getSelectedServices is
 * non-empty.
 */
package com.renvator.evv.adapters

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckedTextView

import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

import com.renvator.core.kotlin.inflate
import com.renvator.core.kotlin.presentation.TypedViewHolder
import com.renvator.core.kotlin.presentation.ViewHolder
import com.renvator.evv.R
import com.renvator.evv.models.CreateNewVisitParameter
import com.renvator.evv.models.ItemInSection
import com.renvator.evv.models.Section
import com.renvator.evv.models.ServiceInfo
import com.renvator.evv.models.TaskInfo

class ServiceInfoAdapter(
    private val listener: Listener,
) : BaseExpandableListAdapter() {

    /**
     * Setting the context also rebuilds the inflater from it, so the two stay in step; a null
     * context clears the inflater.
     */
    var context: Context? = null
        set(value) {
            field = value
            inflater = value?.let(LayoutInflater::from)
        }

    private var inflater: LayoutInflater? = null
    /**
     * Replacing this list does not notify the list view; the caller must call notifyDataSetChanged
     * afterwards.
     */
    var sections = listOf<Section>()

    private class SectionViewHolder(
        prototype: ServiceInfoAdapter,
        parent: ViewGroup,
        listener: Listener
    ) : TypedViewHolder<Section>(parent.inflate(R.layout.item_section_title)) {

        val textView = view.findViewById<CheckedTextView>(R.id.tvText)
        private val context = prototype.context!!
        private var groupPosition: Int = 0

        init {
            // Toggling a section copies its new state to every task, so a freshly checked service
            // starts with all tasks ticked. A service disabled by selectSection ignores the click.
            textView.setOnClickListener {
                val section = item()
                val service = section.entity as ServiceInfo
                if (!service.enabled) return@setOnClickListener
                section.checked = !section.checked
                section.items.forEach { item -> item.checked = section.checked }
                prototype.selectSection(section)

                listener.serviceSelected(prototype.getSelectedServices().isNotEmpty())
            }
        }

        override fun bind(position: Int) {
            groupPosition = position

            val section = item()
            val service = section.entity as ServiceInfo
            // The first line holds the procedure code and modifier name, followed by a newline.
            // The short description, set in bold, is appended after it, so it shows as a second
            // line.
            val text = String.format("%s %s\n", service.procedureCodeId, service.modifierContainer.name)
            val content: Spannable = SpannableString(text)
            val text2 = String.format("%s", service.shortDescription)
            val subContent: Spannable = SpannableString(text2)
            subContent.setSpan(StyleSpan(Typeface.BOLD), 0, subContent.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // The delegate is replaced on each bind, so the spoken click label (add or remove)
            // matches the section's checked state at bind time.
            ViewCompat.setAccessibilityDelegate(textView, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfoCompat
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    val customClick = AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                        AccessibilityNodeInfoCompat.ACTION_CLICK,
                        if (section.checked)
                            host.resources.getText(R.string.voiceover_remove_service_from_visit_label)
                        else
                            host.resources.getText(R.string.voiceover_add_service_to_visit_label)
                    )
                    info.addAction(customClick)
                }
            })
            textView.contentDescription =
                context.getString(R.string.text_service_code) + ": " + service.procedureCodeId + " " +
                        service.modifierContainer.name + ", " + service.shortDescription
            // Clearing the text before appending stops a recycled view from keeping the previous
            // row's text.
            textView.text = ""
            textView.append(content)
            textView.append(subContent)
            textView.isChecked = section.checked
            val textColor = if (service.enabled) R.color.text_color_dark_gray else R.color.secondaryTextColor
            textView.setTextColor(ContextCompat.getColor(context, textColor))
            textView.isEnabled = service.enabled
            val drawables: Array<Drawable> = textView.compoundDrawablesRelative
            // The relative drawables array is ordered start, top, end, bottom, so index 2 is the
            // end icon. An alpha of 128 out of 255 dims it to about half for disabled services.
            drawables[2].alpha = if (service.enabled) 255 else 128
        }
    }

    private class ItemViewHolder(
        parent: ViewGroup,
        prototype: ServiceInfoAdapter,
        listener: Listener
    ) : TypedViewHolder<ItemInSection>(
        parent.inflate(R.layout.item_iteminsection_title_checkbox)
    ) {

        private val textView = view.findViewById<CheckedTextView>(R.id.tvText)
        private val context = prototype.context!!

        init {
            textView.setOnClickListener {
                val item = item()
                // Tasks of a disabled service cannot be toggled. Checking a task whose service is
                // unchecked also checks the service and runs selectSection for it. Unchecking the
                // last task leaves the service checked.
                if (!(item.parent.entity as ServiceInfo).enabled) return@setOnClickListener
                item.checked = !item.checked
                if (item.checked && !item.parent.checked) {
                    item.parent.checked = true
                    prototype.selectSection(item.parent)
                }
                prototype.notifyDataSetChanged()

                listener.serviceSelected(prototype.getSelectedServices().isNotEmpty())
            }
        }

        override fun bind(position: Int) {
            val itemInSection = item()
            val task = itemInSection.item as TaskInfo
            ViewCompat.setAccessibilityDelegate(textView, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfoCompat
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    val customClick = AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                        AccessibilityNodeInfoCompat.ACTION_CLICK,
                        if (itemInSection.checked)
                            host.resources.getText(R.string.voiceover_remove_task_from_visit_label)
                        else
                            host.resources.getText(R.string.voiceover_add_task_to_visit_label)
                    )
                    info.addAction(customClick)
                }
            })
            textView.contentDescription =
                context.getString(R.string.voiceover_task_label) + ": " + task.name
            textView.text = task.name
            textView.isChecked = itemInSection.checked
            // Tasks are drawn in the secondary colour while their service is not checked.
            textView.setTextColor(
                ContextCompat.getColor(
                    context, if (itemInSection.parent.checked) R.color.textColor else R.color.secondaryTextColor
                )
            )
        }
    }

    /**
     * Only checked sections are included, each with just its checked tasks, in section order. A
     * checked service with no tasks ticked gives an empty task list, and no checked sections give
     * an empty result.
     */
    fun getSelectedServices(): List<CreateNewVisitParameter.ServiceParameter> {
        val list = mutableListOf<CreateNewVisitParameter.ServiceParameter>()
        for (section in sections) {
            if (section.checked) {
                list.add(
                    CreateNewVisitParameter.ServiceParameter(
                        section.entity as ServiceInfo,
                        section.items.mapNotNull {
                            if (it.checked) it.item as TaskInfo else null
                        }
                    )
                )
            }
        }
        return list
    }

    override fun getGroupCount(): Int = sections.size

    override fun getChildrenCount(groupPosition: Int): Int = sections[groupPosition].items.size

    override fun getGroup(groupPosition: Int): Any = sections[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Any =
        sections[groupPosition].items[childPosition]

    /**
     * Ids come from the hash code of the entity id rather than the position, which is consistent
     * with hasStableIds returning true.
     */
    override fun getGroupId(groupPosition: Int): Long =
        sections[groupPosition].entity.id.hashCode().toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return sections[groupPosition].items[childPosition].item.id.hashCode().toLong()
    }

    override fun hasStableIds(): Boolean = true

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // A new holder is stored in the view's tag so a recycled convertView can be bound again.
        // The item must be set before bind, because bind reads it through item().
        val viewHolder: ViewHolder = if (convertView == null) {
            val vh = SectionViewHolder(this, parent, listener)
            vh.view.tag = vh
            vh
        } else {
            convertView.tag as ViewHolder
        }
        viewHolder.item = sections[groupPosition]
        viewHolder.bind(groupPosition)
        return viewHolder.view
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val viewHolder: ViewHolder = if (convertView == null) {
            val vh = ItemViewHolder(parent, this, listener)
            vh.view.tag = vh
            vh
        } else {
            convertView.tag as ViewHolder
        }
        viewHolder.item = sections[groupPosition].items[childPosition]
        viewHolder.bind(childPosition)
        return viewHolder.view
    }

    /**
     * Child selection is off here; task toggling goes through the click listener on each row's
     * CheckedTextView.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = false

    /**
     * requestExpandGroup is called only from selectSection. serviceSelected is called after each
     * row click and reports whether any service is checked.
     */
    interface Listener {
        fun requestExpandGroup(expanded: Boolean, groupPos: Int)
        fun serviceSelected(isNotEmpty: Boolean)
    }

    // Among services sharing a procedure code, only the one with the selected modifier stays enabled
    fun selectSection(selectedSection: Section) {
        // The loop also visits the selected section itself. Example: A and B share code X with
        // modifiers M1 and M2, and C has code Y. Checking A keeps A enabled and asks to expand it,
        // disables B and asks to collapse it, and leaves C alone. Unchecking A re-enables A and B
        // and asks to collapse both.
        val selectService = selectedSection.entity as ServiceInfo
        sections.forEach {
            val otherService = it.entity as ServiceInfo
            if (selectService.procedureCodeId == otherService.procedureCodeId) {
                if (selectedSection.checked) {
                    otherService.enabled =
                        selectService.modifierContainer.name == otherService.modifierContainer.name
                    listener.requestExpandGroup(otherService.enabled, sections.indexOf(it))
                } else {
                    otherService.enabled = true
                    listener.requestExpandGroup(selectedSection.checked, sections.indexOf(it))
                }
            }
        }
        // This refresh redraws the enabled state and colours of every affected row.
        notifyDataSetChanged()
    }
}
