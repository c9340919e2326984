/*
 * Pairs a saved care plan with an index, edit flag and nullable patient id.
 */
package com.renvator.evv.models

data class ServiceNoteData(
    val savedCarePlan: SavedCarePlan,
    val index: Int,
    val editable: Boolean,
    val patientId: String?
)
