/*
 * Firebase project settings read from JSON and made Parcelable so they can pass between Android
 * components.
 */
package com.renvator.evv.models

import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import kotlinx.parcelize.Parcelize

@Parcelize
data class FirebaseConfig(
    val apiKey: String,
    val storageBucket: String,
    val projectId: String,
    val applicationId: String
) : Parcelable {

    companion object {
        /**
         * Each field is read with readString under the key of the same name, and no fallback
         * values are given here.
         */
        val PARSER: (JsonHelper) -> FirebaseConfig = {
            FirebaseConfig(
                it.readString("apiKey"),
                it.readString("storageBucket"),
                it.readString("projectId"),
                it.readString("applicationId")
            )
        }
    }

}
