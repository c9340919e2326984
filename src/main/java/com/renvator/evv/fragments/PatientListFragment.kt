/*
 * Shows the recipient list through the base recycler fragment, with a search box and navigation
 * driven by PatientListViewModel. Typed text goes through a 750 ms debounce on the main thread
 * into the model's search, and the model's openAction pushes a PatientFragment for the chosen
 * item. While the fragment is started, a local broadcast with the refresh action reloads the
 * model's adapter. On each resume the activity title is rebuilt from the account's recipient
 * terminology.
 */
package com.renvator.evv.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renvator.core.kotlin.closeKeyboard
import com.renvator.evv.R
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.models.Terminology
import com.renvator.evv.utils.debounce
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.PatientListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class PatientListFragment: BaseRecyclerListFragment() {

    private lateinit var model: PatientListViewModel
    private lateinit var textSearch: TextView

    override val layoutId: Int
        get() = R.layout.fragment_patient_list

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The model has to be assigned here, before the text listener, the observers and the
        // adapter are set up, because searchRecipients and the broadcast receiver read it.
        model = this.getViewModel<PatientListViewModel>()

        textSearch = view.findViewById(R.id.textSearch)
        textSearch.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null text becomes an empty keyword, so clearing the box still runs a search
                // with "".
                val keyword = s?.toString() ?: ""
                onTextChange(keyword)
            }
            override fun afterTextChanged(s: Editable?) {  }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
        })

        observeViewModel(model)

        model.openAction.observe(viewLifecycleOwner, Observer {
            // Null emissions are skipped, so only a non-null value opens a PatientFragment.
            if (it != null) {
                push(PatientFragment.newInstance(it))
            }
        })

        loadAdapter(model.adapter)
    }

    // Runs the search only after typing has paused for 750 ms.
    private val onTextChange: (String) -> Unit = debounce(750, CoroutineScope(Dispatchers.Main), ::searchRecipients)

    private fun searchRecipients(keyword: String) {
        model.search(keyword)
    }

    private val broadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Intents with any other action are ignored; this receiver is only registered between
            // onStart and onStop.
            when (intent.action) {
                "com.renvator.evv.v2.action.refreshPatientsEvent" -> {
                    model.adapter.refresh()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        activity?.apply {
            // Without a recipient terminology the plain tab_title_1 string is the title; otherwise
            // Terminology.apply builds it from that string.
            val title = AccountManager.shared(requireContext()).recipientTerminology()
                    ?.let { Terminology.apply(it, this@PatientListFragment.getString(R.string.tab_title_1)) }
                    ?: this@PatientListFragment.getString(R.string.tab_title_1)
            this.title = title
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.search, menu)
    }

    override fun onStart() {
        super.onStart()

        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        val lbm = LocalBroadcastManager.getInstance(requireActivity())
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.renvator.evv.v2.action.refreshPatientsEvent")
        lbm.registerReceiver(broadcastReceiver, intentFilter)
    }

    override fun onStop() {
        // The keyboard is closed and the receiver removed before super.onStop, matching the
        // registration done in onStart.
        closeKeyboard(textSearch)

        LocalBroadcastManager.getInstance(requireActivity())
            .unregisterReceiver(broadcastReceiver)

        super.onStop()
    }

}
