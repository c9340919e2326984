package com.renvator.evv.models

/**
 * Describes a menu entry, which defaults to icon 0, ICON type and unchecked.
 */
class Menu(val id: Int,
           val title : Int,
           val icon: Int = 0,
           val type: MenuType = MenuType.ICON,
           val checked: Boolean = false)
