/*
 * Checks the visit rules against a stub server that is started once per class, signing in before
 * each test. The start tests build a VisitDetailsViewModel for v-2 shifted in time, may feed it a
 * simulated GPS fix, call startCarePlan and wait for the resulting dialog or screen event. They
 * then confirm that the linked VisitServiceViewModel never received a visit. The service,
 * signature and conflict tests work on a VisitServiceViewModel started half an hour in the past.
 * The remaining tests cover status text, care plan equality and calendar syncing.
 */
package com.renvator.evv.viewmodels

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import com.renvator.evv.R
import com.renvator.evv.TestHost
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.ServiceDuration
import com.renvator.evv.models.Signer
import com.renvator.evv.models.VisitStatus
import com.renvator.evv.models.typecode.Reason
import com.renvator.evv.utils.isConflictWith
import com.renvator.evv.viewmodels.ViewModelTestSupport.context
import com.renvator.evv.viewmodels.ViewModelTestSupport.count
import com.renvator.evv.viewmodels.ViewModelTestSupport.visit
import com.renvator.evv.viewmodels.ViewModelTestSupport.waitFor
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

/**
 * The rules a visit's start, end and sign-off rest on, with the seed's caregiver signed in and
 * visit v-2 (payer-1: 30 min early and 15 min late tolerance, radius 0.5 mile, late reasons split at
 * 180 minutes) moved in time as each case needs.
 */
