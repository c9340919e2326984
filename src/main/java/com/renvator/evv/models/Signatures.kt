/*
 * Distinct bit flags for participant and caregiver signatures, combinable with or.
 */
package com.renvator.evv.models

object Signatures {
    const val PARTICIPANT = 0x01
    const val CAREGIVER = 0x02
}
