/*
 * Declares an empty class with no fields or methods.
 */
package com.renvator.evv.models

class CoordinateExternalSyntheticBackport0
