package com.renvator.evv.managers

import android.content.Context
import com.renvator.core.kotlin.net.HttpMethod
import com.renvator.core.kotlin.net.datacontract.NetworkBuilder
import com.renvator.core.kotlin.net.datacontract.ServiceBuilder
import com.renvator.evv.models.ActivityEvent
import com.renvator.evv.models.CreatedActivity
import com.renvator.evv.models.NewActivityParameter
import com.renvator.evv.models.User

object Cloud2 {

    //<editor-fold desc="MODEL">
    /////////////////////////////////////
    //////////////// VISIT //////////////
    /////////////////////////////////////
    // Fetches, creates, updates and deletes visit activities and reads the reasons list.
    // Every failure is first reported to the visits service check, then rethrown.
    object VisitRepository {

        suspend fun getActivity(context: Context, activityId: String):ActivityEvent{
            try {
                // currentUser!! throws when no user is signed in; the catch below reports that to
                // the visits service check and rethrows it, just as it does for network errors.
                val user: User = AccountManager.shared(context).currentUser!!
                val serviceBuilder: ServiceBuilder =
                    with(context, "users/user-activity/" + activityId)
                // The cache entry is keyed by the user id and the full path, so each user's copy
                // of an activity is stored under its own key.
                return serviceBuilder.method(HttpMethod.GET).applyRequiredActions(context).cache(context, user.id, serviceBuilder.fullPath).getResponseAsync(ActivityEvent.PARSER)
            } catch (e: Exception) {
                checkIfVisitsServiceIsDownWithException(context, e)
                throw e
            }
        }

        suspend fun createNewActivity(context: Context, parameter: NewActivityParameter):CreatedActivity {
            return try {
                with(context, "users/user-activity").method(HttpMethod.POST).setParameter(parameter).applyRequiredActions(context).getResponseAsync(
                    CreatedActivity.PARSER)
            } catch (e: Exception) {
                checkIfVisitsServiceIsDownWithException(context, e)
                throw e
            }
        }

        suspend fun updateActivity(context: Context, parameter: NewActivityParameter, activityId: String):CreatedActivity{
            return try {
                with(context, "users/user-activity/" + activityId).method(HttpMethod.POST).setParameter(parameter).track(context).getResponseAsync(
                    CreatedActivity.PARSER)
            } catch (e: Exception) {
                checkIfVisitsServiceIsDownWithException(context, e)
                throw e
            }
        }

        suspend fun deleteActivity(context: Context, activityId: String){
            try {
                with(context, "users/user-activity/" + activityId).method(HttpMethod.DELETE).track(context).getResponseAsync()
            } catch (e: Exception) {
                checkIfVisitsServiceIsDownWithException(context, e)
                throw e
            }
        }

        suspend fun getActivitiesOfProvider(context: Context, sortByDesc: Boolean = false, providerId: String):List<ActivityEvent>{
            // sortByDesc defaults to false, giving "providers/provider-activity/search?sort=asc";
            // true gives "?sort=desc".
            val path: String = "providers/provider-activity/search?sort=" + (if (sortByDesc) "desc" else "asc")
            // This builder is made outside the try, so a failure here is rethrown without the
            // visits service check.
            val builder = with(context, path)
                .params { put("providerId", providerId) }
            return try {
                builder
                    .method(HttpMethod.POST)
                    .applyRequiredActions(context)
                    .getResponseAsync(ActivityEvent.LIST_IN_ACTIVITY_PARSER).items
            } catch (e: Exception) {
                checkIfVisitsServiceIsDownWithException(context, e)
                throw e
            }
        }

        /**
         * This returns a builder rather than a response. Its cache key is the fixed "global"
         * rather than a user id, so all users share one entry.
         */
        suspend fun createReasonsNetworkBuilder(context: Context): NetworkBuilder {
            return try {
                with(context, "visits/lists/unable-to-sign-reason").applyRequiredActions(context).cache(context, "global")
            } catch (e: java.lang.Exception) {
                checkIfVisitsServiceIsDownWithException(context, e)
                throw e
            }
        }

    }

    //</editor-fold>

}
