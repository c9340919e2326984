package com.renvator.evv.managers

import android.content.Context
import com.renvator.core.kotlin.net.datacontract.NetworkBuilder
import com.renvator.evv.models.Signer
import com.renvator.evv.models.VisitStatus
import com.renvator.evv.models.typecode.Reason

object Cloud2 {

    // Builds network requests for signers, unable-to-sign reasons and visit status.
    object VisitRepository {

            suspend fun createSignersUserNetworkBuilder(context: Context, userId: String): NetworkBuilder {
                return try {
                    // Only page 0 with up to 998 signers is requested, sorted by displayText
                    // ascending, so signers beyond that count are not returned.
                    with(
                        context,
                        "payer/ALL/signer/search-by-user/$userId?page=0&size=998&sort=displayText,asc"
                    )
                        .applyRequiredActions(context)
                        .cache(context, "global")
                } catch (e: Exception) {
                    // The exception is passed to checkIfVisitsServiceIsDownWithException and then
                    // rethrown, so the caller still gets the failure. Every method here follows
                    // this pattern.
                    checkIfVisitsServiceIsDownWithException(context, e)
                    throw e
                }
            }

            /**
             * Obtiene la lista de reasons
             * */
            suspend fun getUnableToSignReasons(
                context: Context,
                reasonNetworkBuilder: NetworkBuilder? = null
            ): List<Reason> {
                val builder = reasonNetworkBuilder ?: createReasonsNetworkBuilder(context)
                return try {
                    builder.getListResponseAsync(Reason.PARSER)
                } catch (e: Exception) {
                    checkIfVisitsServiceIsDownWithException(context, e)
                    throw e
                }
            }

            /**
             * Builds the same request as createSignersUserNetworkBuilder: same path, paging and
             * "global" cache name.
             */
            suspend fun createSignersForUser(context: Context, userId: String): NetworkBuilder {
                return try {
                    with(
                        context,
                        "payer/ALL/signer/search-by-user/$userId?page=0&size=998&sort=displayText,asc"
                    )
                        .applyRequiredActions(context)
                        .cache(context, "global")
                } catch (e: Exception) {
                    checkIfVisitsServiceIsDownWithException(context, e)
                    throw e
                }
            }

            suspend fun createSignersForRecipientNetworkBuilder(context: Context): NetworkBuilder {
                return try {
                    with(context, "visits/lists/signer")
                        .applyRequiredActions(context)
                        .cache(context, "global")
                } catch (e: Exception) {
                    checkIfVisitsServiceIsDownWithException(context, e)
                    throw e
                }
            }

            suspend fun signersBKP(
                context: Context,
                signersNetworkBuilder: NetworkBuilder? = null
            ): List<Signer> {
                // The default builder is created outside this try, but
                // createSignersForRecipientNetworkBuilder runs the same check on its own failures
                // before rethrowing.
                val builder = signersNetworkBuilder ?: createSignersForRecipientNetworkBuilder(context)
                return try {
                    builder.getListResponseAsync(Signer.PARSER)
                } catch (e: Exception) {
                    checkIfVisitsServiceIsDownWithException(context, e)
                    throw e
                }
            }

            suspend fun signers(
                context: Context,
                userId: String,
                signersNetworkBuilder: NetworkBuilder? = null
            ): List<Signer> {
                val builder = signersNetworkBuilder ?: createSignersForUser(context, userId)
                return try {
                    // Signers from the per-user search are read with PARSER_SIGNERS. The recipient
                    // list in signersBKP uses PARSER.
                    builder.getListResponseAsync(Signer.PARSER_SIGNERS)
                } catch (e: Exception) {
                    checkIfVisitsServiceIsDownWithException(context, e)
                    throw e
                }
            }

            suspend fun visitStatus(context: Context): List<VisitStatus> {
                // Building the request and running it share one try, so a failure in either step
                // goes through the same check.
                return try {
                    with(context, "visits/lists/visit-status")
                        .applyRequiredActions(context)
                        .cache(context, "global")
                        .getListResponseAsync(VisitStatus.PARSER)
                } catch (e: Exception) {
                    checkIfVisitsServiceIsDownWithException(context, e)
                    throw e
                }
            }
        }
}
