/*
 * Shared string constants for role keys and labels, plus a two-value Role enum.
 */
package com.renvator.evv.models.enums

const val ROLES = "roles"

const val ROLE = "role"

const val CAREGIVER = "CAREGIVER"

const val ADMIN = "PROVIDER ADMIN"

enum class Role {
    Caregiver,
    Recipient
}
