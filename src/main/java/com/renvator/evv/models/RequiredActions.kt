/*
 * Wraps a list of action strings, plus one named action constant.
 */
package com.renvator.evv.models

class RequiredActions(val actions: List<String>) {
    companion object {
        const val UPDATE_PASSWORD_ACTION = "EVV_ACTION"
    }
}
