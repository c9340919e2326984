/*
 * Exposes display labels read by key from a JSON object; each getter reads the JSON on every
 * access rather than a stored value. Several recipient labels pass through apply, which swaps
 * built-in recipient, member and participant words for the custom term in recipientTerminology.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.JsonHelper
import java.util.Locale

data class Terminology(val jsonHelper: JsonHelper) {
    // Setters only keep the assigned value; the getters always read from the JSON.
    var provider: String? = null
        get() = jsonHelper.readNullableString("provider")

    var selectSignerHeaderText: String? = null
        get() = jsonHelper.readNullableString("select_signer_header_text")

    var caregiver: String? = null
        get() = jsonHelper.readNullableString("caregiver")

    /**
     * Its stored value overrides recipient and is the term apply substitutes into the
     * recipient_add, recipient_select_required, recipient_list_not_found and
     * recipient_delete_voiceover labels.
     */
    var recipientTerminology: String? = null
    var recipient: String? = null
        get() = recipientTerminology ?: jsonHelper.readNullableString("recipient")

    var caregiverSignature: String? = null
        get() = jsonHelper.readNullableString("caregiver_signature")

    var recipientSignatureFormat: String? = null
        get() = jsonHelper.readNullableString("recipient_signature_format")

    var recipientSelectSigner: String? = null
        get() = jsonHelper.readNullableString("recipient_select_signer")

    var recipientAdd: String? = null
        get() = jsonHelper.readNullableString("recipient_add")?.let { apply(recipientTerminology, it) }

    var recipientSelect: String? = null
        get() = jsonHelper.readNullableString("recipient_select")

    /**
     * Unlike the other getters, this falls back to an empty string when the key is missing, so it
     * never returns null.
     */
    var recipientSelectRequired: String? = null
        get() = jsonHelper.readNullableString("recipient_select_required")
            ?.let { apply(recipientTerminology, it) } ?: ""

    var recipientListNotFound: String? = null
        get() = jsonHelper.readNullableString("recipient_list_not_found")
            ?.let { apply(recipientTerminology, it) }

    var recipientDeleteVoiceover: String? = null
        get() = jsonHelper.readNullableString("recipient_delete_voiceover")
            ?.let { apply(recipientTerminology, it) }

    var priorAuthorizationSelect: String? = null
        get() = jsonHelper.readNullableString("prior_authorization_select")


    var priorAuthorizationListNotFound: String? = null
        get() = jsonHelper.readNullableString("prior_authorization_list_not_found")

    var priorAuthorizationAbbreviation: String? = null
        get() = jsonHelper.readNullableString("prior_authorization_abbreviation")

    companion object {
        // Replaces each known word in to with from in matching case; for from = "client", "Select
        // a RECIPIENT" becomes "Select a CLIENT" and "Add Member" becomes "Add Client".
        fun apply(from: String?, to: String): String {
            // With no custom term, the text comes back unchanged.
            if (from == null) return to
            val upper = from.uppercase()
            val lower = from.lowercase()
            // Only the first character is capitalized, using English rules, so "client" gives
            // "Client".
            val dash = from.replaceFirstChar {
                if (it.isLowerCase()) it.titlecase(Locale("en")) else it.toString()
            }
            // String.replace is case-sensitive, so each spelling maps only to its own form; each
            // replacement runs on the previous result.
            return to
                .replace("RECIPIENT", upper)
                .replace("DESTINATARIO", upper)
                .replace("BENEFICIARIO", upper)
                .replace("Recipient", dash)
                .replace("Destinatario", dash)
                .replace("Beneficiario", dash)
                .replace("recipient", lower)
                .replace("destinatario", lower)
                .replace("beneficiario", lower)
                .replace("MEMBER", upper)
                .replace("MIEMBRO", upper)
                .replace("Member", dash)
                .replace("Miembro", dash)
                .replace("member", lower)
                .replace("miembro", lower)
                .replace("PARTICIPANT", upper)
                .replace("PART\u00edCIPE", upper)
                .replace("Participant", dash)
                .replace("Partícipe", dash)
                .replace("participant", lower)
                .replace("partícipe", lower)
        }

        val PARSER: (JsonHelper) -> Terminology = ::Terminology
    }
}
