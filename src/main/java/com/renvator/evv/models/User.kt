/*
 * Describes a user and their provider memberships. IN_USER_DETAILS_PARSER builds one user from
 * JSON, and LIST_PARSER wraps that parser for a list under the "users" key. hasCaregiverRoleFor
 * answers a role question from the providers list that the parser fills in. domain and fullName
 * are never read from JSON, so they keep their defaults.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.evv.utils.Mock
import com.renvator.evv.utils.UserUtils
import java.util.Date

/**
 * fullName is computed once at construction from firstName and lastName, so "Ann" and "Lee" give
 * "Ann Lee". Because it is a var, it can be overwritten afterwards.
 */
class User(
    override val id: String,
    val firstName: String,
    val lastName: String,
    val userName: String,
    val phoneNumber: String,
    val email: String,
    val ivrPin: String,
    val lastMessageRead: String,
    val driversLicense: String,
    val driversLicenseState: String,
    val createdTimestamp: Long,
    val updatedTimestamp: Long,
    val status: String,
    val medicaidId: String,
    val type: String,
    val acceptedTerms: Boolean,
    var dateOfBirth: Date? = null,
    val ssn: String?,
    var address: UserAddress? = null,
    var providers: List<Provider> = listOf(),
    var domain: Domain = Mock.defaultDomain,

    var fullName: String = "$firstName $lastName"
) : Entity {
    /**
     * Looks only at the first provider with the given id. If none matches or its roles are null,
     * the result is false; otherwise it is true when any role id is "CAREGIVER".
     */
    fun hasCaregiverRoleFor(providerId: String): Boolean {
        return providers
            .firstOrNull { it.id == providerId }
            ?.roles?.any {
            role -> role.id == "CAREGIVER"
        } ?: false
    }

    companion object {
        /**
         * The JSON key "username" fills userName. dateOfBirth arrives as a string and is converted
         * by UserUtils.parseDateOfBirth.
         */
        val IN_USER_DETAILS_PARSER = { it: JsonHelper ->
            User(
                id = it.readString("id"),
                firstName = it.readString("firstName"),
                lastName = it.readString("lastName"),
                userName = it.readString("username"),
                phoneNumber = it.readString("phoneNumber"),
                email = it.readString("email"),
                ivrPin = it.readString("ivrPin"),
                lastMessageRead = it.readString("lastMessageRead"),
                driversLicense = it.readString("driversLicense"),
                driversLicenseState = it.readString("driversLicenseState"),
                createdTimestamp = it.readLong("createdTimestamp"),
                updatedTimestamp = it.readLong("updatedTimestamp"),
                status = it.readString("status"),
                medicaidId = it.readString("medicaidId"),
                type = it.readString("type"),
                acceptedTerms = it.readBoolean("acceptedTerms"),
                dateOfBirth = UserUtils.parseDateOfBirth(it.readString("dateOfBirth")),
                ssn = it.readString("ssn"),
                address = it.readObject(UserAddress.IN_USER_DETAILS_PARSER, "address"),
                providers = it.readList(Provider.IN_USER_PARSER, "providers")
            )
        }

        val LIST_PARSER = ListResult.createParser(IN_USER_DETAILS_PARSER, "users")
    }
}
