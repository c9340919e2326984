/*
 * Holds an answer record with an id, a template id and an optional answer text. It satisfies
 * Entity through the overridden id and parcels the three strings in declaration order.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator
import com.renvator.core.kotlin.net.datacontract.JsonHelper

public data class Answer(
    override val id: String,
    val answerTemplateId: String,
    val answer: String?
) : Entity, Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(answerTemplateId)
        // answer may be null. writeString accepts null and createFromParcel reads it back without
        // !!, so a missing answer survives the round trip.
        parcel.writeString(answer)
    }

    public companion object {

        @JvmField
        public val CREATOR: Creator<Answer> = object : Creator<Answer> {
            override fun createFromParcel(parcel: Parcel): Answer {
                // The first two reads use !! because id and answerTemplateId are non-null; only
                // the third read may return null.
                return Answer(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<Answer?> {
                return kotlin.arrayOfNulls(
                    size
                )
            }
        }
        public val PARSER:  (JsonHelper) -> Answer = { json ->
            Answer(
                json.readString("id"),
                // answerTemplateId is read from the "answerChoiceId" field
                json.readString("answerChoiceId"),
                json.readString("answer")
            )

        }
    }
}
