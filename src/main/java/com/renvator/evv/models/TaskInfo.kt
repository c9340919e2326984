/*
 * Describes a task with an id, a name and an active flag, built from JSON by PARSER (or by
 * LIST_PARSER for entries under "tasks") and carried through a Parcel by writeToParcel and CREATOR
 * in one fixed field order.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

class TaskInfo(override val id: String,
               val name: String,
               val active: Boolean) : Entity, Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(name)
        // The flag is written as an int, 1 for true and 0 for false, and CREATOR turns any nonzero
        // value back into true.
        out.writeInt(if (active) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TaskInfo> = object : Parcelable.Creator<TaskInfo> {
            override fun createFromParcel(parcel: Parcel): TaskInfo {
                return TaskInfo(parcel.readString()!!, parcel.readString()!!, parcel.readInt() != 0)
            }

            override fun newArray(size: Int): Array<TaskInfo?> {
                return arrayOfNulls(size)
            }
        }

        val PARSER = { json: JsonHelper -> TaskInfo(json.readString("id"), json.readString("name"), json.readBoolean("active")) }
        val LIST_PARSER = ListResult.createParser(PARSER, "tasks")
    }
}
