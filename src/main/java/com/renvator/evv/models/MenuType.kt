/*
 * Lists the two kinds of menu entry, and Menu defaults to ICON.
 */
package com.renvator.evv.models

enum class MenuType{
    ICON, TOGGLE
}
