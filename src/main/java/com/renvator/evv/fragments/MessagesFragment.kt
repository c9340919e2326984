/*
 * Runs the messages list on a MessageAdapter that holds the filter, the loaded rows, the row
 * selection and delete mode. The fragment connects the filter spinner, the select-all checkbox and
 * the delete button to that adapter, and answers the adapter's Listener callbacks. Delete mode
 * hangs on setupNavigationIcon, which both enables the back callback and shows the toolbar back
 * icon. Deleting goes through a confirmation dialog, a server call inside begin, a reset of the
 * adapter's delete state and a reload. A local broadcast received between onStart and onStop also
 * reloads the list.
 */
package com.renvator.evv.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import androidx.activity.OnBackPressedCallback
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.activities.DashboardActivity
import com.renvator.evv.adapters.ArrayAdapter
import com.renvator.evv.adapters.MessageAdapter
import com.renvator.evv.databinding.FragmentMessagesBinding
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.MessageFilter
import com.renvator.evv.models.UserMessage
import com.renvator.evv.utils.MessageBox

/**
 * The messages tab: the inbox filtered by unread, read or all messages. A long press starts
 * delete mode, where rows are selected (or all at once) and deleted together; back or the toolbar
 * back button leaves delete mode.
 */
class MessagesFragment : BaseRecyclerListFragment(), MessageAdapter.Listener {

    private lateinit var binding: FragmentMessagesBinding
    private lateinit var adapter: MessageAdapter

    /**
     * Spinner positions index this list, so its order is the order shown, and the lookups in
     * onViewCreated depend on it.
     */
    private val filters = listOf(MessageFilter.UNREAD, MessageFilter.READ, MessageFilter.ALL_MESSAGES)

    /** Enabled only in delete mode, where back leaves delete mode instead of the tab. */
    private val leaveDeleteModeOnBack = object : OnBackPressedCallback(false) {
        // Within this file only setupNavigationIcon changes isEnabled, and onHideDeleteAnimation
        // calls it with false, so leaving delete mode turns this callback off again.
        override fun handleOnBackPressed() {
            adapter.hideDeleteAnimation()
        }
    }

