/*
 * Holds a user's profile and is Parcelable, so it can be passed between Android components.
 * toParameter writes each field under a request key through one add chain. The "username" and
 * "phoneNumber" keys differ from the property names. A missing date of birth becomes an empty
 * string.
 */
package com.renvator.evv.models

import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import com.renvator.evv.utils.UserUtils
import kotlinx.parcelize.Parcelize
import java.util.Date

@Parcelize
data class UserProfileParameter(
        val userName: String,
        val firstName: String,
        val lastName: String,
        val phone: String,
        var medicaidId: String?,
        var ivrPin: String?,
        val type: String,
        val email: String,
        val dateOfBirth: Date?,
        val ssn: String,
        val address: UserAddress?
) : Parameter, Parcelable {

    override fun toParameter(properties: ParameterHelper) {
        properties.add("username", userName)
                .add("firstName", firstName)
                .add("lastName", lastName)
                .add("phoneNumber", phone).apply {
                    // Empty values are treated like null and sent with addNull, so an empty string
                    // is never sent. The !! runs only when the value is non-empty. The ivrPin line
                    // below follows the same rule.
                    if (medicaidId.isNullOrEmpty()) addNull("medicaidId") else add("medicaidId", medicaidId!!)
                }.apply {
                    if (ivrPin.isNullOrEmpty()) addNull("ivrPin") else add("ivrPin", ivrPin!!)
                }
                .add("type", type)
                .add("email", email)
                .add("dateOfBirth", UserUtils.formatDateOfBirthWithDefaultLocale(dateOfBirth) ?: "")
                .add("ssn", ssn)
                .add("address", address)
    }
}
