/*
 * Models a sex with a display label and parses free text into it.
 */
package com.renvator.evv.models

import java.util.Locale

enum class Sex {
    FEMALE,
    MALE,
    UNSPECIFIED;

    val description: String
        get() = when (this) {
            MALE -> "Male"
            FEMALE -> "Female"
            else -> "Unspecified"
        }

    companion object {
        fun parse(name: String?): Sex {
            if (name == null) {
                return UNSPECIFIED
            }

            // Lowercases with the default locale, so "MALE" or "Male" both give MALE; null or
            // other text gives UNSPECIFIED.
            return when (name.lowercase(Locale.getDefault())) {
                "male" -> MALE
                "female" -> Sex.FEMALE
                else -> UNSPECIFIED
            }
        }
    }
}
