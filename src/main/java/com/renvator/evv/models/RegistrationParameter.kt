/*
 * Registration form data that travels two ways: to the server as named parameters through
 * toParameter, and between Android components as a Parcel. toParameter renames some fields
 * (userName becomes "username" and phone becomes "phoneNumber"). It sends an explicit null for a
 * missing or empty Medicaid id or IVR pin, and formats the birth date through UserUtils. The
 * Parcel form holds nine strings followed by the serialized date.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import com.renvator.evv.utils.UserUtils
import java.util.Date

data class RegistrationParameter(val userName: String,
                                 val email: String,
                                 val firstName: String,
                                 val lastName: String,
                                 val phone: String,
                                 var avatar: String,
                                 var medicaidId: String?,
                                 var ivrPin: String?,
                                 var type: String,
                                 val dateOfBirth: Date?) : Parameter, Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RegistrationParameter> {
            override fun createFromParcel(source: Parcel): RegistrationParameter {
                // Six strings and type are read with !!, so a null in those slots throws.
                // medicaidId and ivrPin may be null. The date is restored by casting
                // readSerializable, which permits null.
                return RegistrationParameter(source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString(),
                source.readString(),
                source.readString()!!,
                source.readSerializable() as Date?)
            }

            override fun newArray(size: Int): Array<RegistrationParameter?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun toParameter(properties: ParameterHelper) {
        val writer = properties
                .add("username", userName)
                .add("email", email)
                .add("firstName", firstName)
                .add("lastName", lastName)
                .add("phoneNumber", phone)
                .add("avatar", this.avatar)

        // Both null and "" become an explicit null. For example, medicaidId "" is sent as
        // addNull("medicaidId").
        if (medicaidId.isNullOrEmpty()) {
            writer
                    .addNull("medicaidId")
        } else {
            writer
                    .add("medicaidId", medicaidId)
        }

        if (ivrPin.isNullOrEmpty()) {
            writer
                    .addNull("ivrPin")
        } else {
            writer
                    .add("ivrPin", ivrPin)
        }

        // When the formatter yields null, dateOfBirth is sent as an empty string instead of null.
        writer.add("type", this.type)
                .add("dateOfBirth", UserUtils.formatDOBRegistration(dateOfBirth) ?: "")
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.let {
            it.writeString(userName)
            it.writeString(email)
            it.writeString(firstName)
            it.writeString(lastName)
            it.writeString(phone)
            it.writeString(avatar)
            it.writeString(medicaidId)
            it.writeString(ivrPin)
            it.writeString(type)
            // The date is written as a Serializable to match readSerializable in CREATOR.
            it.writeSerializable(dateOfBirth)
        }
    }
}
