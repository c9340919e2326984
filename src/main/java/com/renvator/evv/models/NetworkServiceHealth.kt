/*
 * Models the UP/DOWN health of a network service, and of a nested database status, as reported in
 * JSON. Each type is parsed from a "status" string and can travel through a Parcel. JSON parsing
 * maps only the exact text "UP" to UP and every other value to DOWN. Parcel round-trips instead
 * store the enum constant's name and restore it with valueOf.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

class NetworkServiceHealth(
    val serviceStatus: NetworkServiceStatus
) : Parcelable {

    /**
     * Stores the enum constant name, which CREATOR reads back with valueOf.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(serviceStatus.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    class DatabaseStatus(
        val status: NetworkServiceStatus
    ) : Parcelable {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(status.name)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<DatabaseStatus> {
                override fun createFromParcel(parcel: Parcel): DatabaseStatus {
                    return DatabaseStatus(NetworkServiceStatus.valueOf(parcel.readString()!!))
                }

                override fun newArray(size: Int): Array<DatabaseStatus?> {
                    return arrayOfNulls(size)
                }
            }
            /**
             * Reads the "status" key and maps it through parseDatabaseStatus.
             */
            val PARSER: (JsonHelper) -> DatabaseStatus = {
                DatabaseStatus(parseDatabaseStatus(it.readString("status")))
            }

            @JvmSynthetic
            internal fun parseDatabaseStatus(status: String): NetworkServiceStatus {
                // The match is exact and case-sensitive: "UP" gives UP, while "up", "UNKNOWN" or
                // any other text gives DOWN.
                return when (status) {
                    "UP" -> NetworkServiceStatus.UP
                    else -> NetworkServiceStatus.DOWN // todo add unknown case?
                }
            }
        }
    }

    companion object {
        val PARSER: (JsonHelper) -> NetworkServiceHealth = {
            NetworkServiceHealth(parseNetworkServiceStatus(it.readString("status")))
        }

        @JvmSynthetic
        internal fun parseNetworkServiceStatus(status: String): NetworkServiceStatus {
            // Uses the same rule as parseDatabaseStatus: only the exact "UP" maps to UP.
            return when (status) {
                "UP" -> NetworkServiceStatus.UP
                else -> NetworkServiceStatus.DOWN // todo add unknown case?
            }
        }


        @JvmField
        val CREATOR = object : Parcelable.Creator<NetworkServiceHealth> {
            override fun createFromParcel(parcel: Parcel): NetworkServiceHealth {
                // valueOf throws IllegalArgumentException for a name that is not a constant, so
                // the Parcel must hold a value written by writeToParcel.
                return NetworkServiceHealth(NetworkServiceStatus.valueOf(parcel.readString()!!))
            }

            override fun newArray(size: Int): Array<NetworkServiceHealth?> {
                return arrayOfNulls(size)
            }
        }
    }

    enum class NetworkServiceStatus {
        UP, DOWN;
    }
}
