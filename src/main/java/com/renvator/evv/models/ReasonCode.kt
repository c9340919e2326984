/*
 * Models a payer reason code that is built from JSON through PARSER and passed between Android
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel must handle the fields in
 * the same order: the seven scalar fields, then the extension count, then each ReasonCodeExtension
 * written inline by its own writeToParcel and read back by its CREATOR. LIST_PARSER wraps PARSER
 * through ListResult.createParser with the "reasonCodes" key.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

data class ReasonCode(

    val active: Boolean,

    val payerId: String,

    val code: String,

    val displayText: String,

    val requiresComment: Boolean,

    val reasonCodeType: String,

    val id: String,

    var extensions: List<ReasonCodeExtension>

) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Booleans travel as ints, 1 or 0, and the reader treats any nonzero value as true.
        dest.writeInt(if (active) 1 else 0)
        dest.writeString(payerId)
        dest.writeString(code)
        dest.writeString(displayText)
        dest.writeInt(if (requiresComment) 1 else 0)
        dest.writeString(reasonCodeType)
        dest.writeString(id)
        // The count goes first so the reader knows how many extension records follow; with two
        // extensions the parcel holds 2 and then two name, value, id string triples.
        dest.writeInt(extensions.size)

        for (value in extensions) {
            value.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReasonCode> = object : Parcelable.Creator<ReasonCode> {
            override fun createFromParcel(source: Parcel): ReasonCode {
                val active = source.readInt() != 0

                // The non-null assertion depends on writeToParcel never writing null here, since
                // every String property of this class is non-nullable.
                val payerId = source.readString()!!

                val code = source.readString()!!

                val displayText = source.readString()!!

                val requiresComment = source.readInt() != 0

                val reasonCodeType = source.readString()!!

                val id = source.readString()!!

                val extensionsCount = source.readInt()

                val extensions = ArrayList<ReasonCodeExtension>(extensionsCount)

                for (index in 0 until extensionsCount) {
                    extensions.add(ReasonCodeExtension.CREATOR.createFromParcel(source))
                }

                return ReasonCode(active, payerId, code, displayText, requiresComment, reasonCodeType, id, extensions)
            }

            override fun newArray(size: Int): Array<ReasonCode?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * The JSON key for the extensions is "reasonCodesExtensions", not the property name.
         */
        val PARSER: JsonHelper.() -> ReasonCode = {
            ReasonCode(
                active = readBoolean("active"),
                payerId = readString("payerId"),
                code = readString("code"),
                displayText = readString("displayText"),
                requiresComment = readBoolean("requiresComment"),
                reasonCodeType = readString("reasonCodeType"),
                id = readString("id"),
                extensions = readList(ReasonCodeExtension.PARSER, "reasonCodesExtensions"))
        }

        val LIST_PARSER: JsonHelper.() -> ListResult<ReasonCode> = ListResult.createParser(PARSER, "reasonCodes")
    }
}
