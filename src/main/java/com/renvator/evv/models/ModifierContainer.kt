/*
 * Bundles one procedure code and up to four optional modifier ids under a link id, so they can be
 * shown as text, passed between Android components as a Parcelable and built from JSON. Three
 * parsers in the companion build the same object from three JSON shapes: flat "modifierN" strings,
 * flat "modifierNId" strings, or nested modifier objects whose id is kept. The two text forms
 * differ: name skips only null modifiers and joins with spaces, while generateModifiers skips null
 * and empty ones and joins with commas.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.renvator.core.kotlin.net.datacontract.JsonHelper

class ModifierContainer(
    val payerProcedureCodeModifiersLinkId: String,
    val code: String,
    val modifier1Id: String?,
    val modifier2Id: String?,
    val modifier3Id: String?,
    val modifier4Id: String?
) : Parcelable {

    /**
     * Appends each non-null modifier followed by a space, in slot order 1 to 4, then trims the
     * ends. For example, "GT", null, "95", null gives "GT 95". An empty-string modifier is not
     * skipped, so it only adds an extra space.
     */
    val name: String
        get() {
            val builder = StringBuilder()
            if (modifier1Id != null) {
                builder.append(modifier1Id).append(" ")
            }
            if (modifier2Id != null) {
                builder.append(modifier2Id).append(" ")
            }
            if (modifier3Id != null) {
                builder.append(modifier3Id).append(" ")
            }
            if (modifier4Id != null) {
                builder.append(modifier4Id).append(" ")
            }

            return builder.toString().trim()
        }

    /**
     * The write order must match the read order in CREATOR, because Parcel values are read back by
     * position, not by key.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(payerProcedureCodeModifiersLinkId)
        parcel.writeString(code)
        parcel.writeString(modifier1Id)
        parcel.writeString(modifier2Id)
        parcel.writeString(modifier3Id)
        parcel.writeString(modifier4Id)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Collects the modifiers that are neither null nor empty, in slot order, then joins them with
     * ", ". For example, "GT", "", "95", null gives "GT, 95". It returns an empty string when no
     * modifier qualifies.
     */
    fun generateModifiers(): String {
        val modifiers = mutableListOf<String>()

        val _MOD_1 = modifier1Id
        if (!TextUtils.isEmpty(_MOD_1)) {
            modifiers.add(_MOD_1!!)
        }

        val _MOD_2 = modifier2Id
        if (!TextUtils.isEmpty(_MOD_2)) {
            modifiers.add(_MOD_2!!)
        }

        val _MOD_3 = modifier3Id
        if (!TextUtils.isEmpty(_MOD_3)) {
            modifiers.add(_MOD_3!!)
        }

        val _MOD_4 = modifier4Id
        if (!TextUtils.isEmpty(_MOD_4)) {
            modifiers.add(_MOD_4!!)
        }

        val stringBuilder = StringBuilder()
        for (i in modifiers.indices) {
            val mod = modifiers[i]
            if (!TextUtils.isEmpty(mod)) {
                // Puts a separator only before the second and later entries, so the result never
                // starts or ends with a comma.
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(", ")
                }
                stringBuilder.append(mod)
            }
        }
        return stringBuilder.toString()

    }

    companion object {
        /**
         * Reads the modifier ids from keys named "modifier1" to "modifier4".
         */
        val PARSER: (JsonHelper) -> (ModifierContainer) = {
            json: JsonHelper ->
            ModifierContainer(
                json.readString("payerProcedureCodeModifiersLinkId"),
                json.readString("code"),
                json.readNullableString("modifier1"),
                json.readNullableString("modifier2"),
                json.readNullableString("modifier3"),
                json.readNullableString("modifier4")
            )
        }
        /**
         * Same as PARSER, but reads the keys "modifier1Id" to "modifier4Id".
         */
        val PARSER_FOR_SERVICES: (JsonHelper) -> (ModifierContainer) = {
            json: JsonHelper ->
            ModifierContainer(
                json.readString("payerProcedureCodeModifiersLinkId"),
                json.readString("code"),
                json.readNullableString("modifier1Id"),
                json.readNullableString("modifier2Id"),
                json.readNullableString("modifier3Id"),
                json.readNullableString("modifier4Id")
            )
        }
        /**
         * Each modifier here is a nested object parsed with Modifier.PARSER, and only its id is
         * kept. The safe call turns a null object into a null id.
         */
        val PARSER_IN_VISIT: (JsonHelper) -> (ModifierContainer) = {
            json: JsonHelper ->
            ModifierContainer(
                json.readString("payerProcedureCodeModifiersLinkId"),
                json.readString("code"),
                json.readObject(Modifier.PARSER, "modifier1")?.id,
                json.readObject(Modifier.PARSER, "modifier2")?.id,
                json.readObject(Modifier.PARSER, "modifier3")?.id,
                json.readObject(Modifier.PARSER, "modifier4")?.id
            )
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ModifierContainer> {
            // The first two strings are non-null properties, so a null read for either fails
            // through the !! assertion.
            override fun createFromParcel(parcel: Parcel): ModifierContainer {
                return ModifierContainer(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<ModifierContainer?> {
                return arrayOfNulls(size)
            }
        }
    }
}