@RunWith(RobolectricTestRunner::class)
class VisitRulesTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = TestHost.startServer()
        @AfterClass @JvmStatic fun stopServer() = TestHost.stopServer()
        /**
         * Milliseconds in a minute, used to shift schedule times.
         */
        const val MINUTE = 60_000L
    }

    @Before
    fun signIn() {
        ViewModelTestSupport.useStubServer()
        ViewModelTestSupport.signIn()
    }

    /** The details screen of v-2 scheduled [minutesFromNow] from now, with its first service. */
    private fun starting(minutesFromNow: Long): Pair<VisitDetailsViewModel, SavedCarePlan> {
        // For example, minutesFromNow = -200 puts the scheduled start 200 minutes ago and the end
        // 80 minutes ago, since the end is two hours after the start.
        val start = System.currentTimeMillis() + minutesFromNow * MINUTE
        val visit = visit("v-2").copy(scheduledStartTime = Date(start), scheduledEndTime = Date(start + 120 * MINUTE))
        val model = VisitDetailsViewModel()
        // The start tests read this service model afterwards; its visit staying null shows that
        // the visit was never started.
        model.visitServiceViewModel = VisitServiceViewModel()
        model.visit.value = visit
        // Converts the visit's services into saved care plans and returns the first one together
        // with the model.
        return model to model.convertCarePlanToSavedCaredPlan(visit.services)[0]
    }

    /** Lets the app read the device location and returns a step that reports it at the start address moved north by [degrees]. */
    private fun deviceNorthOfStartAddress(model: VisitDetailsViewModel, degrees: Double): () -> Unit {
        // The permission and an enabled GPS provider let the location request go through. The fix
        // itself is sent only when the returned step runs, so the caller decides when it arrives.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Throws if v-2 in the seed has no start coordinate.
        val address = model.visit.value!!.startAddress!!.coordinate!!
        return {
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = address.latitude + degrees
                longitude = address.longitude
                time = System.currentTimeMillis()
            })
        }
    }

    private fun startedService(): VisitServiceViewModel {
        val services = VisitServiceViewModel()
        services.startVisit(visit("v-2"), Date(System.currentTimeMillis() - 30 * MINUTE), null, context)
        return services
    }

    @Test
    fun startingMoreThan180MinutesLateAsksForAReasonOfThatSublist() {
        // payer-1's only code for over 180 minutes is written "> 180"; the codes for up to 180 do not apply
        val (model, carePlan) = starting(-200)
        val late = count(model.openVisitLateAction)
        model.startCarePlan(context, carePlan)
        waitFor("the late-reason screen") { late() == 1 }
        assertNull(model.visitServiceViewModel.visit)
    }

    @Test
    fun startingEarlierThanTheToleranceAsksFirst() {
        // 45 minutes ahead is 15 minutes past payer-1's 30-minute early tolerance, so the message
        // is formatted with 30.
        val (model, carePlan) = starting(45)
        // Zero degrees puts the device exactly at the start address, so the radius check is not
        // what stops the start.
        val location = deviceNorthOfStartAddress(model, 0.0)
        model.startCarePlan(context, carePlan)
        // The location step is handed to waitFor, so the fix is reported inside the wait rather
        // than before startCarePlan runs.
        waitFor("the early-start dialog", step = location) { model.showStartVisitEarlyOrLateDialog.value != null }
        assertEquals(context.getString(R.string.message_visit_start_early_format, 30), model.showStartVisitEarlyOrLateDialog.value!!.message)
        assertNull(model.visitServiceViewModel.visit)
    }

    @Test
    fun startingOutsideTheAllowedRadiusStops() {
        // the app measures in miles (Utils.distance): 0.03 degrees of latitude is about 2, past payer-1's 0.5
        val (model, carePlan) = starting(0)
        // starting(0) puts the visit on schedule, so only the distance is outside the allowed
        // range.
        val location = deviceNorthOfStartAddress(model, 0.03)
        model.startCarePlan(context, carePlan)
        waitFor("the out-of-radius dialog", step = location) { model.showStartVisitOutOfAllowedRadiusDialog.value != null }
        // The dialog state holds the very care plan object that was passed in.
        assertSame(carePlan, model.showStartVisitOutOfAllowedRadiusDialog.value)
        assertNull(model.visitServiceViewModel.visit)
    }

    @Test
    fun endingNeedsAChosenServiceWithAMinuteAndMarkedTasks() {
        val services = startedService()
        // every service starts chosen, none with time yet
        assertTrue(services.servicesHaveMissingTime())
        // Sixty seconds on every service clears the missing-time state, and 59 on the first brings
        // it back, so one full minute per chosen service is the threshold.
        services.services.indices.forEach { services.setServiceDuration(context, it, ServiceDuration.fromTimeInSeconds(60.0)) }
        assertFalse(services.servicesHaveMissingTime())
        services.setServiceDuration(context, 0, ServiceDuration.fromTimeInSeconds(59.0))
        assertTrue(services.servicesHaveMissingTime())
        // With every service unchecked there is no chosen service at all, and that also counts as
        // missing.
        services.services.forEach { services.setServiceCodeChecked(false, it.id, context) }
        assertTrue(services.servicesHaveMissingTime())

        // marking a task, even as not completed, addresses it; any other status chooses its service again
        val service = services.services[0]
        services.setTaskStatus("NOT COMPLETED", service.id, service.tasks[0].id, context)
        // The task is marked dirty, yet its service stays unchosen because the status was NOT
        // COMPLETED.
        assertTrue(services.services[0].tasks[0].isDirty)
        assertFalse(services.services[0].done)
        services.setTaskStatus("REFUSED", service.id, service.tasks[1].id, context)
        assertTrue(services.services[0].done)
    }

    @Test
    fun uncheckingTheLastServiceKeepsItsWholeDuration() {
        val services = startedService()
        val last = services.services.lastIndex
        // 1830 seconds is 30 minutes 30 seconds; after unchecking, the assertion expects the same
        // 1830.0 with zero tolerance.
        services.setServiceDuration(context, last, ServiceDuration.fromTimeInSeconds(1830.0))
        services.setServiceCodeChecked(false, services.services[last].id, context)
        assertEquals(1830.0, services.services[last].durationInSeconds!!, 0.0)
    }

    @Test
    fun signOffNeedsTheSignatureOrReasonEachSignerCallsFor() {
        val services = startedService()
        val signature = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        val reason = Reason("R1", "Asleep")
        // Replaces the single signer, reason and signature on each call, then reruns the check and
        // reads its flag.
        fun valid(signer: String, reason: Reason, signature: Bitmap?): Boolean {
            services.clearSigners(); services.addSigner(Signer(signer, signer))
            services.clearReasons(); services.addReasonSelected(reason)
            services.clearSignatures(); services.addSignature(signature)
            services.verifySignaturesNotEmptyWithoutReason()
            return services.allSignaturesValidated.value
        }
        // The rules traced below: NO_SIGNATURE_GATHERED passes only with a reason, STAMP only
        // without one, and RECIPIENT only with a signature.
        assertFalse(valid("NO_SIGNATURE_GATHERED", Reason.EMPTY_REASON, null))
        assertTrue(valid("NO_SIGNATURE_GATHERED", reason, null))
        assertFalse(valid("STAMP", reason, null))
        assertTrue(valid("STAMP", Reason.EMPTY_REASON, null))
        assertFalse(valid("RECIPIENT", Reason.EMPTY_REASON, null))
        assertTrue(valid("RECIPIENT", Reason.EMPTY_REASON, signature))

        // the caregiver's signature (request code 2) goes with the sign-off, and clearing it takes it out
        services.saveSignaturesTimeStamps(listOf(null), context)
        services.saveSignature(2, signature, context)
        assertNotNull(services.toVerifyParameter(context).tag.caregiverSignature)
        services.saveSignature(2, null, context)
        assertNull(services.toVerifyParameter(context).tag.caregiverSignature)
    }

    @Test
    fun aVisitConflictsWhenTheServerChangedItAfterTheLocalCopy() {
        val services = startedService()
        val local = services.visit!!.updatedTimestamp!!.time
        // A server timestamp 5 seconds newer than the local one is a conflict; the same timestamp
        // is not.
        assertTrue(services.isConflictWith(services.visit!!.copy(updatedTimestamp = Date(local + 5000))))
        assertFalse(services.isConflictWith(services.visit!!.copy(updatedTimestamp = Date(local))))
    }

    @Test
    fun aVisitInProgressIsLateOnlyWhenItStartedAfterTheGrace() {
        val start = System.currentTimeMillis() - 60 * MINUTE
        val onTime = visit("v-2").copy(status = VisitStatus.IN_PROGRESS, scheduledStartTime = Date(start),
            scheduledEndTime = Date(start + 120 * MINUTE), startTime = Date(start))
        assertEquals(context.getString(R.string.visit_status_inprogress), onTime.visitStatus.format(context, onTime, false))
        // This visit starts 20 minutes after the scheduled start, later than payer-1's 15-minute
        // late tolerance, so the late in-progress text is expected; starting exactly on time keeps
        // the plain text.
        val late = onTime.copy(startTime = Date(start + 20 * MINUTE))
        assertEquals(context.getString(R.string.visit_status_inprogress_late), late.visitStatus.format(context, late, false))
    }

    @Test
    fun equalCarePlansHashAlike() {
        // startedTime is pinned to zero, so the two copies differ only in fields that equality
        // ignores.
        val plan = starting(0).second.copy(startedTime = Date(0))
        val other = plan.copy(name = "Other", tasks = listOf(), startedTime = Date(2000), savedCarePlanNotes = mutableListOf())
        assertEquals(plan, other)
        // The two equal plans share one set slot, which shows that hashCode follows the same
        // fields as equals.
        assertEquals(1, hashSetOf(plan, other).size)
    }

    @Test
    fun syncingARemoteVisitFindsItsDayInTheCalendar() {
        val visits = VisitsViewModel()
        val local = visit("v-2")
        val model = VisitsViewModel.VisitInfoModel(local, local.scheduledStartTime)
        // the calendar is keyed by each day's first full date, not by midnight
        @Suppress("UNCHECKED_CAST")
        val calendar = VisitsViewModel::class.java.getDeclaredField("_mapOfVisitsPerDate")
            .apply { isAccessible = true }.get(visits) as MutableStateFlow<Map<Date, List<VisitsViewModel.VisitInfoModel>>>
        calendar.value = mapOf(local.scheduledStartTime to listOf(model))
        val remote = local.copy(startTime = local.scheduledStartTime)
        // The remote copy replaces the model's visit by identity, which assertSame checks.
        visits.syncRemoteVisit(remote)
        assertSame(remote, model.visit)
        // a day whose list lacks the visit is left as it is
        val other = VisitsViewModel.VisitInfoModel(visit("v-3"), local.scheduledStartTime)
        calendar.value = mapOf(local.scheduledStartTime to listOf(other))
        visits.syncRemoteVisit(remote)
        assertEquals("v-3", other.visit!!.id)
    }
}
