package com.renvator.evv.managers

import android.content.Context
import com.renvator.core.kotlin.net.HttpMethod
import com.renvator.core.kotlin.net.HttpStatusException
import com.renvator.evv.Configuration
import com.renvator.evv.models.AddressLookUpResponse
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.NetworkServiceHealth
import com.renvator.evv.models.PlaceDetails
import com.renvator.evv.utils.TellusEnvironment

/**
 * Visits service calls. Every failure is checked against the health endpoint before it is
 * rethrown.
 */
object Cloud2 {

    /**
     * Visits repository: address suggestions, place details and visits service health checks.
     */
    object VisitRepository {

        /**
         * The session token goes in the query string and is also passed to getPlaceDetails.
         */
        suspend fun searchForSuggestions(
            context: Context,
            input: String,
            latitude: Double,
            longitude: Double,
            sessionToken: String
        ) = try {
            val networkBuilder =
                with(context,"recipients/places/autocomplete?sessionToken=$sessionToken")
                    .method(HttpMethod.POST)
                    .params { params ->
                        params.put("input", input)
                        params.put("latitude", latitude)
                        params.put("longitude", longitude)
                    }
            networkBuilder.applyRequiredActions(context)
                .getResponseAsync(AddressLookUpResponse.PARSER)
        } catch (exception: Exception) {
            // The health probe only runs for errors that ErrorResult classes as server errors. Its
            // result is discarded, and the original exception is always rethrown.
            checkIfVisitsServiceIsDownWithException(context,exception)
            throw exception
        }


        suspend fun getPlaceDetails(
            context: Context,
            placeId: String,
            sessionToken: String
        ): com.renvator.evv.models.PlaceDetails {
            // Only these place fields are requested. The list is sent as one fieldMask parameter.
            val fieldMask = listOf(
                "id",
                "name",
                "addressComponents",
                "adrFormatAddress",
                "location",
                "shortFormattedAddress")
            return try {
                    val networkBuilder =
                        with(context, "recipients/places/details?sessionToken=$sessionToken")
                            .method(HttpMethod.POST)
                            .params { params ->
                                params.put("placeId", placeId)
                                params.put("fieldMask", fieldMask)
                            }
                    networkBuilder.applyRequiredActions(context)
                        .getResponseAsync(PlaceDetails.PARSER)
                } catch (exception: Exception) {
                    checkIfVisitsServiceIsDownWithException(context, exception)
                    throw exception
                }
        }

        private suspend fun checkNetworkServiceHealth(context: Context): NetworkServiceHealth {
            // The DOWN environment throws a 500 without any network call, so callers go through
            // the same error handling as for a real server failure.
            if (Configuration.currentEnvironment == TellusEnvironment.DOWN) {
                throw HttpStatusException("Internal Server Error",500)
            } else {
                return with(context, "visits/health?uiType=Caregiver").applyRequiredActions(context)
                    .getResponseAsync(NetworkServiceHealth.PARSER)
            }
        }

        /**
         * Same request as checkNetworkServiceHealth, but applyRequiredActions is not applied to
         * the builder.
         */
        private suspend fun checkNetworkServiceHealthException(context: Context): NetworkServiceHealth {
            if (Configuration.currentEnvironment == TellusEnvironment.DOWN) {
                throw HttpStatusException("Internal Server Error",500)
            } else {
                return with(context, "visits/health?uiType=Caregiver")
                    .getResponseAsync(NetworkServiceHealth.PARSER)
            }
        }

        private suspend fun checkIfVisitsServiceIsDownWithException(
            context: Context,
            exception: Exception
        ) {
            val errorResult = ErrorResult.makeCommonError(context,exception)
            if (errorResult.isServerError()) {
                checkIfVisitsServiceDown(context)
            }
        }

        /**
         * Returns true when the health endpoint reports any status other than UP, or fails with a
         * server error. Any other failure, such as a client or parse error, returns false.
         */
        suspend fun checkIfVisitsServiceDown(context: Context): Boolean {
            return try {
                val response = checkNetworkServiceHealth(context)
                response.serviceStatus != NetworkServiceHealth.NetworkServiceStatus.UP
            } catch (exception: Exception) {
                val errorResult = ErrorResult.makeCommonError(context,exception)
                errorResult.isServerError()
            }
        }

        suspend fun checkIfVisitsServiceDownException(context: Context): Boolean {
            return try {
                val response = checkNetworkServiceHealthException(context)
                response.serviceStatus != NetworkServiceHealth.NetworkServiceStatus.UP
            } catch (exception: Exception) {
                val errorResult = ErrorResult.makeCommonError(context,exception)
                errorResult.isServerError()
            }
        }

    }
}
