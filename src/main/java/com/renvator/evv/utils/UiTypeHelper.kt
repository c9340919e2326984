/*
 * Stores which roles the user may take and which one is current, in one private shared-preferences
 * file named by a string resource. setUiTypes keeps only the Caregiver and Recipient names from
 * the given list, saves them under "roles", then picks the "role" value. getUiTypes and
 * getCurrentRole read these back and fall back to Caregiver when nothing is stored.
 */
package com.renvator.evv.utils

import android.content.Context
import android.content.SharedPreferences
import com.renvator.evv.R
import com.renvator.evv.models.enums.Role

object UiTypeHelper {

    fun setUiTypes(uiTypes: List<String>, context: Context){
        val roles = arrayListOf<Role>()
        // Any other strings are dropped, and Caregiver comes first when both names appear.
        if (uiTypes.contains(Role.Caregiver.name)) roles.add(Role.Caregiver)
        if (uiTypes.contains(Role.Recipient.name)) roles.add(Role.Recipient)
        val sharedPref = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        sharedPref?.edit()?.apply {
            putStringSet(
                "roles",
                roles.map { it.name }.toSet()
            )
        }?.commit()

        if (roles.isNotEmpty()) {
            val role = roles.first().name
            // A single role is forced as current, so ["Recipient"] sets role to Recipient.
            if (roles.size == 1) {
                setDefaultRole(sharedPref, "role", role)
            } else {
                // With both roles, an earlier choice is kept and only an unset role becomes
                // Caregiver.
                if (sharedPref?.getString("role", null) == null) {
                    setDefaultRole(sharedPref, "role", Role.Caregiver.name)
                }
            }
        } else {
            // An empty or unrecognised list still leaves a current role of Caregiver.
            setDefaultRole(sharedPref, "role", Role.Caregiver.name)
        }
    }

    fun getUiTypes(context: Context): Set<String>? {
        val sharedPref = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        return sharedPref?.getStringSet("roles", setOf(Role.Caregiver.name))
    }

    fun setDefaultRole(
        sharedPref: SharedPreferences?,
        name: String,
        value: String
    ) {
        sharedPref?.edit()?.apply {
            putString(name, value)
        }?.commit()
    }

     fun getCurrentRole(context: Context): String {
        val sharedPref = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        return sharedPref?.getString("role", Role.Caregiver.name)?: Role.Caregiver.name
    }

}
