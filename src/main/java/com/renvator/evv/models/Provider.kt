/*
 * Holds one provider's identity, feature flags, roles and care record. Two parser lambdas build it
 * from server JSON: one for an entry in a user's provider-link list and one for a provider
 * embedded in a visit. Both read switches from a configurationParameters array of name/value
 * objects, and fall back to a top-level allowedVisitCreation flag only when that array is absent
 * or empty. Instances travel between Android components as Parcelables. writeToParcel and
 * Creator.createFromParcel must handle the same fields in the same order, including the nested
 * roles and care record, or every later field is misread.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * equals, hashCode and toString are overridden by hand below, so a new constructor property must
 * also be added to equals, hashCode, writeToParcel and createFromParcel at matching positions.
 */
data class Provider(
    val active: Boolean,
    override val id: String,
    val name: String,
    val linkId: String,
    val skin: String? = null,
    val allowedVisitCreation: Boolean,
    val supportRussianLanguage: Boolean,
    val enterpriseVersionEnabled: Boolean,
    val recipientTerminologyEn: String?,
    val recipientTerminologyEs: String?,
    val allowEntryNonPatientActivities: Boolean,
    val allowNonPatientActivities: Boolean,
    val invitationTimestamp: Date? = null,
    val acceptanceTimestamp: Date? = null,
    val roles: List<ProviderRole>,
    val careRecord: CareRecord,
    val requireAllTasksMarked: Boolean
) : Parcelable, Entity {
    class Creator : Parcelable.Creator<Provider> {
        override fun createFromParcel(parcel: Parcel): Provider {
            // Booleans come back from the ints written as 1 or 0, and any non-zero int reads as
            // true.
            val active = parcel.readInt() != 0
            // The !! throws NullPointerException if the parcel holds a null string at this
            // position, so id, name and linkId must have been written non-null, as writeToParcel
            // does from the non-null properties.
            val id = parcel.readString()!!
            val name = parcel.readString()!!
            val linkId = parcel.readString()!!
            // skin and both terminology strings are read without !! because they may have been
            // written as null.
            val skin = parcel.readString()
            val allowedVisitCreation = parcel.readInt() != 0
            val supportRussianLanguage = parcel.readInt() != 0
            val enterpriseVersionEnabled = parcel.readInt() != 0
            val recipientTerminologyEn = parcel.readString()
            val recipientTerminologyEs = parcel.readString()
            val allowEntryNonPatientActivities = parcel.readInt() != 0
            val allowNonPatientActivities = parcel.readInt() != 0
            // readSerializable returns the Date that writeSerializable stored, or null for a null
            // timestamp, and the cast to Date? accepts both.
            val invitationTimestamp = parcel.readSerializable() as Date?
            val acceptanceTimestamp = parcel.readSerializable() as Date?
            val roles = arrayListOf<ProviderRole>().apply {
                // The count written by writeToParcel comes before the role entries. Each
                // ProviderRole consumes its own fields, so a mismatch in its read and write order
                // shifts careRecord and the final flag.
                val count = parcel.readInt()
                repeat(count) {
                    add(ProviderRole.CREATOR.createFromParcel(parcel))
                }
            }
            // The care record sits after all roles and before the last flag, matching
            // writeToParcel.
            val careRecord = CareRecord.CREATOR.createFromParcel(parcel)
            val requireAllTasksMarked = parcel.readInt() != 0

            // Arguments are positional in constructor order, so reordering class properties must
            // be mirrored here.
            return Provider(
                active,
                id,
                name,
                linkId,
                skin,
                allowedVisitCreation,
                supportRussianLanguage,
                enterpriseVersionEnabled,
                recipientTerminologyEn,
                recipientTerminologyEs,
                allowEntryNonPatientActivities,
                allowNonPatientActivities,
                invitationTimestamp,
                acceptanceTimestamp,
                roles,
                careRecord,
                requireAllTasksMarked
            )
        }

        /**
         * Parcelable.Creator requires this for typed arrays, and every slot starts as null.
         */
        override fun newArray(size: Int): Array<Provider?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Provider> = Creator()

        /**
         * A placeholder with blank identifiers, no roles and the empty care record. Unlike
         * IN_USER_PARSER with parameters present, it allows visit creation, and skin and both
         * timestamps take their null defaults.
         */
        val EMPTY_PROVIDER = Provider(
            active = false,
            id = "",
            name = "",
            linkId = "",
            allowedVisitCreation = true,
            supportRussianLanguage = false,
            enterpriseVersionEnabled = false,
            recipientTerminologyEn = null,
            recipientTerminologyEs = null,
            allowEntryNonPatientActivities = false,
            allowNonPatientActivities = false,
            roles = emptyList(),
            careRecord = CareRecord.CARE_RECORD_EMPTY,
            requireAllTasksMarked = false
        )

        /**
         * Builds a provider from a user-link entry, where identity comes from providerId and
         * providerName and both timestamps are read. allowedVisitCreation starts false, so a
         * non-empty parameter array without ALLOWED_VISIT_CREATION leaves it false. An absent or
         * empty array instead reads the top-level allowedVisitCreation, which defaults to true.
         */
        val IN_USER_PARSER: (JsonHelper) -> Provider = { jsonHelper ->

            var allowedVisitCreation = false
            var supportRussianLanguage = false
            var enterpriseVersionEnabled = false
            var recipientTerminologyEn: String? = null
            var recipientTerminologyEs: String? = null
            var allowEntryNonPatientActivities = false
            var allowNonPatientActivities = false
            var requireAllTasksMarked = false

            val configurationParameters = jsonHelper.readJsonArray("configurationParameters")
                ?: JSONArray()
            if (configurationParameters.length() > 0)
                for (i in 0 until configurationParameters.length()) {
                    // The cast throws ClassCastException if an element is not a JSON object. Each
                    // name check runs independently, so when a name appears twice the later
                    // entry's value wins.
                    val providerConfigurationJson = configurationParameters[i] as JSONObject
                    val configurationParameterHelper = JsonHelper(providerConfigurationJson)
                    val name = configurationParameterHelper.readString("name")
                    // Only the exact value "0" disables visit creation; for example "1" and "2"
                    // both give true.
                    if (name == "ALLOWED_VISIT_CREATION") allowedVisitCreation =
                        configurationParameterHelper.readString("value") != "0"

                    // This and the other plain switches need exactly "1"; a value such as "true"
                    // or "0" leaves them false.
                    if (name == "SUPPORT_RUSSIAN_LANGUAGE") supportRussianLanguage =
                        configurationParameterHelper.readString("value") == "1"

                    if (name == "ENTERPRISE_VERSION_ENABLED") enterpriseVersionEnabled =
                        configurationParameterHelper.readString("value") == "1"

                    if (name == "RECIPIENT_TERMINOLOGY_EN") {
                        recipientTerminologyEn = configurationParameterHelper.readString("value")
                        // An empty terminology value is stored as null, so callers see null both
                        // when the parameter is missing and when its value is empty.
                        if (recipientTerminologyEn.isNullOrEmpty()) recipientTerminologyEn = null
                    }

                    if (name == "RECIPIENT_TERMINOLOGY_ES") {
                        recipientTerminologyEs = configurationParameterHelper.readString("value")
                        if (recipientTerminologyEs.isNullOrEmpty()) recipientTerminologyEs = null
                    }

                    // The two non-patient activity flags are separate parameters and are assigned
                    // independently.
                    if (name == "ALLOW_NON_PATIENT_ACTIVITIES") allowNonPatientActivities =
                        configurationParameterHelper.readString("value") == "1"

                    if (name == "ALLOW_ENTRY_NON_PATIENT_ACTIVITIES") allowEntryNonPatientActivities =
                        configurationParameterHelper.readString("value") == "1"

                    if (name == "PROVIDER_REQUIRE_ALL_TASKS_MARKED") requireAllTasksMarked =
                        configurationParameterHelper.readString("value") == "1"
                }
            else allowedVisitCreation = jsonHelper.readBoolean("allowedVisitCreation", true)

            Provider(
                active = jsonHelper.readBoolean("active"),
                id = jsonHelper.readString("providerId"),
                name = jsonHelper.readString("providerName"),
                linkId = jsonHelper.readString("linkId"),
                skin = jsonHelper.readString("skin"),
                allowedVisitCreation = allowedVisitCreation,
                supportRussianLanguage = supportRussianLanguage,
                enterpriseVersionEnabled = enterpriseVersionEnabled,
                recipientTerminologyEn = recipientTerminologyEn,
                recipientTerminologyEs = recipientTerminologyEs,
                allowEntryNonPatientActivities = allowEntryNonPatientActivities,
                allowNonPatientActivities = allowNonPatientActivities,
                invitationTimestamp = jsonHelper.readDate("invitationTimestamp"),
                acceptanceTimestamp = jsonHelper.readDate("acceptanceTimestamp"),
                roles = jsonHelper.readList(ProviderRole.ROLES_PARSER, "roles"),
                careRecord =
                jsonHelper.readObject(CareRecord.CARE_RECORD_PARSER, "careRecord")
                    ?: CareRecord.CARE_RECORD_EMPTY,
                requireAllTasksMarked = requireAllTasksMarked
            )
        }

        /**
         * Builds a provider embedded in a visit: identity comes from id and name, active is always
         * true and both timestamps are always null. allowedVisitCreation starts true, so a
         * non-empty parameter array without ALLOWED_VISIT_CREATION leaves it true, unlike
         * IN_USER_PARSER.
         */
        val IN_VISIT_PARSER: (JsonHelper) -> Provider = { jsonHelper ->

            var allowedVisitCreation = true
            var supportRussianLanguage = false
            var enterpriseVersionEnabled = false
            var recipientTerminologyEn: String? = null
            var recipientTerminologyEs: String? = null
            var allowEntryNonPatientActivities = false
            var allowNonPatientActivities = false
            var requireAllTasksMarked = false

            val configurationParameters = jsonHelper.readJsonArray("configurationParameters")
                ?: JSONArray()
            if (configurationParameters.length() > 0)
                for (i in 0 until configurationParameters.length()) {
                    // The name/value rules repeat those in IN_USER_PARSER, so a changed or new
                    // switch has to be edited in both loops.
                    val providerConfigurationJson = configurationParameters[i] as JSONObject
                    val configurationParameterHelper = JsonHelper(providerConfigurationJson)
                    val name = configurationParameterHelper.readString("name")
                    if (name == "ALLOWED_VISIT_CREATION") allowedVisitCreation =
                        configurationParameterHelper.readString("value") != "0"

                    if (name == "SUPPORT_RUSSIAN_LANGUAGE") supportRussianLanguage =
                        configurationParameterHelper.readString("value") == "1"

                    if (name == "ENTERPRISE_VERSION_ENABLED") enterpriseVersionEnabled =
                        configurationParameterHelper.readString("value") == "1"

                    if (name == "RECIPIENT_TERMINOLOGY_EN") {
                        recipientTerminologyEn = configurationParameterHelper.readString("value")
                        if (recipientTerminologyEn.isNullOrEmpty()) recipientTerminologyEn = null
                    }

                    if (name == "RECIPIENT_TERMINOLOGY_ES") {
                        recipientTerminologyEs = configurationParameterHelper.readString("value")
                        if (recipientTerminologyEs.isNullOrEmpty()) recipientTerminologyEs = null
                    }

                    if (name == "ALLOW_NON_PATIENT_ACTIVITIES") allowNonPatientActivities =
                        configurationParameterHelper.readString("value") == "1"

                    if (name == "ALLOW_ENTRY_NON_PATIENT_ACTIVITIES") allowEntryNonPatientActivities =
                        configurationParameterHelper.readString("value") == "1"

                    if (name == "PROVIDER_REQUIRE_ALL_TASKS_MARKED") requireAllTasksMarked =
                        configurationParameterHelper.readString("value") == "1"
                }
            else allowedVisitCreation = jsonHelper.readBoolean("allowedVisitCreation", true)

            Provider(
                active = true,
                id = jsonHelper.readString("id"),
                name = jsonHelper.readString("name"),
                linkId = jsonHelper.readString("linkId"),
                skin = jsonHelper.readString("skin"),
                allowedVisitCreation = allowedVisitCreation,
                supportRussianLanguage = supportRussianLanguage,
                enterpriseVersionEnabled = enterpriseVersionEnabled,
                recipientTerminologyEn = recipientTerminologyEn,
                recipientTerminologyEs = recipientTerminologyEs,
                allowEntryNonPatientActivities = allowEntryNonPatientActivities,
                allowNonPatientActivities = allowNonPatientActivities,
                invitationTimestamp = null,
                acceptanceTimestamp = null,
                roles = jsonHelper.readList(ProviderRole.ROLES_PARSER, "roles"),
                careRecord =
                jsonHelper.readObject(CareRecord.CARE_RECORD_PARSER, "careRecord")
                    ?: CareRecord.CARE_RECORD_EMPTY,
                requireAllTasksMarked = requireAllTasksMarked
            )
        }

        /**
         * Hands IN_USER_PARSER and the key userProviderLinks to ListResult.createParser to obtain
         * a parser that yields a ListResult of providers.
         */
        val IN_USER_LIST_PARSER: (JsonHelper) -> ListResult<Provider> =
            ListResult.createParser(IN_USER_PARSER, "userProviderLinks")
    }

    /**
     * Returns only the name, so two providers with the same name but different ids print alike.
     */
    override fun toString(): String {
        return name
    }

    /**
     * Zero declares that the parcel content carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Booleans are written as 1 or 0, nullable strings may be written as null, and the Dates go
     * through writeSerializable so that null timestamps round-trip as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (active) 1 else 0)
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(linkId)
        parcel.writeString(skin)
        parcel.writeInt(if (allowedVisitCreation) 1 else 0)
        parcel.writeInt(if (supportRussianLanguage) 1 else 0)
        parcel.writeInt(if (enterpriseVersionEnabled) 1 else 0)
        parcel.writeString(recipientTerminologyEn)
        parcel.writeString(recipientTerminologyEs)
        parcel.writeInt(if (allowEntryNonPatientActivities) 1 else 0)
        parcel.writeInt(if (allowNonPatientActivities) 1 else 0)
        parcel.writeSerializable(invitationTimestamp)
        parcel.writeSerializable(acceptanceTimestamp)
        // The role count is written first so that createFromParcel knows how many ProviderRole
        // entries to read back.
        parcel.writeInt(roles.size)
        roles.forEach {
            it.writeToParcel(parcel, flags)
        }
        careRecord.writeToParcel(parcel, flags)
        parcel.writeInt(if (requireAllTasksMarked) 1 else 0)
    }

    /**
     * Compares every constructor property, so two providers with the same id but any other
     * difference, such as one flag or one role, are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Provider) return false

        if (active != other.active) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (linkId != other.linkId) return false
        if (skin != other.skin) return false
        if (allowedVisitCreation != other.allowedVisitCreation) return false
        if (supportRussianLanguage != other.supportRussianLanguage) return false
        if (enterpriseVersionEnabled != other.enterpriseVersionEnabled) return false
        if (recipientTerminologyEn != other.recipientTerminologyEn) return false
        if (recipientTerminologyEs != other.recipientTerminologyEs) return false
        if (allowEntryNonPatientActivities != other.allowEntryNonPatientActivities) return false
        if (allowNonPatientActivities != other.allowNonPatientActivities) return false
        // Date equality compares the millisecond instant, so timestamps parsed or unparcelled
        // separately still match if they hold the same time.
        if (invitationTimestamp != other.invitationTimestamp) return false
        if (acceptanceTimestamp != other.acceptanceTimestamp) return false
        // List equality is element by element and order-sensitive, and relies on ProviderRole's
        // own equals.
        if (roles != other.roles) return false
        if (careRecord != other.careRecord) return false
        if (requireAllTasksMarked != other.requireAllTasksMarked) return false

        return true
    }

    /**
     * Folds the same properties as equals with multiplier 31, counting true as 1, false as 0 and
     * null as 0, so equal providers share a hash. For example, an active provider starts at 1, and
     * after id the result is 31 + id.hashCode().
     */
    override fun hashCode(): Int {
        var result = if (active) 1 else 0
        result = 31 * result + id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + linkId.hashCode()
        result = 31 * result + (skin?.hashCode() ?: 0)
        result = 31 * result + if (allowedVisitCreation) 1 else 0
        result = 31 * result + if (supportRussianLanguage) 1 else 0
        result = 31 * result + if (enterpriseVersionEnabled) 1 else 0
        result = 31 * result + (recipientTerminologyEn?.hashCode() ?: 0)
        result = 31 * result + (recipientTerminologyEs?.hashCode() ?: 0)
        result = 31 * result + if (allowEntryNonPatientActivities) 1 else 0
        result = 31 * result + if (allowNonPatientActivities) 1 else 0
        result = 31 * result + (invitationTimestamp?.hashCode() ?: 0)
        result = 31 * result + (acceptanceTimestamp?.hashCode() ?: 0)
        result = 31 * result + roles.hashCode()
        result = 31 * result + careRecord.hashCode()
        result = 31 * result + if (requireAllTasksMarked) 1 else 0
        return result
    }
}
