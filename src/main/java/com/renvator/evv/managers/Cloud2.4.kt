package com.renvator.evv.managers

import android.content.Context
import com.renvator.core.kotlin.net.HttpMethod
import com.renvator.core.kotlin.net.HttpStatusException
import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ServiceBuilder
import com.renvator.evv.models.ActivityEvent
import com.renvator.evv.models.CancelVisit
import com.renvator.evv.models.CompletedVisit
import com.renvator.evv.models.CreateNewVisitParameter
import com.renvator.evv.models.CreatedVisit
import com.renvator.evv.models.ListResult
import com.renvator.evv.models.PendingVisit
import com.renvator.evv.models.UpdateVisitParameter
import com.renvator.evv.models.ValidationMessage
import java.util.Date

// This excerpt holds the nested visit repository of Cloud2 and its calls to the
// visits service (update, verify, cancel, validate, create and list activities).
// Members used here but declared in other parts of the class:
//   fun with(context: Context, path: String, z: Boolean = ...): ServiceBuilder
//   private fun ServiceBuilder.applyRequiredActions(context: Context): NetworkBuilder
//   private suspend fun checkIfVisitsServiceIsDownWithException(context: Context, exception: Exception)
object Cloud2 {

    object VisitRepository {
        suspend fun updateVisit(
            context: Context,
            parameter: UpdateVisitParameter
        ) {
            try {
                // Check if in manual offline mode
                if (Settings.shared(context).isOfflineByUser) {
                    // Manual offline mode is reported as a 500, which callers see the same way as
                    // a real server failure. Because it is thrown inside the try block, it also
                    // passes through the service-down check below.
                    throw HttpStatusException("Internal Server Error", 500) as Throwable
                }

                // Unlike the other visit calls, this one goes through track rather than
                // applyRequiredActions, and it discards the response body.
                with(
                    context = context,
                    path = "visits/update"
                ).method(method = HttpMethod.POST)
                    .setParameter(parameter as Parameter)
                    .track(context)
                    .getResponseAsync()
            } catch (exception: Exception) {
                // Check if visits service is reachable
                checkIfVisitsServiceIsDownWithException(context, exception)
                // The check only inspects the error. Rethrowing means the caller still sees the
                // original failure.
                throw exception
            }
        }

        suspend fun verifyVisit(
            context: Context,
            parameter: PendingVisit
        ): CompletedVisit? {
            try {
                // Check if in manual offline mode
                if (Settings.shared(context).isOfflineByUser) {
                    // Like updateVisit, this refuses to send while the user has chosen offline
                    // mode.
                    throw HttpStatusException("Internal Server Error", 500) as Throwable
                }

                return with(
                    context = context,
                    path = "visits/complete"
                ).method(method = HttpMethod.POST)
                    .setParameter(parameter as Parameter)
                    .applyRequiredActions(context)
                    .getResponseAsync(parser = CompletedVisit.PARSER)
            } catch (exception: Exception) {
                // Check if visits service is reachable
                checkIfVisitsServiceIsDownWithException(context, exception)
                throw exception
            }
        }

        suspend fun cancelVisit(
            context: Context,
            parameter: CancelVisit
        ) {

            // There is no offline check and no catch here. Errors reach the caller directly and
            // never run the service-down check.
            with(
                context = context,
                path = "visits/cancel"
            )
                .method(method = HttpMethod.PATCH)
                .setParameter(parameter as Parameter)
                .applyRequiredActions(context)
                .getResponseAsync()
        }

        suspend fun validateNewVisit(
            context: Context,
            parameter: CreateNewVisitParameter
        ): ValidationMessage? {

            // There is no offline-mode check, so validation still goes to the network when the
            // user has chosen offline mode.
            try {
                return with(
                    context = context,
                    path = "visits/validate"
                )
                    .method(method = HttpMethod.POST)
                    .setParameter(parameter as Parameter)
                    .applyRequiredActions(context)
                    .getResponseAsync(parser = ValidationMessage.PARSER)
            } catch (exception: Exception) {
                // Check if visits service is reachable
                checkIfVisitsServiceIsDownWithException(context, exception)
                throw exception
            }

        }

        suspend fun validateVisitPA(
            context: Context,
            parameter: CreateNewVisitParameter,
            payerId: String
        ): ValidationMessage? {

            // This works like validateNewVisit, but the path is scoped to the given payer.
            try {
                return with(
                    context = context,
                    path = "payer/visits/${payerId}/validate"
                )
                    .method(method = HttpMethod.POST)
                    .setParameter(parameter as Parameter)
                    .applyRequiredActions(context)
                    .getResponseAsync(parser = ValidationMessage.PARSER)
            } catch (exception: Exception) {
                // Check if visits service is reachable
                checkIfVisitsServiceIsDownWithException(context, exception)
                throw exception
            }

        }

        suspend fun createNewVisit(
            context: Context,
            parameter: CreateNewVisitParameter
        ): CreatedVisit? {

            try {
                return with(
                    context = context,
                    path = "visits/create"
                )
                    .method(method = HttpMethod.POST)
                    .setParameter(parameter as Parameter)
                    .applyRequiredActions(context)
                    .getResponseAsync(parser = CreatedVisit.PARSER)
            } catch (exception: Exception) {
                // Check if visits service is reachable
                checkIfVisitsServiceIsDownWithException(context, exception)
                throw exception
            }
        }

        suspend fun getActivities(
            context: Context,
            page: Int = 0,
            sortByDesc: Boolean = false,
            fromDate: Date?,
            toDate: Date?
        ): List<ActivityEvent>? {
            // This needs a signed-in user. If there is none, the call throws before the try block,
            // so the service-down check is skipped.
            val id =
                AccountManager.shared(context).currentUser!!.id
            // The service expects the literal values "asc" or "desc".
            val sort = if (sortByDesc) "desc" else "asc"
            // Get 15 activity results per page
            // {page}&&size=15&&sort={asc|desc}
            val builder: ServiceBuilder =
                with(
                    context = context,
                    path = "users/user-activity/search?page=$page&&size=15&&sort=$sort"
                )
                    .params {
                        put("clientId", id)
                        // Null dates are passed through as they are, leaving that bound open to
                        // whatever the service does with null.
                        put("fromDate", fromDate)
                        put("toDate", toDate)
                    }
            // The full path is read after the query and params are set, and before the method is
            // chosen. Together with the user id it keys both the ETag and the cache, so a
            // different page, sort or date range gets a separate entry.
            val path = builder.fullPath
            try {
                // make sure to pass page (Encompassed within 'path')
                val serviceBuilder =
                    builder
                        .method(method = HttpMethod.POST)
                        .applyRequiredActions(context)
                        .enableETag(context, builder, id, path)
                val serviceR: ListResult<ActivityEvent> = serviceBuilder
                    .cache(context, id, path)
                    .getResponseAsync(parser = ActivityEvent.LIST_PARSER)
                // Only the items of this page are returned. Any paging data in the ListResult is
                // dropped.
                return serviceR.items
            } catch (exception: Exception) {
                // Check if visits service is reachable
                checkIfVisitsServiceIsDownWithException(context, exception)
                throw exception
            }
        }


    }
}
