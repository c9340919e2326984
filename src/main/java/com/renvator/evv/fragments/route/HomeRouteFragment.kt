/*
 * Hosts the home tab's fragment stack with a HomeFragment root and opens a visit when a local
 * broadcast carrying a visit id arrives. The receiver is registered in onStart and removed in
 * onStop, so events are only acted on while the fragment is started. openVisit fetches the visit,
 * then picks the screen to push by comparing it with the visit held by VisitServiceViewModel.
 */
package com.renvator.evv.fragments.route

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.fragments.HomeFragment
import com.renvator.evv.fragments.PatientSignatureFragment
import com.renvator.evv.fragments.VisitDetailsFragment
import com.renvator.evv.fragments.VisitStartedFragment
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel

class HomeRouteFragment : BaseRouteFragment() {

    /**
     * Called by the base class only when its stack is empty, so this becomes the bottom entry.
     */
    override fun createRoot(): HomeFragment = HomeFragment()

    private fun openVisit(visitId: String) {
        val activity = requireActivity()

        begin {
            this@HomeRouteFragment.showProgress(
                this@HomeRouteFragment.getString(R.string.spinner_loading)
            )
            // Any exception from the fetch hides the spinner, shows the common error message in an
            // alert and yields null, which skips the navigation below.
            val visit = try {
                Cloud2.VisitRepository.getVisit(activity, visitId)
            } catch (ex: Exception) {
                this@HomeRouteFragment.hideProgress()
                val error = ErrorResult.makeCommonError(activity, ex)
                this@HomeRouteFragment.showMessage(error.message, activity.getString(R.string.alert_title_error))
                null
            }
            visit?.let {
                this@HomeRouteFragment.hideProgress()

                val visitServiceViewModel =
                    this@HomeRouteFragment.getViewModel(VisitServiceViewModel::class.java)

                // Matching ids mean this visit is the one the view model already tracks, so the
                // user resumes it: a non-null timeOut sends them to the signature page, otherwise
                // to the visit started screen.
                if (visitServiceViewModel.visit?.id == it.id) {
                    if (visitServiceViewModel.timeOut != null) {
                        // visit already timed out, continue at the signature page
                        this@HomeRouteFragment.push(PatientSignatureFragment())
                    } else {
                        // start at the visit started screen
                        this@HomeRouteFragment.push(VisitStartedFragment())
                    }
                } else {
                    // Any other visit opens at its details screen, built from the fetched visit.
                    this@HomeRouteFragment.push(VisitDetailsFragment.newInstance(it))
                }
            }
        }.end()
    }

    //=========================
    // AndroidX Overrides
    //=========================

    override fun onStart() {
        super.onStart()
        // register broadcast receivers
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.renvator.evv.v2.action.openVisitEvent")
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(this.broadcastReceiver, intentFilter)
    }

    override fun onStop() {
        super.onStop()

        // deregister broadcast receivers
        LocalBroadcastManager.getInstance(requireActivity())
            .unregisterReceiver(this.broadcastReceiver)
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.renvator.evv.v2.action.openVisitEvent" -> {
                    // A missing visitId extra yields null and the broadcast is ignored.
                    val visitId = intent.getStringExtra("visitId")
                    visitId?.let {
                        // open the visit
                        this@HomeRouteFragment.openVisit(it)
                    }
                }
            }
        }
    }
}
