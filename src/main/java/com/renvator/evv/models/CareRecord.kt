/*
 * Holds a record id and its integration flag. CARE_RECORD_PARSER reads it from JSON, and the
 * Parcelable methods pass it between components. Unlike the task models, its equality and hashing
 * cover both fields.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

data class CareRecord(override val id: String, val enableIntegration: Boolean) : Parcelable, Entity {
    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CareRecord> = Creator()

        /**
         * This is a shared instance with an empty id and integration off; because equality
         * compares fields, any CareRecord("", false) equals it.
         */
        val CARE_RECORD_EMPTY = CareRecord("", false)

        /**
         * When enableIntegration is absent, the record takes the false default passed to
         * readBoolean.
         */
        val CARE_RECORD_PARSER = { json: JsonHelper ->
            val id = json.readString("id")
            val enableIntegration = json.readBoolean("enableIntegration", false)

            CareRecord(id, enableIntegration)
        }
    }

    /**
     * Reads the id and then the int flag, in the order writeToParcel writes them; a nonzero flag
     * reads as true.
     */
    class Creator : Parcelable.Creator<CareRecord> {
        override fun createFromParcel(parcel: Parcel): CareRecord =
            CareRecord(parcel.readString()!!, parcel.readInt() != 0)

        override fun newArray(size: Int): Array<CareRecord?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(if (this.enableIntegration) 1 else 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        return other is CareRecord
                && id == other.id
                && enableIntegration == other.enableIntegration
    }

    /**
     * For example, id "a" hashes to 97, so an enabled record hashes to 31*97+1 = 3008 and a
     * disabled one to 3007.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + if (enableIntegration) 1 else 0
        return result
    }
}
