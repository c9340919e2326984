/*
 * Holds one service of a visit together with its recipient. It is built from JSON through PARSER
 * or from a Parcel through CREATOR, and written back with writeToParcel. Fields must be read back
 * in exactly the order they are written.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable

import com.renvator.core.kotlin.net.datacontract.JsonHelper

data class VisitRecipientServiceInfo(
	override val id: String,
	val name: String,
	var visitId: String,
	var visitServiceId: String,
	var recipient: Patient?
) : Entity, Parcelable {

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<VisitRecipientServiceInfo> = object : Parcelable.Creator<VisitRecipientServiceInfo> {
			override fun createFromParcel(parcel: Parcel): VisitRecipientServiceInfo {
				// Reads the four strings and then the Patient in the order writeToParcel writes
				// them. This class's loader is passed so the nested Patient can be created.
				return VisitRecipientServiceInfo(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readParcelable<Patient>(VisitRecipientServiceInfo::class.java.classLoader))
			}

			override fun newArray(size: Int): Array<VisitRecipientServiceInfo?> {
				return arrayOfNulls(size)
			}
		}

		// name is not read from JSON and stays empty
		val PARSER: (JsonHelper) -> VisitRecipientServiceInfo = { helper: JsonHelper ->
			VisitRecipientServiceInfo(helper.readString("id"), "", helper.readString("visitId"), helper.readString("visitServiceId"), helper.readObject(Patient.PARSER, "recipient"))
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeString(id)
		dest.writeString(name)
		dest.writeString(visitId)
		dest.writeString(visitServiceId)
		// A null recipient is written as null, so createFromParcel then gives a null recipient.
		dest.writeParcelable(recipient, flags)
	}
}
