/*
 * Holds one password rule's display text and whether it currently passes.
 */
package com.renvator.evv.composables.password

class PasswordPolicy(val description: String, var isRequirementMet: Boolean)
