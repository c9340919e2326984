/*
 * Supplies one shared Domain built from fixed literal values.
 */
package com.renvator.evv.utils

import com.renvator.evv.models.Domain

object Mock {
    val defaultDomain = Domain("Mock", "Mock", false, 30)
}
