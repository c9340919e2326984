/*
 * Holds payer-level GPS and start-time tolerance settings, built from JSON by PARSER and passed
 * between Android components as a Parcelable whose writer and CREATOR use the same field order.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

class PayerConfig(val allowedGPSRadius: Double?, val enforceGPSVerification: Boolean,
                  val earlyStartToleranceInMinutes: Int, val lateStartToleranceInMinutes: Int,
                  val allowNotesCapture: Boolean): Parcelable {

    companion object {
        /**
         * Only allowNotesCapture passes a second argument, true, to readBoolean; the other keys
         * are read without one.
         */
        val PARSER = { json: JsonHelper ->
            PayerConfig(json.readDouble("allowedGPSRadius"), json.readBoolean("enforceGPSVerification"),
                        json.readInteger("earlyStartToleranceInMinutes"), json.readInteger("lateStartToleranceInMinutes"),
                        json.readBoolean("allowNotesCapture", true))
        }

        @JvmField val CREATOR: Parcelable.Creator<PayerConfig> = object : Parcelable.Creator<PayerConfig> {
            override fun createFromParcel(source: Parcel): PayerConfig {
                // A presence int comes before the radius: 0 means null and no double follows, and
                // any other value means the double is read; the other four values then follow in
                // constructor order, left to right.
                return PayerConfig(if (source.readInt() == 0) null else source.readDouble(), source.readInt() != 0, source.readInt(), source.readInt(), source.readInt() != 0)
            }

            override fun newArray(size: Int): Array<PayerConfig?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // For example, a radius of 50.0 writes [1, 50.0], while null writes only [0].
        if (allowedGPSRadius == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeDouble(allowedGPSRadius)
        }
        dest.writeInt(if (this.enforceGPSVerification) 1 else 0)
        dest.writeInt(this.earlyStartToleranceInMinutes)
        dest.writeInt(this.lateStartToleranceInMinutes)
        dest.writeInt(if (this.allowNotesCapture) 1 else 0)

    }


}
