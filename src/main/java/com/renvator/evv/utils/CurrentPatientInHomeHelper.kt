/*
 * Saves the current patient ID under the key currentPatientId in the app's private preferences
 * file.
 */
package com.renvator.evv.utils

import android.content.Context

import com.renvator.evv.R

class CurrentPatientInHomeHelper {

    companion object{
        const val currentPatientId = "currentPatientId"
    }

    fun setCurrentPatientId(patientId: String?, context: Context){
        // apply() writes to disk in the background. A null patientId removes the key.
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)?.edit()?.putString(currentPatientId, patientId)?.apply()
    }
}
