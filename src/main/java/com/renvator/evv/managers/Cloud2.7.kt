package com.renvator.evv.managers

import android.content.Context
import android.util.Log
import com.renvator.core.kotlin.net.Credentials
import com.renvator.core.kotlin.net.HttpMultiFileUploadClient
import com.renvator.core.kotlin.net.HttpUploadClient
import com.renvator.core.kotlin.net.datacontract.createObject
import com.renvator.evv.models.UploadedFile
import java.util.logging.ConsoleHandler
import java.util.logging.Level
import java.util.logging.LogManager

object Cloud2 {

    var maintenanceService: Boolean = false

    /**
     * Both must be set before any path is built, or access throws.
     */
    lateinit var BASE_URL: String
    lateinit var url: String

    object Auth: MixedContentFileManager() {
        private fun getPath(): String {
            return "${BASE_URL}${url}auth/"
        }

        suspend fun getAccessLevels(
            context: Context,
            credentials: Credentials
        ): Array<String>? {
            val path = "${getPath()}accessLevels"
            val obj = GetNetworkRequest<String?>(path).authorize(credentials).recognizeMixedResponse()
            // Any response that is not an array gives null.
            return obj as? Array<String>
        }
    }

    object VisitRepository {
        suspend fun uploadCaregiverSignature(
            context: Context, bytes: ByteArray, visitId: String, credentials: Credentials,
        ): UploadedFile{
            val path = "${getPath()}visits/caregiver-signature?visitId=${visitId}"

            val client = HttpUploadClient(bytes, visitId, path).authorize(credentials)
            // A result that is not a String throws here, before the try, so it skips the
            // service-down check.
            val jString = startWithReauthorize(client, context) as String

            try {
                val obj = createObject(UploadedFile.PARSER, jString)

                return obj
            } catch (e: Exception){
                // The error is still rethrown after the check, so callers see the parse failure.
                checkIfVisitsServiceIsDownWithException(context,e)
                throw e
            }
        }

        suspend fun uploadMultipleParticipantSignatures (
            context: Context, imageListBytes: List<ByteArray?>, visitId: String, credentials: Credentials,
            recipientsId: List<String>, signersList: List<String>, unableToSignReasons: List<String>,
            timeStamps: List<String>
        ) {
            // Send all java.util.logging output to the console
            val handler = ConsoleHandler()
            handler.level = Level.ALL
            val logger = LogManager.getLogManager().getLogger("")
            logger.addHandler(handler)
            logger.level = Level.ALL

            val path = "${getPath()}visits/participants-signatures?visitId=${visitId}"

            val client = HttpMultiFileUploadClient()
            client.setupConnection(path)
            client.authorize(credentials)
            client.addToken()
            // recipientsId sets the count, so imageListBytes, signersList, unableToSignReasons and
            // timeStamps must be at least as long or indexing throws. An empty recipientsId sends
            // the request with no parts.
            for (person in 0..recipientsId.size - 1) {
                // A null image gets an empty file name; otherwise the name is
                // visitId_recipientId.png.
                val imageBytesName = if (imageListBytes[person] != null ) "${visitId}_${recipientsId[person]}.png" else ""
                client.addFilePart("signatures", imageListBytes[person], imageBytesName)
                client.addFormField("recipientIds", recipientsId[person])
                client.addFormField("signers", signersList[person])
                if (timeStamps[person] == "") {
                    // Every person gets exactly one value in each form field, so the entries stay
                    // aligned by index. An empty timestamp or reason is sent as a single space.
                    client.addFormField("signatureCaptureDatetimes", " ")
                } else {
                    client.addFormField("signatureCaptureDatetimes", timeStamps[person])
                }
                if (unableToSignReasons[person] == "") {
                    client.addFormField("unableToSignReasons", " ")
                } else {
                    client.addFormField("unableToSignReasons", unableToSignReasons[person])
                }

            }

            val jUploadedResponse = startWithReauthorize(client, context)
            Log.d("RESPONSE SIGNATURES",jUploadedResponse.toString())
        }
    }
}
