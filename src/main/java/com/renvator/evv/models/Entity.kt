/*
 * Gives models a common string id, which CreatedVisit and Document implement.
 */
package com.renvator.evv.models

interface Entity {
    val id: String
}