    /**
     * Select-all changes every row at once, so all rows are redrawn to make their checkboxes
     * follow.
     */
    private val onCheckAll = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        if (isChecked) adapter.markAllSelectedStatus() else adapter.clearSelectedStatus()
        adapter.notifyDataSetChanged()
    }

    override val layoutId: Int
        get() = R.layout.fragment_messages

    override fun getTitle(context: Context): String {
        return context.getString(R.string.title_messages)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The route keeps this instance while a message is open, so the list and its filter
        // survive the trip to the details screen.
        adapter = MessageAdapter(this)
    }

    override fun onInflatedView(view: View) {
        binding = FragmentMessagesBinding.bind(view)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each filter is shown through MessageFilter::format. The padded layout is used for the
        // closed spinner and the single-choice layout for the open list.
        val filterAdapter = ArrayAdapter(requireContext(), filters,
            R.layout.simple_spinner_item_with_padding, formatter = MessageFilter::format)
        filterAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice)
        binding.spinnerFilter.adapter = filterAdapter
        // The adapter's current filter is restored, so after coming back from a message the
        // spinner shows the filter in use rather than the first entry.
        binding.spinnerFilter.setSelection(filters.indexOf(adapter.filter))
        binding.spinnerFilter.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner reports its first selection too; the list reloads only on a change.
                if (filters[position] != adapter.filter) {
                    adapter.resetWithNewFilter(filters[position])
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // The listener is kept in onCheckAll so it can be detached and attached again whenever the
        // checkbox is set from code.
        binding.checkboxAll.setOnCheckedChangeListener(onCheckAll)
        binding.buttonDelete.setOnClickListener { confirmDeleteSelected() }

        // Tied to the view's lifecycle, the callback goes away with the view and is added again on
        // the next onViewCreated, so it is never registered twice.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, leaveDeleteModeOnBack)

        // Back from a message: it may have been read or deleted there, so the list is reloaded.
        val returning = !adapter.empty
        // A non-empty adapter here means this instance outlived its previous view; only that case
        // gets the extra refresh.
        loadAdapter(adapter)
        if (returning) adapter.refresh()
    }

    override fun onStart() {
        super.onStart()
        // Registered only while the screen is started, so broadcasts sent while it is stopped do
        // not reach it.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            broadcastReceiver, IntentFilter("com.renvator.evv.v2.action.refreshMessagesEvent"))
    }

    override fun onStop() {
        // The same receiver object is unregistered as was registered in onStart, which
        // unregistering requires.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)
        super.onStop()
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The action must match the string in the IntentFilter registered in onStart; any
            // other action is ignored.
            when (intent.action) {
                "com.renvator.evv.v2.action.refreshMessagesEvent" -> adapter.refresh()
            }
        }
    }

    private fun confirmDeleteSelected() {
        // The ids taken here are the ones passed to the dialog's positive action. With nothing
        // selected, no dialog is shown.
        val ids = adapter.getSelectedItemIds()
        if (ids.isEmpty()) return
        showDialogWithOptions(
            R.string.alert_delete_message_confirmation,
            R.string.title_delete_current_message,
            R.string.action_delete,
            R.string.action_cancel,
            actionPositive = { deleteMessages(ids) }
        )
    }

    private fun deleteMessages(ids: List<String>) {
        val activity = requireActivity()
        // Progress is hidden on both the success and the failure path before anything else
        // happens.
        begin {
            showProgress(activity.getString(R.string.spinner_deleting))
            try {
                Cloud2.deleteMessages(activity, ids)
                hideProgress()
                // The adapter's delete state is reset before the rows are reloaded.
                adapter.resetDeleteAnimation()
                adapter.refresh()
            } catch (e: Exception) {
                hideProgress()
                // Any exception becomes a common user message. The adapter's delete state is not
                // reset on this path, so the selection stays and the delete can be tried again.
                MessageBox.showError(activity, ErrorResult.makeCommonError(activity, e).message)
            }
        }.end()
    }

    //region MessageAdapter.Listener

    override fun onViewMessageDetails(item: UserMessage) {
        push(MessageDetailsFragment.newInstance(item))
    }

    override fun onMessageCheckedChange(isChecked: Boolean) {
        // Keeps "select all" in step with the rows without running its own listener.
        binding.checkboxAll.setOnCheckedChangeListener(null)
        // The box is ticked only when every row is selected. Unticking one row therefore clears
        // the box without clearing the other rows, because onCheckAll is detached meanwhile.
        binding.checkboxAll.isChecked = adapter.areAllMessagesSelected()
        binding.checkboxAll.setOnCheckedChangeListener(onCheckAll)
    }

    override fun getVisibleItemsOnScreen(): Int {
        // childCount counts the row views currently attached to the list, not the number of loaded
        // messages.
        return listView.childCount
    }

    override fun setupNavigationIcon(show: Boolean) {
        // The back callback is enabled exactly while the toolbar back icon is shown. Outside
        // DashboardActivity, only the callback changes.
        leaveDeleteModeOnBack.isEnabled = show
        val dashboard = activity as? DashboardActivity ?: return
        if (show) {
            dashboard.toolbar?.setNavigationIcon(R.drawable.ic_keyboard_backspace)
        } else {
            dashboard.toolbar?.navigationIcon = null
        }
        dashboard.syncToolbarState()
    }

    override fun onShowDeleteAnimation(from: Float, to: Float, duration: Long) {
        // Delete mode may open with rows already selected, so select-all is synced here with the
        // listener detached, as in onMessageCheckedChange.
        binding.checkboxAll.setOnCheckedChangeListener(null)
        binding.checkboxAll.isChecked = adapter.areAllMessagesSelected()
        binding.checkboxAll.setOnCheckedChangeListener(onCheckAll)
        // The panel fades in from fully transparent over duration; from and to are not used here.
        binding.layoutDelete.alpha = 0f
        binding.layoutDelete.visibility = View.VISIBLE
        binding.layoutDelete.animate().alpha(1f).setDuration(duration).start()
    }

    override fun onHideDeleteAnimation(from: Float, to: Float, duration: Long) {
        // Called with the view gone too (a filter change before the view exists).
        if (view == null) return
        setupNavigationIcon(false)
        // The panel becomes GONE only when the fade ends. Setting it at once would cut the fade
        // short.
        binding.layoutDelete.animate().alpha(0f).setDuration(duration)
            .withEndAction { binding.layoutDelete.visibility = View.GONE }.start()
        binding.checkboxAll.setOnCheckedChangeListener(null)
        // The box is cleared without firing onCheckAll, which would otherwise clear the selection
        // and redraw every row.
        binding.checkboxAll.isChecked = false
        binding.checkboxAll.setOnCheckedChangeListener(onCheckAll)
    }

    //endregion
}
